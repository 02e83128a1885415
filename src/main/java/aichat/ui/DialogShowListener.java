/*
 * Attaches the click handling for an AlertDialog's positive button once the dialog is shown. It
 * hands an UpdateLinkClickListener the message and CloudPolicy, and type chooses between a
 * MainActivity host and an AuthActivity host.
 */
package aichat.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import app.auth.CloudPolicy;
import com.cyvevel.oww.aichat.MainActivity;
import com.cyvevel.oww.aichat.auth.AuthActivity;

public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final Activity activity;
    public final AlertDialog dialog;
    public final CloudPolicy policy;
    public final String message;
    /**
     * 0 selects MainActivity; any other value selects AuthActivity and the matching
     * UpdateLinkClickListener variant.
     */
    public final int type;

    public DialogShowListener(int type, Activity activity, AlertDialog dialog, String message, CloudPolicy policy) {
        this.type = type;
        this.dialog = dialog;
        this.activity = activity;
        this.policy = policy;
        this.message = message;
    }

    /**
     * Dialog buttons exist only after show, so the listener is set here and not when the dialog is
     * built. Setting it directly on the button replaces the dialog's default dismiss-on-click
     * handling.
     */
    @Override
    public final void onShow(DialogInterface dialogInterface) {
        int type = this.type;
        Activity activity = this.activity;
        AlertDialog dialog = this.dialog;
        switch (type) {
            case 0:
                MainActivity mainActivity = (MainActivity) activity;
                // Type 0 expects a MainActivity and any other type an
                // AuthActivity, and the cast fails otherwise.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new UpdateLinkClickListener(0, mainActivity, dialog, this.message, this.policy));
                return;
            default:
                AuthActivity authActivity = (AuthActivity) activity;
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new UpdateLinkClickListener(1, authActivity, dialog, this.message, this.policy));
                return;
        }
    }
}
