/*
 * Handles the system back gesture on the update screen: a mandatory update closes every activity
 * in the task through finishAffinity, while an optional one is deferred.
 */
package app.update;

import android.window.OnBackInvokedCallback;

import com.cyvevel.oww.update.AppUpdateActivity;

public final class BackInvokedListener implements OnBackInvokedCallback {
    public final AppUpdateActivity activity;
    public BackInvokedListener(AppUpdateActivity activity) { this.activity = activity; }

    @Override public void onBackInvoked() {
        if (activity.mandatory) {
            activity.finishAffinity();
        } else {
            activity.deferUpdate();
        }
    }
}
