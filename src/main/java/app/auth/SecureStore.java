/*
 * Keeps auth sessions or chat history encrypted with AES-GCM in private shared preferences, each
 * under its own keystore key. The constructor sets kind: a Context gives the session store and a
 * MainActivity gives the history store. clear then wipes that store's preferences and deletes its
 * key. Save methods encrypt JSON and write the Base64 IV and ciphertext in one commit. Load
 * methods reverse this and, on a decrypt or parse error, call clear and return an empty result, so
 * a later save starts with a fresh key.
 */
package app.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.cyvevel.oww.aichat.MainActivity;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.aichat.ChatConversation;
import app.aichat.ChatMessage;
import app.aichat.DescendingComparator;
import java.util.ListIterator;
import kotlin.jvm.internal.Intrinsics;
import core.ChatUtils;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.collections.CollectionsKt;
import kotlin.text.Charsets;

public final class SecureStore {
	/**
	 * The session or history preferences file, chosen by the constructor. The IV and the
	 * ciphertext live under separate keys in it.
	 */
	public final SharedPreferences prefs;
	/**
	 * 0 for the session store and 1 for the history store. clear treats any value other than 0 as
	 * history.
	 */
	public final int kind;

	/**
	 * Returns the AES key under the auth alias and creates it on first use, for encrypt and
	 * decrypt. Randomized encryption means the keystore picks each IV, so callers read it
	 * back with getIV after encrypting.
	 */
	public static SecretKey authKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
		// The AndroidKeyStore must be loaded, here with null parameters, before getKey can look up
		// the alias.
		KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
		keyStore.load(null);
		Key key = keyStore.getKey("cyvevel_oww_auth_tokens_v1", null);
		// An entry that is missing or is not a secret key gives null, which falls through to
		// generating a new key under the same alias.
		SecretKey secretKey = key instanceof SecretKey ? (SecretKey) key : null;
		if (secretKey != null) {
			return secretKey;
		}
		KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
		// GCM with no padding matches the Cipher transformation used by the load and save methods.
		// The key needs both encrypt and decrypt purposes because it serves saves and loads.
		keyGenerator.init(new KeyGenParameterSpec.Builder("cyvevel_oww_auth_tokens_v1", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setBlockModes("GCM").setEncryptionPaddings("NoPadding").setRandomizedEncryptionRequired(true).build());
		SecretKey generatedKey = keyGenerator.generateKey();
		Intrinsics.checkNotNullExpressionValue(generatedKey, "generateKey(...)");
		return generatedKey;
	}

	public final void clear() {
		// Kind 0 wipes the session file and the auth key, and any other kind wipes the history
		// file and the history key. commit writes synchronously, and keystore failures are
		// swallowed, so cleared preferences remain the result.
		switch (this.kind) {
			case 0:
				synchronized (this) {
					this.prefs.edit().clear().commit();
					try {
						KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
						keyStore.load(null);
						if (keyStore.containsAlias("cyvevel_oww_auth_tokens_v1")) {
							keyStore.deleteEntry("cyvevel_oww_auth_tokens_v1");
						}
					} catch (Throwable th) {
					}
				}
				break;
			default:
				synchronized (this) {
					this.prefs.edit().clear().commit();
					try {
						KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
						keyStore.load(null);
						if (keyStore.containsAlias("cyvevel_aichat_history_v1")) {
							keyStore.deleteEntry("cyvevel_aichat_history_v1");
						}
					} catch (Throwable th2) {
					}
				}
				return;
		}
	}

	public final synchronized AuthSession loadSession() {
		UserProfile user;
		// A missing IV or ciphertext means no saved session, so this returns null without clearing
		// anything.
		String iv = this.prefs.getString("encrypted_session_iv", null);
		if (iv == null) {
			return null;
		}
		String blob = this.prefs.getString("encrypted_session_blob", null);
		if (blob == null) {
			return null;
		}
		try {
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			SecretKey key = authKey();
			// The encoding matches saveSession's. The stored IV feeds a GCM spec with a 128-bit tag.
			byte[] ivBytes = Base64.decode(iv, Base64.NO_WRAP);
			cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, ivBytes));
			byte[] plain = cipher.doFinal(Base64.decode(blob, Base64.NO_WRAP));
			Intrinsics.checkNotNull(plain);
			JSONObject json = new JSONObject(new String(plain, Charsets.UTF_8));
			// Both tokens and the user object are required and throw JSONException when absent.
			// The session id and the expiries fall back to the optString and optLong defaults, and
			// an absent expiry reads as 0.
			String accessToken = json.getString("access_token");
			Intrinsics.checkNotNullExpressionValue(accessToken, "getString(...)");
			String refreshToken = json.getString("refresh_token");
			Intrinsics.checkNotNullExpressionValue(refreshToken, "getString(...)");
			String sessionId = json.optString("session_id");
			Intrinsics.checkNotNullExpressionValue(sessionId, "optString(...)");
			long accessExpiresAt = json.optLong("access_expires_at");
			long refreshExpiresAt = json.optLong("refresh_expires_at");
			JSONObject userJson = json.getJSONObject("user");
			Intrinsics.checkNotNullExpressionValue(userJson, "getJSONObject(...)");
			user = ChatUtils.parseUserProfile(userJson);
			return new AuthSession(accessToken, refreshToken, sessionId, accessExpiresAt, refreshExpiresAt, user);
		} catch (Exception e) {
			// A failed GCM tag check, a lost key or bad JSON all land here. The store and its key
			// are wiped, so the next load returns null and the next save creates a new key.
			clear();
			return null;
		}
	}

	/**
	 * Returns at most 20 conversations for userId. The list is empty when nothing is stored, when
	 * the blob belongs to another user, or when decryption fails.
	 */
	public final synchronized List loadHistory(long userId) {
		List list;
		String iv = this.prefs.getString("iv", null);
		if (iv == null) {
			return EmptyList.INSTANCE;
		}
		String blob = this.prefs.getString("blob", null);
		if (blob == null) {
			return EmptyList.INSTANCE;
		}
		try {
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			SecretKey key = historyKey();
			byte[] ivBytes = Base64.decode(iv, Base64.NO_WRAP);
			cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, ivBytes));
			byte[] plain = cipher.doFinal(Base64.decode(blob, Base64.NO_WRAP));
			Intrinsics.checkNotNull(plain);
			JSONObject json = new JSONObject(new String(plain, Charsets.UTF_8));
			// A blob saved for another user is ignored but kept, unlike a failed decrypt, which
			// wipes the store.
			if (json.optLong("user_id") != userId) {
				return EmptyList.INSTANCE;
			}
			JSONArray conversationsJson = json.optJSONArray("conversations");
			if (conversationsJson != null) {
				List conversations = ChatUtils.newListBuilder();
				int conversationCount = conversationsJson.length();
				for (int i = 0; i < conversationCount; i++) {
					// Entries that are not objects, or that parseConversation rejects, are skipped
					// instead of failing the whole load.
					JSONObject conversationJson = conversationsJson.optJSONObject(i);
					if (conversationJson != null) {
						ChatConversation conversation = ChatUtils.parseConversation(conversationJson);
						if (conversation != null) {
							conversations.add(conversation);
						}
					}
				}
				// Applies the same cap of 20 that saveHistory writes.
				return CollectionsKt.take(CollectionsKt.sortedWith(ChatUtils.sealList(conversations), new DescendingComparator(2)), 20);
			}
			// With no conversations array, the blob is read as a flat message list, and an absent
			// messages array counts as empty.
			JSONArray messagesJson = json.optJSONArray("messages");
			if (messagesJson == null) {
				messagesJson = new JSONArray();
			}
			List messages = ChatUtils.newListBuilder();
			int messageCount = messagesJson.length();
			for (int i = 0; i < messageCount; i++) {
				JSONObject messageJson = messagesJson.optJSONObject(i);
				if (messageJson != null) {
					ChatMessage message = ChatUtils.parseChatMessage(messageJson);
					if (message != null) {
						messages.add(message);
					}
				}
			}
			List sealed = ChatUtils.sealList(messages);
			if (sealed.isEmpty()) {
				list = EmptyList.INSTANCE;
			} else {
				// The messages become one conversation. userId 7 gives the id legacy-7, and
				// messages created at 100, 300 and 200 give an update time of 300.
				String id = "legacy-" + userId;
				String title = ChatUtils.buildTitleFromMessages(sealed);
				ListIterator it = sealed.listIterator(0);
				if (!it.hasNext()) {
					throw new NoSuchElementException();
				}
				long latest = ((ChatMessage) it.next()).createdAt;
				while (it.hasNext()) {
					long createdAt = ((ChatMessage) it.next()).createdAt;
					if (latest < createdAt) {
						latest = createdAt;
					}
				}
				// Only the last 40 messages are kept, the same cap that saveHistory uses.
				list = ChatUtils.singletonListOf(new ChatConversation(id, title, latest, CollectionsKt.takeLast(sealed, 40)));
			}
			return list;
		} catch (Exception e) {
			// Decrypt or parse failures wipe this store's preferences and key, as loadSession does
			// for sessions.
			clear();
			return EmptyList.INSTANCE;
		}
	}

	/**
	 * Twin of authKey for the history alias: loads the key, or on first use creates an AES-GCM key
	 * with randomized encryption.
	 */
	public static SecretKey historyKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
		KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
		keyStore.load(null);
		Key key = keyStore.getKey("cyvevel_aichat_history_v1", null);
		SecretKey secretKey = key instanceof SecretKey ? (SecretKey) key : null;
		if (secretKey != null) {
			return secretKey;
		}
		KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
		keyGenerator.init(new KeyGenParameterSpec.Builder("cyvevel_aichat_history_v1", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setBlockModes("GCM").setEncryptionPaddings("NoPadding").setRandomizedEncryptionRequired(true).build());
		SecretKey generatedKey = keyGenerator.generateKey();
		Intrinsics.checkNotNullExpressionValue(generatedKey, "generateKey(...)");
		return generatedKey;
	}

	public final synchronized void saveSession(AuthSession session) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		// Errors here reach the caller and leave any earlier session in place, because nothing is
		// written before the commit.
		cipher.init(Cipher.ENCRYPT_MODE, authKey());
		String text = session.toJson().toString();
		Intrinsics.checkNotNullExpressionValue(text, "toString(...)");
		byte[] bytes = text.getBytes(Charsets.UTF_8);
		Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
		String blobText = Base64.encodeToString(cipher.doFinal(bytes), Base64.NO_WRAP);
		String ivText = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP);
		SharedPreferences.Editor editor = this.prefs.edit();
		// The IV and the ciphertext go through one editor and one commit, so loadSession never
		// pairs an IV from one save with a blob from another.
		editor.putString("encrypted_session_iv", ivText);
		editor.putString("encrypted_session_blob", blobText);
		editor.commit();
	}

	public final synchronized void saveHistory(long userId, ArrayList conversations) {
		try {
			Intrinsics.checkNotNullParameter(conversations, "conversations");
			JSONObject json = new JSONObject().put("user_id", userId);
			// Keeps the first 20 conversations after the descending sort, and each keeps only its
			// last 40 messages. For example, 25 conversations of 60 messages each are saved as 20
			// of 40.
			Iterable kept = CollectionsKt.take(CollectionsKt.sortedWith(conversations, new DescendingComparator(3)), 20);
			// The list is sized from kept, and the 10 is used only when kept is not a collection.
			ArrayList conversationsJson = new ArrayList(CollectionsKt.collectionSizeOrDefault(kept, 10));
			Iterator it = kept.iterator();
			while (it.hasNext()) {
				ChatConversation chatConversation = (ChatConversation) it.next();
				List messages = CollectionsKt.takeLast(chatConversation.messages, 40);
				String id = chatConversation.id;
				String title = chatConversation.title;
				long updatedAt = chatConversation.updatedAt;
				Intrinsics.checkNotNullParameter(id, "id");
				Intrinsics.checkNotNullParameter(title, "title");
				// Each conversation is rebuilt around the trimmed list, so this loop does not
				// modify the caller's conversations.
				conversationsJson.add(new ChatConversation(id, title, updatedAt, messages).toJson());
			}
			String text = json.put("conversations", new JSONArray(conversationsJson)).toString();
			Intrinsics.checkNotNullExpressionValue(text, "toString(...)");
			byte[] bytes = text.getBytes(Charsets.UTF_8);
			Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			SecretKey key = historyKey();
			cipher.init(Cipher.ENCRYPT_MODE, key);
			String blobText = Base64.encodeToString(cipher.doFinal(bytes), Base64.NO_WRAP);
			String ivText = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP);
			// Unlike in saveSession, every failure here, checked or not, leaves undeclared through
			// sneakyThrow, and nothing is written unless the commit is reached.
			this.prefs.edit().putString("iv", ivText).putString("blob", blobText).commit();
		} catch (Throwable th) {
			throw sneakyThrow(th);
		}
	}

	public SecureStore(Context context) {
		this.kind = 0;
		// Kind 0 stores sessions in a private preferences file and pairs with authKey.
		this.prefs = context.getSharedPreferences("oww_secure_auth_session", Context.MODE_PRIVATE);
	}

	public SecureStore(MainActivity mainActivity) {
		this.kind = 1;
		// Kind 1 opens the history file through the application context and pairs with historyKey.
		this.prefs = mainActivity.getApplicationContext().getSharedPreferences("aichat_encrypted_history", Context.MODE_PRIVATE);
	}

	// Rethrows checked exceptions without declaring them.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is unchecked and erased, so the original exception is thrown unchanged, and
		// callers write throw in front to satisfy the compiler.
		throw (T) thrown;
	}
}
