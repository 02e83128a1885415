/*
 * Runs one step of the update screen's flow, chosen by action: 0 starts installing, 1 starts or
 * resumes getting the package, 2 handles dismissal, and any other value verifies the package and
 * posts the outcome to the main thread. Action 1 prefers a file that is already downloaded or
 * verified. It then clears a stored pending update for a different package, enqueues a
 * DownloadManager request and records it in shared preferences.
 */
package app.update;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.cyvevel.oww.update.AppUpdateActivity;

import java.io.File;
import java.io.IOException;

import aichat.ui.TaskRunnable;

public final class UpdateTask implements Runnable {
    public final int action;
    public final AppUpdateActivity activity;
    public UpdateTask(AppUpdateActivity activity, int action) { this.action = action; this.activity = activity; }

    @Override
    public void run() {
        switch (action) {
        case 0:
            activity.startInstall();
            return;
        case 1:
            if (activity.downloaded) {
                activity.startInstall();
                return;
            }
            // A download id of 0 or more, or a running verification, means work is already under
            // way; the id is reset to -1 when enqueueing fails, so a retry passes this guard.
            if (activity.downloadId >= 0 || activity.verifying) return;
            if (UpdateHelper.getVerifiedFile(activity, activity.updateInfo).isFile()) {
                activity.startVerification();
                return;
            }
            SharedPreferences preferences = activity.getSharedPreferences(
                    "official_app_update",
                    Context.MODE_PRIVATE
            );
            String storedMetadata = preferences.getString("metadata", "");
            try {
                UpdateInfo storedUpdate = UpdateInfo.fromJson(
                        storedMetadata,
                        activity.getPackageName()
                );
                // Discard a stored update that differs from this one.
                if (storedUpdate != null && !storedUpdate.sha256.equals(activity.updateInfo.sha256)) {
                    UpdateHelper.clearPendingUpdate(activity, storedUpdate);
                }
            } catch (Exception ignored) {
                // An unreadable stored record is ignored.
            }
            try {
                // A null external files directory means storage is unavailable, and it takes the
                // same failure path as other errors.
                if (activity.getExternalFilesDir(null) == null) {
                    throw new IOException("更新存储不可用");
                }
                File destination = UpdateHelper.getDownloadFile(
                        activity,
                        activity.updateInfo
                );
                File parent = destination.getParentFile();
                if (!parent.isDirectory() && !parent.mkdirs()) {
                    throw new IOException("无法创建更新目录");
                }
                // An existing file at the destination is deleted first; if it cannot be removed,
                // the download is not started.
                if (destination.exists() && !destination.delete()) {
                    throw new IOException("无法替换旧更新包");
                }
                DownloadManager.Request request =
                        new DownloadManager.Request(Uri.parse(activity.updateInfo.downloadUrl));
                request.setTitle("应用更新 " + activity.updateInfo.versionName);
                request.setMimeType("application/vnd.android.package-archive");
                request.setNotificationVisibility(
                        DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                );
                // The file is named by the update's sha256, so packages for different updates get
                // different paths.
                request.setDestinationInExternalFilesDir(
                        activity,
                        null,
                        "official-updates/" +
                                activity.updateInfo.sha256 + ".apk"
                );
                activity.downloadId = activity.downloadManager.enqueue(request);
                // Metadata and download id are saved so the pending update can be found again, and
                // removing deferred stops an earlier deferral from hiding this update in
                // UpdateResultHandler.
                activity.getSharedPreferences(
                        "official_app_update",
                        Context.MODE_PRIVATE
                ).edit()
                        .putString("metadata", activity.metadata)
                        .putLong("download_id", activity.downloadId)
                        .remove("deferred")
                        .apply();
                activity.showDownloadProgress();
            } catch (Exception ex) {
                activity.downloadId = -1L;
                activity.setButtonState("重试下载", true);
                activity.setStatusText("无法开始下载，请检查网络和存储空间");
            }
            return;
        case 2:
            // Same choice as the back gesture: a mandatory update closes the task and an optional
            // one is deferred.
            if (activity.mandatory) activity.finishAffinity();
            else activity.deferUpdate();
            return;
        default:
            Exception result = null;
            try {
                // Verification runs on the calling thread; result stays null unless an exception
                // is thrown, and TaskRunnable with code 9 carries it to the main handler.
                UpdateHelper.prepareVerifiedUpdate(activity, activity.updateInfo);
            } catch (Exception ex) {
                result = ex;
            }
            activity.mainHandler.post(new TaskRunnable(activity, result, 9));
        }
    }
}
