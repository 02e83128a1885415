/*
 * Runs one of three jobs chosen by kind, with target cast to match. Kind 0 runs on the checker's
 * executor: it fetches update metadata over HTTP, parses it and posts an UpdateResultHandler to
 * the main thread, or posts a kind 1 task on any failure. Kind 1 runs on the main thread, clears
 * the checker's in-progress state and may show a toast. Any other kind reports an image save
 * result on MainActivity, where userInitiated means success.
 */
package app.update;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.widget.Toast;

import com.cyvevel.oww.aichat.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public final class UpdateCheckTask implements Runnable {
    public final int kind;
    public final Object target;
    public final boolean userInitiated;
    public UpdateCheckTask(int kind, Object target, boolean userInitiated) {
        this.kind = kind;
        this.target = target;
        this.userInitiated = userInitiated;
    }

    @Override
    public void run() {
        switch (kind) {
        case 0:
            UpdateChecker checker = (UpdateChecker) target;
            Context context = checker.activity;
            HttpURLConnection connection = null;
            String body = "";
            try {
                // The installed version name is URL-encoded into the query and is also handed to
                // the result handler for its comparison.
                String version = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0).versionName;
                URL url = new URL(
                        "https://updates.example/app-update.php" +
                                "?package=" + context.getPackageName() +
                                "&version=" + URLEncoder.encode(version, "UTF-8")
                );
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                // Redirects are not followed, so any 3xx reply fails the HTTP_OK check below and
                // counts as a failed check.
                connection.setInstanceFollowRedirects(false);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("Update service unavailable");
                }
                try (InputStream input = connection.getInputStream();
                     ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[4096];
                    for (int read; (read = input.read(buffer)) != -1; ) {
                        // The size check runs before each write and caps the body at 65536 bytes;
                        // e.g. with 63000 bytes buffered, a 4096-byte read gives 67096 and aborts.
                        if (output.size() + read > 65536) {
                            throw new IOException("Metadata too large");
                        }
                        output.write(buffer, 0, read);
                    }
                    body = output.toString("UTF-8");
                }
                UpdateInfo info = UpdateInfo.fromJson(body, context.getPackageName());
                checker.handler.post(new UpdateResultHandler(checker, userInitiated, info, version, body));
            } catch (Exception ex) {
                // Service errors stay quiet on background checks and visible only after an explicit request.
                checker.handler.post(new UpdateCheckTask(1, checker, userInitiated));
            } finally {
                if (connection != null) connection.disconnect();
            }
            return;
        case 1:
            UpdateChecker failedChecker = (UpdateChecker) target;
            Activity currentActivity = failedChecker.activity;
            failedChecker.checking = false;
            boolean showFeedback = userInitiated || failedChecker.userRequested;
            failedChecker.userRequested = false;
            // Backdating by 29 minutes means the 30-minute threshold in UpdateChecker.setVisible
            // lets an automatic retry start about one minute after a failure.
            failedChecker.lastCheckTime =
                    SystemClock.elapsedRealtime() - 1740000L;
            // Feedback is dropped when the activity has left the foreground or has been destroyed.
            if (!showFeedback || !failedChecker.resumed || !failedChecker.visible ||
                    currentActivity.isDestroyed()) return;
            Toast.makeText(currentActivity, "无法检查更新，请稍后重试", Toast.LENGTH_SHORT).show();
            return;
        default:
            MainActivity activity = (MainActivity) target;
            // Here userInitiated carries success; false shows the failure message.
            activity.showMessageDialog(!userInitiated
                    ? "图片下载失败，请稍后重试"
                    : Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ? "图片已保存到应用图片目录" : "图片已保存到系统图片库");
        }
    }
}
