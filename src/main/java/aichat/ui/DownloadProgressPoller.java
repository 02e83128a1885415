/*
 * Self-rescheduling Runnable that drives two periodic UI loops on the activity's mainHandler,
 * selected by mode. Mode 0 animates MainActivity's thinking label every 360 ms and stops
 * rescheduling as soon as the reply ends or the label leaves the view tree. The other mode polls
 * DownloadManager for the update download once a second while AppUpdateActivity is not finishing.
 * It maps the system status onto the progress bar, status text and buttons, and resets the saved
 * download id when the download fails or disappears.
 */
package aichat.ui;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.cyvevel.oww.aichat.MainActivity;
import com.cyvevel.oww.update.AppUpdateActivity;

public final class DownloadProgressPoller implements Runnable {
    public DownloadProgressPoller(Activity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    // mode 0: animate the "thinking" indicator, otherwise: poll the update download
    @Override
    public final void run() {
        int mode = this.mode;
        Activity host = this.activity;
        switch (mode) {
                case 0:
                {
                    MainActivity activity = (MainActivity)host;
                    if (activity.thinkingLabel != null && activity.replyInProgress && activity.thinkingLabel.getParent() != null) {
                        // thinkingTick grows by one per frame and modulo 3 picks the frame, so
                        // tick 4 shows frame 1. When the loop stops, the last frame stays on
                        // screen.
                        activity.thinkingLabel.setText(MainActivity.THINKING_FRAMES[activity.thinkingTick % 3]);
                        activity.thinkingTick = activity.thinkingTick + 1;
                        activity.mainHandler.postDelayed(this, 360L);
                    } 
                    return;
                }
                default:
                {
                    AppUpdateActivity activity = (AppUpdateActivity)host;
                    // The query is skipped when no download id is set or when verifying or
                    // downloaded is true. The reschedule below still runs in those cases.
                    if (activity.downloadId >= 0L && !activity.verifying && !activity.downloaded) {
                            try {
                                Cursor cursor;

                                // The query filters by the saved id, so the cursor holds at most
                                // that download's row.
                                cursor = activity.downloadManager.query(new DownloadManager.Query().setFilterById(activity.downloadId));
                                try {
                                    if (cursor != null && cursor.moveToFirst()) {
                                        int status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
                                        long bytesSoFar = cursor.getLong(cursor.getColumnIndexOrThrow("bytes_so_far"));
                                        DownloadManager downloadManager;
                                        SharedPreferences.Editor editor;
                                        // Any other status shows running progress.
                                        if (status == DownloadManager.STATUS_SUCCESSFUL) {
                                            // A successful download hands over to
                                            // startVerification.
                                            activity.startVerification();
                                        } else if (status == DownloadManager.STATUS_FAILED) {
                                            downloadManager = activity.downloadManager;
                                            // A failed entry is removed from DownloadManager, and
                                            // both the in-memory id and the stored download_id
                                            // preference are cleared, so the failed id is not
                                            // polled again.
                                            downloadManager.remove(activity.downloadId);
                                            activity.downloadId = -1L;
                                            editor = activity.getSharedPreferences("official_app_update", 0).edit();
                                            editor.remove("download_id").apply();
                                            activity.setButtonState("重试下载", true);
                                            // Only a non-mandatory update offers the later option
                                            // on the secondary button.
                                            if (!activity.mandatory) {
                                                activity.secondaryButton.setText("稍后");
                                            } 
                                            activity.setStatusText("下载失败，请重试");
                                        } else {
                                            // bytesSoFar holds the bytes downloaded so far, and the
                                            // result is capped at 100. Example: 30,000,000 of
                                            // 120,000,000 bytes gives 25.
                                            int progress = (int)Math.min(100L, bytesSoFar * 100L / activity.updateInfo.fileSize);
                                            activity.progressBar.setProgress(progress);
                                            if (status == DownloadManager.STATUS_PAUSED) {
                                                activity.setStatusText("下载已暂停，等待网络 · " + progress + "%");
                                            } else if (status == DownloadManager.STATUS_PENDING) {
                                                activity.setStatusText("等待下载服务…");
                                            } else {
                                                activity.setStatusText("正在下载 " + progress + "% · " + AppUpdateActivity.formatSize(bytesSoFar) + "/" + AppUpdateActivity.formatSize(activity.updateInfo.fileSize));
                                            } 
                                        } 
                                    } else {
                                        // No row means the system no longer knows this id. The
                                        // saved id is cleared the same way as on failure, but
                                        // without calling remove.
                                        activity.downloadId = -1L;
                                        activity.getSharedPreferences("official_app_update", 0).edit().remove("download_id").apply();
                                        activity.setButtonState("重试下载", true);
                                        if (!activity.mandatory) {
                                            activity.secondaryButton.setText("稍后");
                                        } 
                                        activity.setStatusText("下载任务已中断，请重试");
                                    } 
                                } catch (Throwable error) {
                                    // On any error the cursor is closed first, a failure while
                                    // closing is attached as suppressed, and the original error is
                                    // rethrown.
                                    if (cursor != null) {
                                        try {
                                            cursor.close();
                                        } catch (Throwable closeError) {
                                            error.addSuppressed(closeError);
                                        } 
                                    } 
                                    throw error;
                                } 
                                if (cursor != null) {
                                    cursor.close();
                                } 
                            } catch (RuntimeException exc) {
                                // A RuntimeException from the query, the cursor or the progress
                                // code shows a waiting message and keeps the id, so the next poll
                                // tries again.
                                activity.setStatusText("正在等待系统下载服务…");
                            } 
                    } 
                    // Rescheduling stops only when the activity is finishing.
                    if (!activity.isFinishing()) {
                        activity.mainHandler.postDelayed(this, 1000L);
                    } 
                    return;
                }
            }
    }

    public final int mode;
    public final Activity activity;
}
