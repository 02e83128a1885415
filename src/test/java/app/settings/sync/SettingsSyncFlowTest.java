package app.settings.sync;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import aichat.ui.Screen;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import app.auth.RegisterCall;
import com.cyvevel.oww.aichat.MainActivity;
import data.AuthRepository;
import java.util.concurrent.TimeUnit;
import keystore.AndroidKeyStoreProvider;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import server.StandInServer;

/** J12: a text size chosen in SETTINGS is pushed for the signed-in account and a second install of it gets it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsSyncFlowTest {
  MainActivity activity;

  @Test
  public void localTextSizeIsPushedAndAppliedOnASecondInstall() throws Exception {
    AndroidKeyStoreProvider.register();
    StandInServer.start();
    Context app = RuntimeEnvironment.getApplication();
    app.getSharedPreferences("watch_app_privacy_prefs", 0).edit()
        .putBoolean("key_privacy_agreed", true).putString("key_consent_version", "2026-09-26-aichat-v4").commit();
    String name = "s" + Long.toString(System.nanoTime(), 36);
    new RegisterCall(new AuthRepository(app), name, "secret1", "secret1", "", "").invoke();
    ActivityController<MainActivity> controller = start();

    tap("工具");
    tap("设置与关于");
    tap("大");
    waitFor(() -> new JSONObject(app.getSharedPreferences("oww_account_settings_sync", 0).getString("values", "{}"))
        .optDouble("chat_text_size") == 15.0);

    controller.pause().stop().destroy();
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

  void tap(String text) {
    View view = find(activity.getWindow().getDecorView(), text);
    assertNotNull(text, view);
    while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
    view.performClick();
    ShadowLooper.idleMainLooper();
  }

  static View find(View view, String text) {
    if (view instanceof TextView && text.contentEquals(((TextView) view).getText())
        || text.contentEquals(String.valueOf(view.getContentDescription()))) return view;
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      View found = find(((ViewGroup) view).getChildAt(i), text);
      if (found != null) return found;
    }
    return null;
  }

  interface Check { boolean holds() throws Exception; }

  void waitFor(Check condition) throws Exception {
    for (int i = 0; i < 300 && !condition.holds(); i++) {
      ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
      Thread.sleep(20);
    }
    assertTrue(condition.holds());
  }
}
