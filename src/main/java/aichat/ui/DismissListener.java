/*
 * Reacts to a dialog closing by posting a follow-up runnable to the host screen's handler: type 0
 * posts a MainActivityRunnable on a MainActivity, any other type posts an AuthRetryTask on an
 * AuthActivity. Nothing is posted unless blockingPolicy is set and the activity is neither
 * finishing nor destroyed.
 */
package aichat.ui;

import android.app.Activity;
import android.content.DialogInterface;

import app.auth.AuthRetryTask;
import com.cyvevel.oww.aichat.MainActivity;
import com.cyvevel.oww.aichat.auth.AuthActivity;

public final class DismissListener implements DialogInterface.OnDismissListener {

    public final int type;

    public final Activity activity;

    public DismissListener(final Activity activity, final int type) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public final void onDismiss(final DialogInterface dialog) {
        switch (type) {
            case 0: {
                final var activity = (MainActivity) this.activity;
                // Checking isFinishing and isDestroyed keeps the runnable from being queued for a
                // screen that is going away.
                if (activity.blockingPolicy != null
                        && !activity.isFinishing() && !activity.isDestroyed()) {
                    activity.mainHandler.post(new MainActivityRunnable(activity, 4));
                }
                break;
            }
            default: {
                final var activity = (AuthActivity) this.activity;
                if (activity.blockingPolicy != null
                        && !activity.isFinishing() && !activity.isDestroyed()) {
                    activity.handler.post(new AuthRetryTask(activity, 1));
                }
                break;
            }
        }
    }
    
}
