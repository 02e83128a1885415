/*
 * Checks SecureStore's encrypted storage of the auth session and of chat history. A session saved
 * by one instance loads back equal through a new instance. A blob that fails to decrypt clears the
 * saved session. History saved for one user id stays invisible to another. The second test
 * decrypts the stored history itself with the history key to see exactly what was written.
 */
package app.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import org.robolectric.RuntimeEnvironment;
import app.aichat.ChatConversation;
import app.aichat.ChatMessage;
import com.cyvevel.oww.aichat.MainActivity;
import java.util.ArrayList;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import org.json.JSONObject;
import keystore.AndroidKeyStoreProvider;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecureStoreTest {
  Context context;

  @Before
  public void setUp() {
    // The key store provider is registered before any SecureStore is built.
    AndroidKeyStoreProvider.register();
    context = RuntimeEnvironment.getApplication();
  }

  @Test
  public void savedSessionLoadsBackAndAWrongBlobClearsIt() throws Exception {
    UserProfile user = new UserProfile(7L, "alice", "Alice", null, "a***@example.com", true);
    AuthSession session = new AuthSession("access-1", "refresh-1", "s-1", 100L, 200L, user);
    new SecureStore(context).saveSession(session);

    // A new instance is used, so nothing held in memory can supply the answer.
    assertEquals(session, new SecureStore(context).loadSession());

    SharedPreferences prefs = context.getSharedPreferences("oww_secure_auth_session", 0);
    // 48 zero bytes replace the ciphertext. The load fails, loadSession returns null, and the
    // stored iv is removed as well.
    prefs.edit().putString("encrypted_session_blob", Base64.encodeToString(new byte[48], 2)).commit();
    assertNull(new SecureStore(context).loadSession());
    assertNull(prefs.getString("encrypted_session_iv", null));
  }

  @Test
  public void historyOfOneUserDoesNotLoadForAnother() throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
    ChatMessage message = new ChatMessage("m1", "user", "hello", new ArrayList(), 1000L);
    ArrayList conversations = new ArrayList(Arrays.asList(new ChatConversation("c1", "hello", 1000L, Arrays.asList(message))));
    new SecureStore(activity).saveHistory(7L, conversations);

    assertEquals(1, new SecureStore(activity).loadHistory(7L).size());
    assertTrue(new SecureStore(activity).loadHistory(8L).isEmpty());
    // The stored list holds the one conversation's JSON and nothing besides.
    SharedPreferences prefs = activity.getSharedPreferences("aichat_encrypted_history", 0);
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // Mode 2 is Cipher.DECRYPT_MODE with a 128-bit GCM tag. The iv and the blob are read back from
    // the "iv" and "blob" entries in NO_WRAP Base64.
    cipher.init(2, SecureStore.historyKey(), new GCMParameterSpec(128, Base64.decode(prefs.getString("iv", null), 2)));
    byte[] saved = cipher.doFinal(Base64.decode(prefs.getString("blob", null), 2));
    assertEquals(1, new JSONObject(new String(saved, "UTF-8")).getJSONArray("conversations").length());
  }
}
