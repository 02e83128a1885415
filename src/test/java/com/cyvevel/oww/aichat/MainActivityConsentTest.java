/*
 * Checks MainActivity's consent gate without a stored agreement. The first screen must start
 * nothing account-related, refusing must exit, and agreeing without ticking the box must be
 * rejected. Recreating the activity cannot skip the gate either. Only the last test stores
 * consent, and there a saved screen and draft come back as given.
 */
package com.cyvevel.oww.aichat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static testing.Ui.consent;
import static testing.Ui.find;
import static testing.Ui.shown;
import static testing.Ui.tap;
import static testing.Ui.texts;

import aichat.ui.Screen;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityConsentTest {

  @Test
  public void freshInstallShowsConsentAndNeedsTheBoxTicked() {
    // A fresh start lands on the consent screen, with no session holder or settings sync created.
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertEquals(Screen.CONSENT, activity.currentScreen);
    // Without consent no account, client or settings sync is started.
    assertNull(activity.sessionHolder);
    assertNull(activity.settingsSync);
    String text = shown(activity);
    assertTrue(text, text.contains("请先阅读用户协议与隐私政策") && text.contains("我已分别阅读并同意《用户协议》和《隐私政策》"));
    for (String button : new String[]{"用户协议", "隐私政策", "同意并继续", "不同意并退出"}) {
      assertNotNull(button, find(activity.getWindow().getDecorView(), button));
    }

    // Agreeing before the box is ticked keeps the consent screen, leaves the stored flag false and
    // shows a warning dialog.
    tap(activity, "同意并继续");
    assertEquals(Screen.CONSENT, activity.currentScreen);
    assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("watch_app_privacy_prefs", Context.MODE_PRIVATE)
        .getBoolean("key_privacy_agreed", false));
    Dialog warning = ShadowDialog.getLatestDialog();
    assertTrue(warning != null && warning.isShowing());
    assertTrue(texts(warning.getWindow().getDecorView()).contains("请先勾选同意后继续"));

    // Refusing finishes the activity.
    tap(activity, "不同意并退出");
    assertTrue(activity.isFinishing());
  }

  /**
   * Each document opens as its own screen, and back returns to consent rather than to home.
   */
  @Test
  public void documentsOpenFromConsentAndGoBackToIt() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    tap(activity, "用户协议");
    assertEquals(Screen.USER_AGREEMENT, activity.currentScreen);
    assertTrue(shown(activity).contains("更新于 2026年9月26日"));
    activity.onBackPressed();
    assertEquals(Screen.CONSENT, activity.currentScreen);

    tap(activity, "隐私政策");
    assertEquals(Screen.PRIVACY_POLICY, activity.currentScreen);
    activity.onBackPressed();
    assertEquals(Screen.CONSENT, activity.currentScreen);
  }

  /**
   * The draft survives recreation, but the screen set beforehand is replaced by consent because no
   * agreement was stored.
   */
  @Test
  public void recreationKeepsTheDraftButNoScreenBeforeConsent() {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    controller.get().messageDraft = "明天的会议几点开始？";
    controller.get().currentScreen = Screen.SETTINGS;
    controller.recreate();
    MainActivity recreated = controller.get();
    assertEquals("明天的会议几点开始？", recreated.messageDraft);
    assertEquals(Screen.CONSENT, recreated.currentScreen);
    assertTrue(shown(recreated).contains("同意并继续"));
  }

  @Test
  public void withConsentTheSavedScreenIsRestored() {
    // With agreement stored, a bundle holding the screen name and the draft under these keys is
    // restored as given. Only create runs here.
    consent();
    Bundle saved = new Bundle();
    saved.putString("screen", "SETTINGS");
    saved.putString("message_draft", "草稿");
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).create(saved).get();
    assertEquals(Screen.SETTINGS, activity.currentScreen);
    assertEquals("草稿", activity.messageDraft);
  }
}
