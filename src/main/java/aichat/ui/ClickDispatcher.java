/*
 * Runs a stored action when a view is clicked, and an integer mode picks the action's type. Modes
 * 0 through 8 cast the target to a Kotlin Function0 and invoke it. Any other mode casts it to a
 * Runnable and runs it. The mode only decides which cast is used, so a target whose type does not
 * match its mode fails with a ClassCastException on the first click, not at construction.
 */
package aichat.ui;

import android.view.View;

import kotlin.jvm.functions.Function0;

public final class ClickDispatcher implements View.OnClickListener {
    /**
     * Set once in the constructor. Values 0 to 8 expect a Function0 target, and every other value
     * expects a Runnable.
     */
    public final int mode;
    public final Object target;

    public ClickDispatcher(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        // Each numbered case does the same cast and call. Only the default branch treats the
        // target differently.
        switch (mode) {
            case 0: {
                Function0 task = (Function0) target;
                task.invoke();
                break;
            }
            case 1: {
                Function0 task = (Function0) target;
                task.invoke();
                break;
            }
            case 2: {
                Function0 task = (Function0) target;
                task.invoke();
                break;
            }
            case 3: {
                Function0 task = (Function0) target;
                task.invoke();
                break;
            }
            case 4: {
                Function0 task = (Function0) target;
                task.invoke();
                break;
            }
            case 5: {
                Function0 task = (Function0) target;
                task.invoke();
                break;
            }
            case 6: {
                Function0 task = (Function0) target;
                task.invoke();
                break;
            }
            case 7: {
                Function0 task = (Function0) target;
                task.invoke();
                break;
            }
            case 8: {
                Function0 task = (Function0) target;
                task.invoke();
                break;
            }
            // Reached for any mode outside 0 to 8. For example, a mode of 9 or -1 runs the target
            // as a Runnable.
            default: {
                Runnable runnable = (Runnable) target;
                runnable.run();
                break;
            }
        }
    }
}
