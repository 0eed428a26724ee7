/*
 * Handles any uncaught exception by killing the current process at once, without logging it or
 * passing it on.
 */
package app.vin.decode;

/** 未捕获异常时直接结束进程 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {

    public static CrashHandler instance;

    @Override public void uncaughtException(Thread thread, Throwable throwable) {
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
