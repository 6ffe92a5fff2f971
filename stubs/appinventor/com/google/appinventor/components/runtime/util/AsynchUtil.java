// Stand-in for App Inventor's runtime (the host), with only what this extension calls; compiled against, never packaged.
package com.google.appinventor.components.runtime.util;

public final class AsynchUtil {
    private AsynchUtil() {
    }

    /** Runs the task on a new background thread. */
    public static void runAsynchronously(Runnable call) {
        new Thread(call).start();
    }
}
