package app.settings.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;
import org.robolectric.RuntimeEnvironment;
import java.util.Collections;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountSettingsTest {
  @Test
  public void applyRemoteWritesOnlySchemaKeysOfTheRightType() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    AccountSettings settings = new AccountSettings(context, () -> "7", (values, request) -> { }, () -> { });
    JSONObject remote = new JSONObject().put("selected_model", "model-b").put("chat_text_size", "large")
        .put("unknown_key", "x");

    assertEquals(Collections.singleton("selected_model"), settings.applyRemote(remote));
    SharedPreferences prefs = context.getSharedPreferences("aichat_ui", 0);
    assertEquals("model-b", prefs.getString("selected_model", null));
    assertFalse(prefs.contains("chat_text_size"));
    assertFalse(prefs.contains("unknown_key"));

    assertEquals(Collections.singleton("chat_text_size"), settings.applyRemote(new JSONObject().put("chat_text_size", 15)));
    assertEquals(15.0f, prefs.getFloat("chat_text_size", 0f), 0f);
  }
}
