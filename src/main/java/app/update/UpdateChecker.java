/*
 * Allows an update check only while the activity is resumed and visible, and runs at most one at a
 * time on a single background thread. It re-checks automatically when the activity becomes visible
 * again more than 30 minutes after the last check started.
 */
package app.update;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class UpdateChecker {
    public final Activity activity;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public boolean resumed;
    public boolean visible;
    public boolean checking;
    public boolean userRequested;
    public long lastCheckTime;

    public UpdateChecker(Activity activity) {
        this.activity = activity;
    }

    public void startCheck(boolean userInitiated) {
        if (!resumed || !visible || checking || activity.isFinishing()
                || activity.isDestroyed()) return;
        checking = true;
        // The timestamp is taken when a check starts, not when it succeeds, so the 30-minute
        // interval counts from the start.
        lastCheckTime = SystemClock.elapsedRealtime();
        executor.execute(new UpdateCheckTask(0, this, userInitiated));
    }

    public void setVisible(boolean visible) {
        if (this.visible && !visible) {
            // Hiding resets the timestamp, so the next time the activity becomes visible a check
            // starts at once.
            lastCheckTime = 0L;
            userRequested = false;
        }
        this.visible = visible;
        if (resumed && visible && (
                lastCheckTime == 0L ||
                        SystemClock.elapsedRealtime() - lastCheckTime >
                                1800000L
        )) {
            startCheck(false);
        }
    }

}
