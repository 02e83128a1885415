/*
 * Checks AccountSettings, which keeps UI preferences in "aichat_ui" and a synced copy (owner,
 * revision, values) in syncPrefs. The sender lambda records every outgoing body and its
 * SyncRequest, and answer hands a reply back through ConfigSyncHandler, so a test decides exactly
 * when each reply lands. signedIn sets account 7 at revision 3 and marks the settings active
 * before any sync runs.
 */
package app.settings.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import aichat.ui.ConfigSyncHandler;
import android.content.Context;
import android.content.SharedPreferences;
import org.robolectric.RuntimeEnvironment;
import core.Result;
import java.util.ArrayList;
import java.util.Collections;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AccountSettingsTest {
  @Test
  public void applyRemoteWritesOnlySchemaKeysOfTheRightType() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    // applyRemote needs neither a sender nor the last callback, so both do nothing here.
    AccountSettings settings = new AccountSettings(context, () -> "7", (values, request) -> { }, () -> { });
    JSONObject remote = new JSONObject().put("selected_model", "model-b").put("chat_text_size", "large")
        .put("unknown_key", "x");

    // applyRemote returns the keys it wrote. A string model is taken. A string text size is
    // refused because that key holds a number, and unknown keys are ignored.
    assertEquals(Collections.singleton("selected_model"), settings.applyRemote(remote));
    SharedPreferences prefs = context.getSharedPreferences("aichat_ui", 0);
    assertEquals("model-b", prefs.getString("selected_model", null));
    assertFalse(prefs.contains("chat_text_size"));
    assertFalse(prefs.contains("unknown_key"));

    // A numeric text size is accepted and stored as a float.
    assertEquals(Collections.singleton("chat_text_size"), settings.applyRemote(new JSONObject().put("chat_text_size", 15)));
    assertEquals(15.0f, prefs.getFloat("chat_text_size", 0f), 0f);
  }

  final ArrayList<JSONObject> sent = new ArrayList<>();
  final ArrayList<SyncRequest> requests = new ArrayList<>();
  /**
   * An array, so the sender and owner lambdas see a user switched during a test.
   */
  final String[] user = {"7"};

  /** Settings of account "7" at revision 3 whose service copy holds model-a and the default text size. */
  AccountSettings signedIn() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    AccountSettings settings = new AccountSettings(context, () -> user[0], (body, request) -> {
      sent.add(body);
      requests.add(request);
    }, () -> { });
    settings.prefs.edit().putString("selected_model", "model-a").commit();
    settings.syncPrefs.edit().putString("owner", "7").putLong("revision", 3)
        .putString("values", new JSONObject().put("selected_model", "model-a").put("chat_text_size", 13.5).toString()).commit();
    settings.active = true;
    return settings;
  }

  static void answer(SyncRequest request, JSONObject values, long revision) throws Exception {
    new ConfigSyncHandler(4, request).invoke(new Result(new JSONObject().put("values", values).put("revision", revision)));
  }

  @Test
  public void syncSendsThePatchKeepsEditsMadeMeanwhileAndPullsAgainOnAStaleRevision() throws Exception {
    AccountSettings settings = signedIn();
    // The local size 15 differs from the stored 13.5, so the patch holds only that key, sent
    // against base revision 3.
    settings.prefs.edit().putFloat("chat_text_size", 15f).commit();
    settings.syncRunnable.run();
    assertEquals("sync", sent.get(0).getString("operation"));
    assertEquals(3, sent.get(0).getLong("base_revision"));
    assertEquals("{\"chat_text_size\":15}", sent.get(0).getJSONObject("patch").toString());

    // The model is changed here while the request is out; another device changed the text size.
    settings.prefs.edit().putString("selected_model", "model-c").commit();
    // At revision 4 the service's text size of 12 is applied. The model edited locally after the
    // request left stays "model-c", and the revision becomes 4.
    answer(requests.get(0), new JSONObject().put("selected_model", "model-b").put("chat_text_size", 12), 4);
    assertEquals("model-c", settings.prefs.getString("selected_model", null));
    assertEquals(12f, settings.prefs.getFloat("chat_text_size", 0f), 0f);
    assertEquals(4, settings.syncPrefs.getLong("revision", 0));

    settings.syncRunnable.run();
    // Revision 2 is older than the stored 4, so this reply changes nothing. Idling the looper then
    // lets one more request go out, three in all.
    answer(requests.get(1), new JSONObject().put("selected_model", "model-old"), 2);
    assertEquals("model-c", settings.prefs.getString("selected_model", null));
    ShadowLooper.idleMainLooper();
    assertEquals(3, sent.size());
  }

  @Test
  public void anotherAccountDropsTheOldReplyAndStartsFromDefaults() throws Exception {
    AccountSettings settings = signedIn();
    settings.prefs.edit().putFloat("chat_text_size", 15f).commit();
    settings.syncRunnable.run();
    // The user changes to 8 before account 7's reply arrives. The reply is dropped, and the local
    // 15 stays.
    user[0] = "8";
    answer(requests.get(0), new JSONObject().put("chat_text_size", 20), 4);
    assertEquals(15f, settings.prefs.getFloat("chat_text_size", 0f), 0f);

    ShadowLooper.idleMainLooper();
    // The next request is a pull that names 8 as the expected owner and carries no patch.
    assertEquals("pull", sent.get(1).getString("operation"));
    assertEquals("8", sent.get(1).getString("expected_owner"));
    assertFalse(sent.get(1).has("patch"));
    // Account 8's revision 1 is below account 7's but applies, on the defaults rather than 7's values.
    answer(requests.get(1), new JSONObject().put("selected_model", "model-8"), 1);
    // Keys missing from the reply take defaults, so the text size is 13.5. The owner becomes 8,
    // and the request is marked foreignOwner.
    assertEquals("model-8", settings.prefs.getString("selected_model", null));
    assertEquals(13.5f, settings.prefs.getFloat("chat_text_size", 0f), 0f);
    assertEquals("8", settings.syncPrefs.getString("owner", null));
    assertTrue(requests.get(1).foreignOwner);
  }
}
