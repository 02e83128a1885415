package com.cyvevel.oww.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import aichat.ui.Screen;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import app.auth.RegisterCall;
import app.update.UpdateChecker;
import com.cyvevel.oww.aichat.MainActivity;
import data.AuthRepository;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;
import keystore.AndroidKeyStoreProvider;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import server.StandInServer;

/** J11 from MainActivity: the automatic and the manual ("检查更新") check against app-update.php. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckFlowTest {
  Intent started;

  @Before
  public void setUp() throws Exception {
    StandInServer.start();
    AndroidKeyStoreProvider.register();
    RuntimeEnvironment.getApplication().getSharedPreferences("watch_app_privacy_prefs", Context.MODE_PRIVATE).edit()
        .putBoolean("key_privacy_agreed", true).putString("key_consent_version", "2026-09-26-aichat-v4").commit();
  }

  @After
  public void tearDown() throws Exception {
    StandInServer.withdrawRelease();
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
    waitFor(() -> activity.sessionValid && !activity.splashShowing);
    return activity;
  }

  /** Taps the control that shows the text (or names it, for the bottom icons), as a finger does. */
  static void press(Activity activity, String text) {
    ArrayList<View> found = new ArrayList<>();
    activity.getWindow().getDecorView().findViewsWithText(found, text,
        View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
    found.removeIf(view -> view instanceof TextView && !text.contentEquals(((TextView) view).getText())
        && !text.equals(String.valueOf(view.getContentDescription())));
    assertTrue(text + " not shown", !found.isEmpty());
    View view = found.get(0);
    while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
    view.performClick();
    ShadowLooper.idleMainLooper();
  }

  /** Keeps the first AppUpdateActivity intent started since started was last cleared. */
  boolean updateScreenStarted() {
    for (Intent next; started == null && (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
      if (AppUpdateActivity.class.getName().equals(next.getComponent().getClassName())) started = next;
    }
    return started != null;
  }

  @Test
  public void signedInChecksOpenTheUpdateScreenOrSayLatestAndDeferOrExit() throws Exception {
    new RegisterCall(new AuthRepository(RuntimeEnvironment.getApplication()),
        "u" + Long.toString(System.nanoTime(), 36), "secret1", "secret1", "", "").invoke();
    MainActivity activity = started();
    waitFor(() -> !activity.pollScheduler().checking && activity.pollScheduler().lastCheckTime != 0L);
    assertFalse(updateScreenStarted());
    press(activity, "工具");
    press(activity, "设置与关于");
    press(activity, "关于与版本");
    assertEquals(Screen.ABOUT, activity.currentScreen);
    press(activity, "检查更新");
    waitFor(() -> "当前已是官网最新版本".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));

    // A newer optional release (the installed version is the manifest's 1.0.24): the automatic check at the next start opens it.
    StandInServer.placeRelease("com.cyvevel.oww.star", "1.0.30", "修复了更新检查", "optional", "", new byte[] {1, 2, 3});
    started();
    waitFor(this::updateScreenStarted);
    assertTrue(started.getStringExtra("metadata"), started.getStringExtra("metadata").contains("\"1.0.30\""));
    AppUpdateActivity update = Robolectric.buildActivity(AppUpdateActivity.class, started).setup().get();
    assertFalse(update.mandatory);
    press(update, "稍后");
    assertTrue(update.isFinishing());
    // Deferred: the automatic check stays quiet, the manual one on ABOUT still opens it.
    started = null;
    MainActivity next = started();
    waitFor(() -> !next.pollScheduler().checking && next.pollScheduler().lastCheckTime != 0L);
    assertFalse(updateScreenStarted());
    press(activity, "检查更新");
    waitFor(this::updateScreenStarted);

    // Below force_update_below the update is mandatory: no deferral hides it, and Back leaves.
    StandInServer.placeRelease("com.cyvevel.oww.star", "1.0.31", "必须更新", "optional", "1.0.25", new byte[] {4, 5, 6});
    started = null;
    started();
    waitFor(this::updateScreenStarted);
    update = Robolectric.buildActivity(AppUpdateActivity.class, started).setup().get();
    assertTrue(update.mandatory);
    update.onBackPressed();
    assertTrue(update.isFinishing());
  }

  @Test
  public void automaticChecksStartAtMostEveryThirtyMinutes() {
    UpdateChecker checker = new UpdateChecker(Robolectric.buildActivity(Activity.class).setup().get());
    checker.resumed = true;
    checker.setVisible(true);
    long first = checker.lastCheckTime;
    assertTrue(checker.checking);
    checker.checking = false;
    ShadowSystemClock.advanceBy(Duration.ofMinutes(29));
    checker.setVisible(true);
    assertEquals(first, checker.lastCheckTime);
    ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
    checker.setVisible(true);
    assertTrue(checker.lastCheckTime > first);
  }
}
