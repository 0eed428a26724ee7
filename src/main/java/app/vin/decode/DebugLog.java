/*
 * Thin wrapper over android.util.Log: warn, info and debug pass a level letter to log, which
 * writes only while the static enabled flag is true.
 */
package app.vin.decode;

import android.os.Environment;
import android.util.Log;

import java.text.SimpleDateFormat;

/** 调试日志，enabled 为 true 时才输出到 android.util.Log */
public abstract class DebugLog {
    /**
     * False by default, so nothing is logged until some code sets it.
     */
    public static boolean enabled;

    static {
        Environment.getExternalStorageDirectory().getPath();
        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");
    }

    public static void warn(String tag, String msg) {
        log(tag, msg, 'w');
    }

    public static void info(String tag, String msg) {
        log(tag, msg, 'i');
    }

    public static void debug(String tag, String msg) {
        log(tag, msg, 'd');
    }

    /**
     * 'e', 'w', 'd' and 'i' map to the matching Log method, and any other letter falls back to
     * Log.v.
     */
    public static void log(String tag, String msg, char level) {

        if (enabled) {
            if ('e' == level) {
                Log.e(tag, msg);
            } else if ('w' == level) {
                Log.w(tag, msg);
            } else if ('d' == level) {
                Log.d(tag, msg);
            } else if ('i' == level) {
                Log.i(tag, msg);
            } else {
                Log.v(tag, msg);
            }
        }
    }
}
