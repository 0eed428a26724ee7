/*
 * Each new thread lowers its own priority to background before running its task, because
 * setThreadPriority applies to the calling thread.
 */
package app.font;

import android.os.Process;

import java.util.concurrent.ThreadFactory;

/** FontLoader's worker: one background-priority thread named "fonts". */
public final class FontThreadFactory implements ThreadFactory {
    @Override
    public Thread newThread(Runnable runnable) {
        return new Thread(() -> {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            runnable.run();
        }, "fonts");
    }
}
