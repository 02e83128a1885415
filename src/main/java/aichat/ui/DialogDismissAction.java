/*
 * Kotlin no-argument callback that closes the given dialog and returns Unit; the image preview
 * uses it as its back button action.
 */
package aichat.ui;

import android.app.Dialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class DialogDismissAction implements Function0 {
    public DialogDismissAction(Dialog dialog, int mode) {
        this.mode = mode;
        this.dialog = dialog;
    }

    @Override
    public final Object invoke() {
        int mode = this.mode;
        Dialog dialog = this.dialog;
        // Both branches dismiss the dialog, so the mode value does not change the outcome.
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
