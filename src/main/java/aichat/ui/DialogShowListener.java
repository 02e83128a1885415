package aichat.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import app.auth.CloudPolicy;
import com.cyvevel.oww.aichat.MainActivity;
import com.cyvevel.oww.aichat.auth.AuthActivity;

/**
 * Wires the positive button once the dialog is shown, because its buttons exist only after show. A
 * listener set directly on the button replaces the default that dismisses the dialog on click.
 */
public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final Activity activity;
    public final AlertDialog dialog;
    public final CloudPolicy session;
    public final String text;
    public final int type;

    public DialogShowListener(int i, Activity activity, AlertDialog alertDialog, String str, CloudPolicy cloudPolicy) {
        this.type = i;
        this.dialog = alertDialog;
        this.activity = activity;
        this.session = cloudPolicy;
        this.text = str;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        int i = this.type;
        Activity activity = this.activity;
        AlertDialog alertDialog = this.dialog;
        switch (i) {
            case 0:
                MainActivity mainActivity = (MainActivity) activity;
                // -1 is BUTTON_POSITIVE. Type 0 expects a MainActivity and any other type an
                // AuthActivity, and the cast fails otherwise.
                alertDialog.getButton(-1).setOnClickListener(new UpdateLinkClickListener(0, mainActivity, alertDialog, this.text, this.session));
                return;
            default:
                AuthActivity authActivity = (AuthActivity) activity;
                alertDialog.getButton(-1).setOnClickListener(new UpdateLinkClickListener(1, authActivity, alertDialog, this.text, this.session));
                return;
        }
    }
}
