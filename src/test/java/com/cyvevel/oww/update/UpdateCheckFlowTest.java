/*
 * Runs the update check end to end. MainActivity's automatic check runs at start and the manual
 * one from the ABOUT screen, both against releases that StandInServer publishes or withdraws.
 * Activities that the app starts are read from the Robolectric application shadow. The first
 * AppUpdateActivity intent is kept in the started field until a test clears it, so each expected
 * launch is checked freshly. A separate test drives UpdateChecker alone to show that its automatic
 * checks are rate-limited by the shadowed system clock.
 */
package com.cyvevel.oww.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Ui.consent;
import static testing.Ui.signUp;
import static testing.Ui.tap;
import static testing.Ui.waitForRealTime;

import aichat.ui.Screen;
import android.app.Activity;
import android.content.Intent;
import app.update.UpdateChecker;
import com.cyvevel.oww.aichat.MainActivity;
import java.time.Duration;
import keystore.AndroidKeyStoreProvider;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import server.StandInServer;

/** J11 from MainActivity: the automatic and the manual ("检查更新") check against app-update.php. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckFlowTest {
  /**
   * This holds the first AppUpdateActivity intent seen, or null. Tests set it to null before they
   * expect a new launch.
   */
  Intent started;

  @Before
  public void setUp() throws Exception {
    StandInServer.start();
    AndroidKeyStoreProvider.register();
    // Consent is recorded before any MainActivity is built, so started() can wait for policyPassed
    // instead of stopping at the consent screen.
    consent();
  }

  @After
  public void tearDown() throws Exception {
    // Withdrawing the release keeps a release placed by one test from reaching the next.
    StandInServer.withdrawRelease();
  }

  static MainActivity started() throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Policy and splash work runs on background threads, so this waits in real time, not looper
    // time.
    waitForRealTime(() -> activity.policyPassed && !activity.splashShowing);
    return activity;
  }

  /** Keeps the first AppUpdateActivity intent started since started was last cleared. */
  boolean updateScreenStarted() {
    // This drains started intents until an AppUpdateActivity appears and drops any others. Once
    // one is found, no further intents are consumed.
    for (Intent next; started == null && (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
      if (AppUpdateActivity.class.getName().equals(next.getComponent().getClassName())) started = next;
    }
    return started != null;
  }

  @Test
  public void signedInChecksOpenTheUpdateScreenOrSayLatestAndDeferOrExit() throws Exception {
    signUp("u");
    MainActivity activity = started();
    // The first automatic check has finished (checking is false and a time is recorded) while no
    // release is published, so nothing is launched.
    waitForRealTime(() -> !activity.updateChecker().checking && activity.updateChecker().lastCheckTime != 0L);
    assertFalse(updateScreenStarted());
    tap(activity, "工具");
    tap(activity, "设置与关于");
    tap(activity, "关于与版本");
    assertEquals(Screen.ABOUT, activity.currentScreen);
    tap(activity, "检查更新");
    // With no newer release, the manual check only shows a toast.
    waitForRealTime(() -> "当前已是官网最新版本".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));

    // A newer optional release (the installed version is the manifest's 1.0.24): the automatic check at the next start opens it.
    StandInServer.placeRelease("com.cyvevel.oww.star", "1.0.30", "修复了更新检查", "optional", "", new byte[] {1, 2, 3});
    // The returned activity is not kept. Only its automatic check, which finds 1.0.30, matters
    // here.
    started();
    waitForRealTime(this::updateScreenStarted);
    assertTrue(started.getStringExtra("metadata"), started.getStringExtra("metadata").contains("\"1.0.30\""));
    AppUpdateActivity update = Robolectric.buildActivity(AppUpdateActivity.class, started).setup().get();
    assertFalse(update.mandatory);
    tap(update, "稍后");
    assertTrue(update.isFinishing());
    // Deferred: the automatic check stays quiet, the manual one on ABOUT still opens it.
    started = null;
    // The deferral is checked on a fresh MainActivity.
    MainActivity next = started();
    waitForRealTime(() -> !next.updateChecker().checking && next.updateChecker().lastCheckTime != 0L);
    assertFalse(updateScreenStarted());
    // The first activity is still on ABOUT, so its "检查更新" button is tapped.
    tap(activity, "检查更新");
    waitForRealTime(this::updateScreenStarted);

    // Below force_update_below the update is mandatory: no deferral hides it, and Back leaves.
    StandInServer.placeRelease("com.cyvevel.oww.star", "1.0.31", "必须更新", "optional", "1.0.25", new byte[] {4, 5, 6});
    started = null;
    started();
    waitForRealTime(this::updateScreenStarted);
    update = Robolectric.buildActivity(AppUpdateActivity.class, started).setup().get();
    assertTrue(update.mandatory);
    update.onBackPressed();
    assertTrue(update.isFinishing());
  }

  @Test
  public void automaticChecksStartAtMostEveryThirtyMinutes() {
    // A bare Activity is enough to host the checker.
    UpdateChecker checker = new UpdateChecker(Robolectric.buildActivity(Activity.class).setup().get());
    // A check starts only when the checker is both resumed and visible. This first one records
    // lastCheckTime.
    checker.resumed = true;
    checker.setVisible(true);
    long first = checker.lastCheckTime;
    assertTrue(checker.checking);
    // checking is cleared by hand because no result arrives here. Only the interval then gates the
    // next start.
    checker.checking = false;
    // 29 minutes is under the 30-minute spacing, so no check starts. Two more make 31 minutes, and
    // one does.
    ShadowSystemClock.advanceBy(Duration.ofMinutes(29));
    checker.setVisible(true);
    assertEquals(first, checker.lastCheckTime);
    ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
    checker.setVisible(true);
    assertTrue(checker.lastCheckTime > first);
  }
}
