package app.settings.sync;

import static testing.Ui.consent;
import static testing.Ui.signUp;
import static testing.Ui.waitFor;

import aichat.ui.Screen;
import android.content.Context;
import com.cyvevel.oww.aichat.MainActivity;
import keystore.AndroidKeyStoreProvider;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import server.StandInServer;
import testing.Ui;

/** J12: a text size chosen in SETTINGS is pushed for the signed-in account and a second install of it gets it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsSyncFlowTest {
  MainActivity activity;

  @Test
  public void localTextSizeIsPushedAndAppliedOnASecondInstall() throws Exception {
    AndroidKeyStoreProvider.register();
    StandInServer.start();
    Context app = RuntimeEnvironment.getApplication();
    consent();
    signUp("s");
    // start waits for the HOME screen and a loaded catalog, so the taps find a built screen.
    ActivityController<MainActivity> controller = start();

    tap("工具");
    tap("设置与关于");
    tap("大");
    // Choosing "大" must reach the synced copy as 15.
    waitFor(() -> new JSONObject(app.getSharedPreferences("oww_account_settings_sync", 0).getString("values", "{}"))
        .optDouble("chat_text_size") == 15.0);

    controller.pause().stop().destroy();
    // Only the UI and sync preferences are cleared, not the stored session, so the restart is
    // signed in with no local settings.
    app.getSharedPreferences("aichat_ui", 0).edit().clear().commit();
    app.getSharedPreferences("oww_account_settings_sync", 0).edit().clear().commit();
    start();
    waitFor(() -> activity.currentTextSize() == 15.0f);
  }

  ActivityController<MainActivity> start() throws Exception {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    waitFor(() -> activity.currentScreen == Screen.HOME && activity.catalog != null);
    return controller;
  }

  /**
   * Taps go to the current activity, which start replaces on each launch.
   */
  void tap(String text) {
    Ui.tap(activity, text);
  }
}
