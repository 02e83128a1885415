package com.cyvevel.oww.aichat;

import static com.cyvevel.oww.aichat.MainActivityConsentTest.shown;
import static com.cyvevel.oww.aichat.MainActivityConsentTest.tap;
import static com.cyvevel.oww.aichat.MainActivityConsentTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import aichat.ui.Screen;

import android.app.AlertDialog;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;

import app.auth.RegisterCall;
import data.AuthRepository;
import java.util.function.BooleanSupplier;
import keystore.AndroidKeyStoreProvider;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
    RuntimeEnvironment.getApplication().getSharedPreferences("watch_app_privacy_prefs", Context.MODE_PRIVATE).edit()
        .putBoolean("key_privacy_agreed", true).putString("key_consent_version", "2026-09-26-aichat-v4").commit();
  }

  @After
  public void tearDown() throws Exception {
    StandInServer.answerStartup(null, null);
    StandInServer.setDown(false);
  }

  static void waitFor(BooleanSupplier condition) throws InterruptedException {
    for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
      Thread.sleep(50);
      ShadowLooper.idleMainLooper();
    }
    assertTrue(condition.getAsBoolean());
  }

  static MainActivity started() throws InterruptedException {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    waitFor(() -> activity.sessionValid || !activity.splashShowing || activity.blockingStatus != null
        || shown(activity).contains("重新校验"));
    return activity;
  }

  /** The bottom navigation items are icons named by their content description. */
  static void tapNav(MainActivity activity, String label) {
    java.util.ArrayList<android.view.View> found = new java.util.ArrayList<>();
    activity.getWindow().getDecorView().findViewsWithText(found, label, android.view.View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
    assertFalse(label + " not shown", found.isEmpty());
    found.get(0).performClick();
    ShadowLooper.idleMainLooper();
  }

  /** Taps the row that holds the text, as a finger on it does. */
  static void press(MainActivity activity, String text) {
    android.view.View view = MainActivityConsentTest.find(activity.getWindow().getDecorView(), text);
    assertTrue(text + " not shown:\n" + shown(activity), view != null);
    while (!view.isClickable() && view.getParent() instanceof android.view.View) view = (android.view.View) view.getParent();
    view.performClick();
    ShadowLooper.idleMainLooper();
  }

  static String dialogText() {
    return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
  }

  @Test
  public void startupPolicyBlocksOrRetriesThenLetsTheUserIn() throws Exception {
    StandInServer.answerStartup(null, "{\"allowed\":false,\"reason\":\"app_maintenance\",\"status\":\"maintenance\",\"message\":\"系统维护中\"}");
    MainActivity blocked = started();
    assertEquals("app_maintenance", blocked.blockingStatus.reason);
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    assertTrue(dialogText(), dialogText().contains("应用云控提示") && dialogText().contains("系统维护中") && dialogText().contains("退出"));
    dialog.dismiss();
    ShadowLooper.idleMainLooper();
    assertTrue(ShadowDialog.getLatestDialog().isShowing());

    StandInServer.answerStartup("app_update_required", "{\"allowed\":false,\"reason\":\"app_update_required\",\"update_required\":true,"
        + "\"update_url\":\"https://updates.example/owwapp/app-download.php?id=1\",\"message\":\"请更新\"}");
    MainActivity update = started();
    assertTrue(update.blockingStatus.updateRequired);
    assertEquals("https://updates.example/owwapp/app-download.php?id=1", update.blockingStatus.updateUrl);
    assertTrue(dialogText(), dialogText().contains("前往更新") && dialogText().contains("退出"));

    StandInServer.answerStartup("app_signature_invalid", null);
    MainActivity signature = started();
    assertEquals("app_signature_invalid", signature.blockingStatus.reason);
    assertTrue(dialogText(), dialogText().contains("签名不合法") && !dialogText().contains("前往更新"));

    StandInServer.answerStartup(null, null);
    StandInServer.setDown(true);
    MainActivity offline = started();
    assertTrue(shown(offline), shown(offline).contains("云控校验失败，请检查网络后重试。"));
    StandInServer.setDown(false);
    tap(offline, "重新校验");
    waitFor(() -> offline.sessionValid && !offline.splashShowing);
    assertEquals(Screen.HOME, offline.currentScreen);
  }

  @Test
  public void settingsChangeTextSizeClearHistorySignOutAndRevokeConsent() throws Exception {
    AuthRepository repository = new AuthRepository(RuntimeEnvironment.getApplication());
    String name = "s" + Long.toString(System.nanoTime(), 36);
    new RegisterCall(repository, name, "secret1", "secret1", "", "").invoke();
    MainActivity activity = started();
    waitFor(() -> activity.sessionValid && activity.currentScreen == Screen.HOME && !activity.splashShowing);
    tapNav(activity, "工具");
    press(activity, "设置与关于");
    assertEquals(Screen.SETTINGS, activity.currentScreen);

    press(activity, "特大");
    assertEquals(16.5F, activity.currentTextSize(), 0.01F);
    assertTrue(shown(activity).contains("特大"));
    press(activity, "小");
    assertEquals(12.0F, activity.currentTextSize(), 0.01F);

    press(activity, "关于与版本");
    assertEquals(Screen.ABOUT, activity.currentScreen);
    assertTrue(shown(activity).contains("1.0.24 (25)") && shown(activity).contains("检查更新"));
    activity.onBackPressed();
    press(activity, "权限与数据");
    assertEquals(Screen.PERMISSIONS, activity.currentScreen);
    activity.onBackPressed();
    assertEquals(Screen.SETTINGS, activity.currentScreen);

    activity.historyList.add(new app.aichat.ChatConversation("c1", "旧对话", 1L, new java.util.ArrayList()));
    press(activity, "清空本地对话");
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    assertTrue(activity.historyList.isEmpty());

    press(activity, "退出当前账号");
    waitFor(() -> activity.sessionHolder.store.loadSession() == null && activity.currentScreen == Screen.HOME);
    tapNav(activity, "工具");
    press(activity, "设置与关于");

    press(activity, "撤回同意并清除本地数据");
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    assertEquals(Screen.CONSENT, activity.currentScreen);
    assertFalse(activity.getSharedPreferences("watch_app_privacy_prefs", 0).getBoolean("key_privacy_agreed", false));
    assertNull(activity.sessionHolder.store.loadSession());
  }

  @Test
  public void backAndEdgeSwipeFollowGoBackAndRecreationKeepsScreenAndDraft() throws Exception {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity activity = controller.get();
    waitFor(() -> activity.sessionValid && activity.currentScreen == Screen.HOME && !activity.splashShowing);
    tapNav(activity, "工具");
    assertEquals(Screen.TOOLS, activity.currentScreen);
    press(activity, "设置与关于");
    activity.onBackPressed();
    assertEquals(Screen.TOOLS, activity.currentScreen);

    press(activity, "设置与关于");
    long now = SystemClock.uptimeMillis();
    activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 100, 0));
    activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 300, 105, 0));
    activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, 300, 105, 0));
    assertEquals(Screen.TOOLS, activity.currentScreen);
    activity.onBackPressed();
    assertEquals(Screen.HOME, activity.currentScreen);

    activity.openWithReturn(Screen.SETTINGS, Screen.HOME);
    activity.messageDraft = "未发送的草稿";
    controller.recreate();
    MainActivity recreated = controller.get();
    waitFor(() -> recreated.sessionValid);
    assertEquals(Screen.SETTINGS, recreated.currentScreen);
    assertEquals("未发送的草稿", recreated.messageDraft);
  }
}
