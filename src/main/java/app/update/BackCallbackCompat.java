/*
 * Registers a back callback at default priority on the given dispatcher, an API available only
 * from Android 13 (API level 33).
 */
package app.update;

import android.window.OnBackInvokedDispatcher;

public abstract class BackCallbackCompat {
    public static void registerBackCallback(
            OnBackInvokedDispatcher dispatcher,
            BackInvokedListener callback
    ) {
        dispatcher.registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                callback
        );
    }
}
