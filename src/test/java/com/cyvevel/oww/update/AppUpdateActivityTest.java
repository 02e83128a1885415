/*
 * Builds AppUpdateActivity directly from a metadata extra that describes release 1.0.30. Each test
 * checks the activity's buttons, the DownloadManager request it enqueues, and what it writes to
 * the "official_app_update" preferences. Through the shadow DownloadManager a test sets a
 * request's status, then advances the main looper one second so the activity's poller reacts. The
 * update_policy string given to start() decides whether the screen is mandatory.
 */
package com.cyvevel.oww.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Ui.texts;
import static testing.Ui.waitFor;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import app.update.UpdateHelper;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateActivityTest {
  static final String URL = "https://updates.example/owwapp/app-download.php?id=7";

  /**
   * The extra copies the shape of the service's answer: "available" plus a release object. The
   * sha256 is "ab" repeated 32 times, which is 64 hex characters. file_size 2048 matches the bytes
   * written by the poller test.
   */
  static AppUpdateActivity start(String policy) throws Exception {
    // The installed version is the manifest's 1.0.24.
    JSONObject release = new JSONObject().put("package_name", "com.cyvevel.oww.star").put("version", "1.0.30")
        .put("download_url", URL).put("sha256", "ab".repeat(32)).put("file_size", 2048)
        .put("release_notes", "修复了聊天记录的问题").put("update_policy", policy);
    String metadata = new JSONObject().put("available", true).put("release", release).toString();
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppUpdateActivity.class)
        .putExtra("metadata", metadata);
    return Robolectric.buildActivity(AppUpdateActivity.class, intent).setup().get();
  }

  /**
   * This opens the same preferences file the activity writes its download and deferral state to.
   */
  static SharedPreferences prefs() {
    return RuntimeEnvironment.getApplication().getSharedPreferences("official_app_update", Context.MODE_PRIVATE);
  }

  @Test
  public void optionalUpdateDownloadsThenDefers() throws Exception {
    AppUpdateActivity activity = start("optional");
    String shown = texts(activity.getWindow().getDecorView());
    assertTrue(shown, shown.contains("1.0.30") && shown.contains("修复了聊天记录的问题") && shown.contains("稍后"));
    assertFalse(activity.mandatory);

    activity.primaryButton.performClick();
    // A non-negative id means a request was enqueued. That id is also what gets persisted under
    // "download_id".
    assertTrue(activity.downloadId >= 0);
    DownloadManager.Request request = shadowOf(activity.downloadManager).getRequest(activity.downloadId);
    assertEquals(URL, shadowOf(request).getUri().toString());
    assertEquals(activity.downloadId, prefs().getLong("download_id", -1L));

    activity.secondaryButton.performClick();
    // Deferral is keyed by the release's sha256 and lasts until a time in the future.
    assertEquals("ab".repeat(32), prefs().getString("deferred", ""));
    assertTrue(prefs().getLong("deferred_until", 0L) > System.currentTimeMillis());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void pollerRetriesAFailedDownloadAndVerifiesAFinishedOne() throws Exception {
    AppUpdateActivity activity = start("optional");
    activity.primaryButton.performClick();
    shadowOf(shadowOf(activity.downloadManager).getRequest(activity.downloadId)).setStatus(DownloadManager.STATUS_FAILED);
    // One second of looper time lets the poller's delayed run see STATUS_FAILED. A failure also
    // clears the persisted download id.
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    assertEquals("重试下载", activity.primaryButton.getText().toString());
    assertEquals("下载失败，请重试", activity.statusText.getText().toString());
    assertFalse(prefs().contains("download_id"));

    activity.primaryButton.performClick();
    File download = UpdateHelper.getDownloadFile(activity, activity.updateInfo);
    // 2048 zero bytes match file_size, so only the hash check can reject the file.
    Files.write(download.toPath(), new byte[2048]);
    shadowOf(shadowOf(activity.downloadManager).getRequest(activity.downloadId)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    assertEquals("正在校验…", activity.primaryButton.getText().toString());
    // 2048 zero bytes do not have the release's sha256: nothing is installed and the download is dropped.
    waitFor(() -> !activity.verifying);
    assertEquals("更新包 SHA-256 校验失败，请重新下载", activity.statusText.getText().toString());
    assertEquals("重试下载", activity.primaryButton.getText().toString());
    // The rejected file is deleted rather than kept for a retry.
    assertFalse(download.exists());
  }

  @Test
  public void mandatoryUpdateBackClosesTaskWithoutDeferring() throws Exception {
    // The policy "force" alone makes the screen mandatory.
    AppUpdateActivity activity = start("force");
    assertTrue(activity.mandatory);
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
    // Back on a mandatory update finishes without writing a deferral.
    assertFalse(prefs().contains("deferred"));
  }
}
