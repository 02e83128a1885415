package app.auth;

import android.content.DialogInterface;

import com.cyvevel.oww.aichat.auth.AuthActivity;

/**
 * Kinds 0 and 1 close the whole task with finishAffinity. Kind 2 returns to the account page,
 * clears loginChecking and refreshes the session. Other kinds only return to the account page. The
 * pressed button is ignored.
 */
public final class AuthDialogClickListener implements DialogInterface.OnClickListener {
    public final AuthActivity activity;
    public final int kind;

    public AuthDialogClickListener(AuthActivity authActivity, int kind) {
        this.kind = kind;
        this.activity = authActivity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.kind) {
            case 0: {
                this.activity.finishAffinity();
                return;
            }
            case 1: {
                this.activity.finishAffinity();
                return;
            }
            case 2: {
                this.activity.showAccountPage(null);
                // loginChecking is cleared before refreshSession is called.
                this.activity.loginChecking = false;
                this.activity.refreshSession();
                return;
            }
            default: {
                this.activity.showAccountPage(null);
                return;
            }
        }
    }
}
