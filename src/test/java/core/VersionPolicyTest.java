/*
 * Checks the version and policy helpers in ChatUtils. These cover how version strings become
 * numbers, how a minimum version blocks a policy, and how AuthApiException codes map to blocked
 * policies. The last test runs the data wipe through MainActivity with the service from
 * StandInServer. It checks that sessions, keystore aliases, synced settings and consent are all
 * gone, and that consenting again reaches HOME.
 */
package core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static testing.Ui.consent;
import static testing.Ui.signUp;
import static testing.Ui.waitForRealTime;

import aichat.ui.ClearDataClickListener;
import aichat.ui.Screen;
import android.content.Context;
import android.view.View;
import app.auth.AuthApiException;
import app.auth.CloudPolicy;
import app.auth.SecureStore;
import com.cyvevel.oww.aichat.MainActivity;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import keystore.AndroidKeyStoreProvider;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class VersionPolicyTest {

  /**
   * Only the minimum version varies. The other arguments describe an allowed, active policy at
   * 1.0.24.
   */
  static CloudPolicy allowedWithMinimum(String minimum) {
    return new CloudPolicy(true, "", "active", "1.0.24", minimum, "1.0.24", false, false, "optional", "", "", "");
  }

  @Test
  public void suffixedVersionsParseToTheirReleaseNumbers() {
    // Text after "-" or "+" is dropped and whitespace is trimmed. Parts that are not numbers, such
    // as "x" or "-3", become 0, and the result is padded to four parts.
    assertEquals(Arrays.asList(1, 0, 25, 0), ChatUtils.parseVersionParts("1.0.25-beta"));
    assertEquals(Arrays.asList(1, 0, 25, 0), ChatUtils.parseVersionParts(" 1.0.25+build.7 "));
    assertEquals(Arrays.asList(1, 0, 0, 0), ChatUtils.parseVersionParts("1.x.-3"));
  }

  @Test
  public void aVersionBelowTheMinimumIsBlockedForUpdate() {
    // "1.0.25-beta" counts as 1.0.25, which is above 1.0.24, so the policy is replaced by a
    // blocked one.
    CloudPolicy blocked = ChatUtils.enforceMinimumVersion(allowedWithMinimum("1.0.25-beta"));
    assertFalse(blocked.allowed);
    assertTrue(blocked.updateRequired);
    assertEquals("update_required", blocked.reason);
    assertEquals("当前版本低于最低可用版本，请更新后继续使用。", blocked.message);

    CloudPolicy current = allowedWithMinimum("1.0.24");
    // A policy that passes comes back as the very same object. A blank minimum counts as having no
    // minimum.
    assertSame(current, ChatUtils.enforceMinimumVersion(current));
    CloudPolicy none = allowedWithMinimum(" ");
    assertSame(none, ChatUtils.enforceMinimumVersion(none));
  }

  @Test
  public void policyErrorsBecomeBlockedPolicies() throws Exception {
    JSONObject disabled = new JSONObject().put("policy", new JSONObject().put("allowed", false).put("reason", "app_disabled")
        .put("minimum_version", "1.0.0").put("message", "已停用"));
    // The message comes from the policy object inside the error's JSON.
    CloudPolicy policy = ChatUtils.toPolicyViolation(new AuthApiException("app_disabled", "已停用", false, disabled, null, 32));
    assertFalse(policy.allowed);
    assertFalse(policy.updateRequired);
    assertEquals("已停用", policy.message);

    JSONObject update = new JSONObject().put("policy", new JSONObject().put("allowed", true).put("minimum_version", "2.0")
        .put("update_url", "https://updates.example/owwapp/app-download.php?id=1"));
    // app_update_required marks an update as required and takes update_url from the policy JSON,
    // even though that JSON says allowed.
    CloudPolicy required = ChatUtils.toPolicyViolation(new AuthApiException("app_update_required", "", false, update, null, 32));
    assertTrue(required.updateRequired);
    assertEquals("https://updates.example/owwapp/app-download.php?id=1", required.updateUrl);

    // Without any JSON, a signature error still blocks, and the error code becomes the reason.
    CloudPolicy signature = ChatUtils.toPolicyViolation(new AuthApiException("app_signature_invalid", "", false, null, null, 48));
    assertEquals("app_signature_invalid", signature.reason);
    assertFalse(signature.allowed);

    // Maintenance and network errors are not policy violations, so the result is null and the
    // caller must handle them itself.
    assertNull(ChatUtils.toPolicyViolation(new AuthApiException("app_maintenance", "", false, null, null, 48)));
    assertNull(ChatUtils.toPolicyViolation(new AuthApiException("network_unavailable", "", true, null, null, 48)));
  }

  @Test
  public void revokingConsentWipeLeavesNoSession() throws Exception {
    StandInServer.start();
    AndroidKeyStoreProvider.register();
    Context app = RuntimeEnvironment.getApplication();
    consent();
    signUp("w");
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    waitForRealTime(() -> activity.policyPassed);
    // The start's session check (which saves the refreshed profile) ends before the wipe.
    activity.sessionHolder.executor.submit(() -> { }).get();
    // Idling then runs whatever that check posted back to the main thread.
    ShadowLooper.idleMainLooper();

    // The listener is invoked directly, as a dialog's confirm would be: with no dialog, and -1,
    // which is DialogInterface.BUTTON_POSITIVE.
    new ClearDataClickListener(activity, 3).onClick(null, -1);
    // The wipe finishes on background threads, so two seconds of real time pass while the main
    // looper is idled every 50 ms.
    for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; ) {
      Thread.sleep(50);
      ShadowLooper.idleMainLooper();
    }
    assertEquals(Screen.CONSENT, activity.currentScreen);
    assertNull(activity.sessionHolder.store.loadSession());
    assertNull(new SecureStore(app).loadSession());
    // The keystore check goes beyond the store: the token and history key aliases must be removed
    // as well.
    KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
    keys.load(null);
    assertFalse(keys.containsAlias("cyvevel_oww_auth_tokens_v1"));
    assertFalse(keys.containsAlias("cyvevel_aichat_history_v1"));
    assertTrue(app.getSharedPreferences("oww_account_settings_sync", 0).getAll().isEmpty());
    assertFalse(ChatUtils.hasAcceptedPrivacy(activity));

    // Consenting again runs the policy check anew and leaves the splash for HOME.
    for (String text : new String[]{"我已分别阅读并同意《用户协议》和《隐私政策》", "同意并继续"}) {
      ArrayList<View> found = new ArrayList<>();
      activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
      found.get(0).performClick();
    }
    ArrayList<View> splash = new ArrayList<>();
    // Three seconds give the repeated policy check time to run before the splash text is looked
    // for.
    for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; ) {
      Thread.sleep(50);
      ShadowLooper.idleMainLooper();
    }
    activity.getWindow().getDecorView().findViewsWithText(splash, "正在校验发布签名与云控策略", View.FIND_VIEWS_WITH_TEXT);
    assertTrue(splash.isEmpty());
    assertEquals(Screen.HOME, activity.currentScreen);
  }
}
