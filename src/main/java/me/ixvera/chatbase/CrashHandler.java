/*
 * A process-wide singleton that init() installs as the default uncaught-exception handler. It
 * remembers the handler that was there before. On a crash it logs the thread name and app version,
 * then passes the throwable to that earlier handler.
 */
package me.ixvera.chatbase;

import android.content.Context;
import android.util.Log;

/**
 * Logs every uncaught exception with the app version, then hands it on to the system's handler.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "CrashHandler";

    private static final CrashHandler INSTANCE = new CrashHandler();

    private Thread.UncaughtExceptionHandler defaultHandler;

    private Context context;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context;
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Skipped when this handler is already installed, so a second init() cannot record it as
        // its own successor and recurse forever.
        if (current != this) {
            defaultHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        String version = "";
        try {
            // A failed lookup leaves the version empty; the crash is still logged and passed on.
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.e(TAG, "uncaught exception in " + thread.getName() + ", version " + version, ex);
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }
}
