package aichat.ui;

import android.app.Dialog;

import core.Unit;
import functions.Task;

public final class DialogDismissAction implements Task {
    public DialogDismissAction(Dialog dialog, int mode) {
        this.mode = mode;
        this.dialog = dialog;
    }

    @Override
    public final Object call() {
        int mode = this.mode;
        Dialog dialog = this.dialog;
        // Both modes only dismiss the dialog. Unit is returned because Task.call must produce a
        // value.
        switch (mode) {
                case 0:
                {
                    dialog.dismiss();
                    return Unit.INSTANCE;
                }
                default:
                {
                    dialog.dismiss();
                    return Unit.INSTANCE;
                }
            }
    }

    public final int mode;
    public final Dialog dialog;
}
