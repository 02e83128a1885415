package app.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.util.Base64;

import com.cyvevel.oww.aichat.MainActivity;

import java.io.IOException;
import java.nio.charset.Charset;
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
import app.aichat.ModelOrderComparator;
import java.util.ListIterator;
import kotlin.jvm.internal.Intrinsics;
import core.ChatUtils;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.collections.CollectionsKt;
import kotlin.text.Charsets;

/**
 * Encrypted preference store. The Context constructor gives kind 0, which holds the auth session,
 * and the MainActivity one gives kind 1, which holds chat history. Each kind has its own
 * preferences file and keystore alias. All reads and writes share this object's monitor.
 */
public final class SecureStore {
	public final SharedPreferences prefs;
	public final int kind;

	/**
	 * Returns the AES key under the auth alias and creates it on first use. Purpose 3 is encrypt
	 * plus decrypt. Randomized encryption means the keystore picks each IV, so callers read it
	 * back with getIV after encrypting.
	 */
	public static SecretKey authKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
		KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
		keyStore.load(null);
		Key key = keyStore.getKey("cyvevel_oww_auth_tokens_v1", null);
		SecretKey secretKey = key instanceof SecretKey ? (SecretKey) key : null;
		if (secretKey != null) {
			return secretKey;
		}
		KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
		keyGenerator.init(new KeyGenParameterSpec.Builder("cyvevel_oww_auth_tokens_v1", 3).setBlockModes("GCM").setEncryptionPaddings("NoPadding").setRandomizedEncryptionRequired(true).build());
		SecretKey secretKeyGenerateKey = keyGenerator.generateKey();
		Intrinsics.checkNotNullExpressionValue(secretKeyGenerateKey, "generateKey(...)");
		return secretKeyGenerateKey;
	}

	/**
	 * Wipes this kind's preferences, then deletes its key so the next save generates a fresh one.
	 * A keystore error is swallowed after the preferences are already gone.
	 */
	public final void clear() {
		switch (this.kind) {
			case 0:
				synchronized (this) {
					// commit writes synchronously, so the data is gone before the key is deleted.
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
						KeyStore keyStore2 = KeyStore.getInstance("AndroidKeyStore");
						keyStore2.load(null);
						if (keyStore2.containsAlias("cyvevel_aichat_history_v1")) {
							keyStore2.deleteEntry("cyvevel_aichat_history_v1");
						}
					} catch (Throwable th2) {
					}
				}
				return;
		}
	}

	/**
	 * Returns null when either stored part is missing. A decrypt or parse failure (wrong key, bad
	 * tag, missing required field) clears the store and also returns null.
	 */
	public final synchronized AuthSession loadSession() {
		UserProfile userProfileParseUserProfile;
		String string = this.prefs.getString("encrypted_session_iv", null);
		if (string == null) {
			return null;
		}
		String string2 = this.prefs.getString("encrypted_session_blob", null);
		if (string2 == null) {
			return null;
		}
		try {
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			SecretKey seessionKey = authKey();
			// Flag 2 is NO_WRAP, matching saveSession's encoding. The stored IV feeds a GCM spec
			// with a 128-bit tag.
			byte[] bArrDecode = Base64.decode(string, 2);
			cipher.init(2, seessionKey, new GCMParameterSpec(128, bArrDecode));
			byte[] bArrDoFinal = cipher.doFinal(Base64.decode(string2, 2));
			Intrinsics.checkNotNull(bArrDoFinal);
			JSONObject jSONObject = new JSONObject(new String(bArrDoFinal, Charsets.UTF_8));
			String string3 = jSONObject.getString("access_token");
			Intrinsics.checkNotNullExpressionValue(string3, "getString(...)");
			String string4 = jSONObject.getString("refresh_token");
			Intrinsics.checkNotNullExpressionValue(string4, "getString(...)");
			// session_id is optional, and absent expiry times read as 0. access_token,
			// refresh_token and user are required.
			String strOptString = jSONObject.optString("session_id");
			Intrinsics.checkNotNullExpressionValue(strOptString, "optString(...)");
			long jOptLong = jSONObject.optLong("access_expires_at");
			long jOptLong2 = jSONObject.optLong("refresh_expires_at");
			JSONObject jSONObject2 = jSONObject.getJSONObject("user");
			Intrinsics.checkNotNullExpressionValue(jSONObject2, "getJSONObject(...)");
			userProfileParseUserProfile = ChatUtils.parseUserProfile(jSONObject2);
			return new AuthSession(string3, string4, strOptString, jOptLong, jOptLong2, userProfileParseUserProfile);
		} catch (Exception e) {
			clear();
			return null;
		}
	}

	/**
	 * Returns at most 20 conversations for this user. Data saved for another user id yields an
	 * empty list without being cleared, while undecryptable data is cleared.
	 */
	public final synchronized List loadHistory(long userId) {
		List list;
		String string = this.prefs.getString("iv", null);
		if (string == null) {
			return EmptyList.INSTANCE;
		}
		String string2 = this.prefs.getString("blob", null);
		if (string2 == null) {
			return EmptyList.INSTANCE;
		}
		try {
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			SecretKey keyHistoryKey = historyKey();
			byte[] bArrDecode = Base64.decode(string, 2);
			cipher.init(2, keyHistoryKey, new GCMParameterSpec(128, bArrDecode));
			byte[] bArrDoFinal = cipher.doFinal(Base64.decode(string2, 2));
			Intrinsics.checkNotNull(bArrDoFinal);
			JSONObject jSONObject = new JSONObject(new String(bArrDoFinal, Charsets.UTF_8));
			if (jSONObject.optLong("user_id") != userId) {
				return EmptyList.INSTANCE;
			}
			// Current format. Entries that are not objects or fail to parse are skipped before
			// sorting and capping.
			JSONArray jSONArrayOptJSONArray = jSONObject.optJSONArray("conversations");
			if (jSONArrayOptJSONArray != null) {
				List messageList = ChatUtils.newListBuilder();
				int length = jSONArrayOptJSONArray.length();
				for (int i = 0; i < length; i++) {
					JSONObject jSONObjectOptJSONObject = jSONArrayOptJSONArray.optJSONObject(i);
					if (jSONObjectOptJSONObject != null) {
						ChatConversation chatConversationParseConversation = ChatUtils.parseConversation(jSONObjectOptJSONObject);
						if (chatConversationParseConversation != null) {
							messageList.add(chatConversationParseConversation);
						}
					}
				}
				return CollectionsKt.take(CollectionsKt.sortedWith(ChatUtils.sealList(messageList), new ModelOrderComparator(2)), 20);
			}
			// Older flat message list. It is wrapped into one conversation with id "legacy-" plus
			// the user id (for 7, "legacy-7"), the latest createdAt as its time, and only the last
			// 40 messages.
			JSONArray jSONArrayOptJSONArray2 = jSONObject.optJSONArray("messages");
			if (jSONArrayOptJSONArray2 == null) {
				jSONArrayOptJSONArray2 = new JSONArray();
			}
			List messageList2 = ChatUtils.newListBuilder();
			int length2 = jSONArrayOptJSONArray2.length();
			for (int i2 = 0; i2 < length2; i2++) {
				JSONObject jSONObjectOptJSONObject2 = jSONArrayOptJSONArray2.optJSONObject(i2);
				if (jSONObjectOptJSONObject2 != null) {
					ChatMessage chatMessageParseChatMessage = ChatUtils.parseChatMessage(jSONObjectOptJSONObject2);
					if (chatMessageParseChatMessage != null) {
						messageList2.add(chatMessageParseChatMessage);
					}
				}
			}
			List mutableListSealMessages = ChatUtils.sealList(messageList2);
			if (mutableListSealMessages.isEmpty()) {
				list = EmptyList.INSTANCE;
			} else {
				String str = "legacy-" + userId;
				String strBuildTitleFromMessages = ChatUtils.buildTitleFromMessages(mutableListSealMessages);
				ListIterator it = (ListIterator) mutableListSealMessages.listIterator(0);
				// Cannot fire, since the list was checked non-empty above.
				if (!it.hasNext()) {
					throw new NoSuchElementException();
				}
				long j = ((ChatMessage) it.next()).createdAt;
				while (it.hasNext()) {
					long j2 = ((ChatMessage) it.next()).createdAt;
					if (j < j2) {
						j = j2;
					}
				}
				list = ChatUtils.singletonListOf(new ChatConversation(str, strBuildTitleFromMessages, j, CollectionsKt.takeLast(mutableListSealMessages, 40)));
			}
			return list;
		} catch (Exception e) {
			clear();
			return EmptyList.INSTANCE;
		}
	}

	/**
	 * Same as authKey, but under the history alias.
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
		keyGenerator.init(new KeyGenParameterSpec.Builder("cyvevel_aichat_history_v1", 3).setBlockModes("GCM").setEncryptionPaddings("NoPadding").setRandomizedEncryptionRequired(true).build());
		SecretKey secretKeyGenerateKey = keyGenerator.generateKey();
		Intrinsics.checkNotNullExpressionValue(secretKeyGenerateKey, "generateKey(...)");
		return secretKeyGenerateKey;
	}

	/**
	 * Throws on failure instead of clearing. IV and ciphertext go out in one commit, so a reader
	 * never pairs a new blob with an old IV.
	 */
	public final synchronized void saveSession(AuthSession authSession) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		// No IV is passed; the keystore generates one.
		cipher.init(1, authKey());
		String string = authSession.toJson().toString();
		Intrinsics.checkNotNullExpressionValue(string, "toString(...)");
		Charset charset = Charsets.UTF_8;
		byte[] bytes = string.getBytes(charset);
		Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
		String strEncodeToString = Base64.encodeToString(cipher.doFinal(bytes), 2);
		String strEncodeToString2 = Base64.encodeToString(cipher.getIV(), 2);
		SharedPreferences.Editor editorEdit = this.prefs.edit();
		editorEdit.putString("encrypted_session_iv", strEncodeToString2);
		editorEdit.putString("encrypted_session_blob", strEncodeToString);
		editorEdit.commit();
	}

	/**
	 * Keeps the first 20 conversations after sorting and the last 40 messages of each. Any failure
	 * is rethrown unchanged, unlike the load path, which clears.
	 */
	public final synchronized void saveHistory(long userId, ArrayList conversations) {
		try {
			Intrinsics.checkNotNullParameter(conversations, "conversations");
			JSONObject jSONObjectPut = new JSONObject().put("user_id", userId);
			Iterable iterableTake = CollectionsKt.take(CollectionsKt.sortedWith(conversations, new ModelOrderComparator(3)), 20);
			ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(iterableTake, 10));
			Iterator it = iterableTake.iterator();
			while (it.hasNext()) {
				ChatConversation chatConversation = (ChatConversation) it.next();
				List messages = CollectionsKt.takeLast(chatConversation.messages, 40);
				String id = chatConversation.id;
				String title = chatConversation.title;
				long updatedAt = chatConversation.updatedAt;
				Intrinsics.checkNotNullParameter(id, "id");
				Intrinsics.checkNotNullParameter(title, "title");
				arrayList.add(new ChatConversation(id, title, updatedAt, messages).toJson());
			}
			String string = jSONObjectPut.put("conversations", new JSONArray(arrayList)).toString();
			Intrinsics.checkNotNullExpressionValue(string, "toString(...)");
			byte[] bytes = string.getBytes(Charsets.UTF_8);
			Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			SecretKey keyHistoryKey = historyKey();
			cipher.init(1, keyHistoryKey);
			String strEncodeToString = Base64.encodeToString(cipher.doFinal(bytes), 2);
			String strEncodeToString2 = Base64.encodeToString(cipher.getIV(), 2);
			this.prefs.edit().putString("iv", strEncodeToString2).putString("blob", strEncodeToString).commit();
		} catch (Throwable th) {
			throw sneakyThrow(th);
		}
	}

	public SecureStore(Context context) {
		this.kind = 0;
		this.prefs = context.getSharedPreferences("oww_secure_auth_session", 0);
	}

	public SecureStore(MainActivity mainActivity) {
		this.kind = 1;
		this.prefs = mainActivity.getApplicationContext().getSharedPreferences("aichat_encrypted_history", 0);
	}

	// Rethrows checked exceptions without declaring them.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
