/*
 * Static wrappers that let a window draw behind system bars and make hidden bars reappear
 * transiently on swipe.
 */
package aichat.ui;

import android.view.Window;
import android.view.WindowInsetsController;

public abstract class WindowInsetsHelper {

    public static void disableDecorFit(Window window) {
        window.setDecorFitsSystemWindows(false);
    }

    public static void setBarsBehavior(WindowInsetsController c) {
        c.setSystemBarsBehavior(
                WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        );
    }

}
