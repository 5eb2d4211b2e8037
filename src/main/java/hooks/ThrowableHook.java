package hooks;

import android.util.Log;

/**
 * Handed each new throwable that reports itself (see com.unity3d.player.b.b),
 * it writes the throwable and its stack trace to the Android log.
 */
public final class ThrowableHook {

    private static final String LOG_TAG = "ThrowableHook";

    private ThrowableHook() {
    }

    /**
     * throwable must not be null: getClass() would throw before anything is logged.
     */
    public static void onConstruct(Throwable throwable) {
        Log.w(LOG_TAG, "Constructed " + throwable.getClass().getName(), throwable);
    }
}
