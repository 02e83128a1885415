/*
 * Covers MainActivity's startup policy check, the settings screens and back navigation, with
 * consent already stored. StandInServer keeps whatever answerStartup and setDown set, so tearDown
 * restores both for later tests. started waits in real time until startup settles in any
 * direction. Each test then waits again for the exact outcome it expects.
 */
package com.cyvevel.oww.aichat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static testing.Ui.consent;
import static testing.Ui.shown;
import static testing.Ui.signUp;
import static testing.Ui.tap;
import static testing.Ui.texts;
import static testing.Ui.waitForRealTime;

import aichat.ui.Screen;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;

import keystore.AndroidKeyStoreProvider;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PolicyAndSettingsTest {

  @Before
  public void setUp() throws Exception {
    StandInServer.start();
    AndroidKeyStoreProvider.register();
    consent();
  }

  @After
  public void tearDown() throws Exception {
    StandInServer.answerStartup(null, null);
    StandInServer.setDown(false);
  }

  /**
   * Returns as soon as the policy has passed, the splash is gone, a blocking policy is set or a
   * retry control is shown. The caller must check which of these happened.
   */
  static MainActivity started() throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    waitForRealTime(() -> activity.policyPassed || !activity.splashShowing || activity.blockingPolicy != null
        || shown(activity).contains("重新校验"));
    return activity;
  }

  /**
   * Reads the latest dialog whether or not it is still showing.
   */
  static String dialogText() {
    return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
  }

  @Test
  public void startupPolicyBlocksOrRetriesThenLetsTheUserIn() throws Exception {
    // A maintenance answer sets the blocking policy and shows its message with an exit button.
    // Dismissing that dialog brings it straight back, so the user cannot get past it.
    StandInServer.answerStartup(null, "{\"allowed\":false,\"reason\":\"app_maintenance\",\"status\":\"maintenance\",\"message\":\"系统维护中\"}");
    MainActivity blocked = started();
    assertEquals("app_maintenance", blocked.blockingPolicy.reason);
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    assertTrue(dialogText(), dialogText().contains("应用云控提示") && dialogText().contains("系统维护中") && dialogText().contains("退出"));
    dialog.dismiss();
    ShadowLooper.idleMainLooper();
    assertTrue(ShadowDialog.getLatestDialog().isShowing());

    // An update-required answer copies the update address onto the blocking policy and adds an
    // update button beside exit.
    StandInServer.answerStartup("app_update_required", "{\"allowed\":false,\"reason\":\"app_update_required\",\"update_required\":true,"
        + "\"update_url\":\"https://updates.example/owwapp/app-download.php?id=1\",\"message\":\"请更新\"}");
    MainActivity update = started();
    assertTrue(update.blockingPolicy.updateRequired);
    assertEquals("https://updates.example/owwapp/app-download.php?id=1", update.blockingPolicy.updateUrl);
    assertTrue(dialogText(), dialogText().contains("前往更新") && dialogText().contains("退出"));

    // A reason given alone still blocks the app, and the signature case offers no update button.
    StandInServer.answerStartup("app_signature_invalid", null);
    MainActivity signature = started();
    assertEquals("app_signature_invalid", signature.blockingPolicy.reason);
    assertTrue(dialogText(), dialogText().contains("签名不合法") && !dialogText().contains("前往更新"));

    // With the server down the check fails and a retry appears. Once the server is back, retrying
    // reaches home.
    StandInServer.answerStartup(null, null);
    StandInServer.setDown(true);
    MainActivity offline = started();
    assertTrue(shown(offline), shown(offline).contains("云控校验失败，请检查网络后重试。"));
    StandInServer.setDown(false);
    tap(offline, "重新校验");
    waitForRealTime(() -> offline.policyPassed && !offline.splashShowing);
    assertEquals(Screen.HOME, offline.currentScreen);
  }

  @Test
  public void settingsChangeTextSizeClearHistorySignOutAndRevokeConsent() throws Exception {
    signUp("s");
    MainActivity activity = started();
    waitForRealTime(() -> activity.policyPassed && activity.currentScreen == Screen.HOME && !activity.splashShowing);
    tap(activity, "工具");
    tap(activity, "设置与关于");
    assertEquals(Screen.SETTINGS, activity.currentScreen);

    // A size choice applies at once: 特大 gives 16.5 and 小 gives 12.0.
    tap(activity, "特大");
    assertEquals(16.5F, activity.currentTextSize(), 0.01F);
    assertTrue(shown(activity).contains("特大"));
    tap(activity, "小");
    assertEquals(12.0F, activity.currentTextSize(), 0.01F);

    // About shows the version and a check-for-update control. Back from About or Permissions
    // returns to settings.
    tap(activity, "关于与版本");
    assertEquals(Screen.ABOUT, activity.currentScreen);
    assertTrue(shown(activity).contains("1.0.24 (25)") && shown(activity).contains("检查更新"));
    activity.onBackPressed();
    tap(activity, "权限与数据");
    assertEquals(Screen.PERMISSIONS, activity.currentScreen);
    activity.onBackPressed();
    assertEquals(Screen.SETTINGS, activity.currentScreen);

    // A conversation is added directly so clearing has something to remove. The list empties only
    // after the dialog's positive button is pressed and the main looper idles.
    activity.historyList.add(new app.aichat.ChatConversation("c1", "旧对话", 1L, new java.util.ArrayList()));
    tap(activity, "清空本地对话");
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    assertTrue(activity.historyList.isEmpty());

    // Signing out clears the stored session and returns home.
    tap(activity, "退出当前账号");
    waitForRealTime(() -> activity.sessionHolder.store.loadSession() == null && activity.currentScreen == Screen.HOME);
    tap(activity, "工具");
    tap(activity, "设置与关于");

    // After confirmation, revoking consent shows the consent screen, clears the agreement flag and
    // leaves no session.
    tap(activity, "撤回同意并清除本地数据");
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    assertEquals(Screen.CONSENT, activity.currentScreen);
    assertFalse(activity.getSharedPreferences("watch_app_privacy_prefs", 0).getBoolean("key_privacy_agreed", false));
    assertNull(activity.sessionHolder.store.loadSession());
  }

  /**
   * This test runs without an account. Back from settings returns to tools, the screen settings
   * was opened from.
   */
  @Test
  public void backAndEdgeSwipeFollowGoBackAndRecreationKeepsScreenAndDraft() throws Exception {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity activity = controller.get();
    waitForRealTime(() -> activity.policyPassed && activity.currentScreen == Screen.HOME && !activity.splashShowing);
    tap(activity, "工具");
    assertEquals(Screen.TOOLS, activity.currentScreen);
    tap(activity, "设置与关于");
    activity.onBackPressed();
    assertEquals(Screen.TOOLS, activity.currentScreen);

    tap(activity, "设置与关于");
    // A swipe that starts five pixels from the left edge and moves right acts like back.
    long now = SystemClock.uptimeMillis();
    activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 100, 0));
    activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 300, 105, 0));
    activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, 300, 105, 0));
    assertEquals(Screen.TOOLS, activity.currentScreen);
    activity.onBackPressed();
    assertEquals(Screen.HOME, activity.currentScreen);

    // Settings opened with home as its return screen must survive recreation together with the
    // draft.
    activity.openWithReturn(Screen.SETTINGS, Screen.HOME);
    activity.messageDraft = "未发送的草稿";
    controller.recreate();
    MainActivity recreated = controller.get();
    waitForRealTime(() -> recreated.policyPassed);
    assertEquals(Screen.SETTINGS, recreated.currentScreen);
    assertEquals("未发送的草稿", recreated.messageDraft);
  }
}
