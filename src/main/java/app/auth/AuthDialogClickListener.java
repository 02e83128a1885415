package app.auth;

import android.content.DialogInterface;

import com.cyvevel.oww.aichat.auth.AuthActivity;

/**
 * Kinds 0 and 1 close the whole task with finishAffinity. Kind 2 returns to the account page,
 * clears oneTapTried and starts one-tap login again. Other kinds only return to the account page. The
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
                // oneTapTried is cleared before startOneTapLogin is called.
                this.activity.oneTapTried = false;
                this.activity.startOneTapLogin();
                return;
            }
            default: {
                this.activity.showAccountPage(null);
                return;
            }
        }
    }
}
