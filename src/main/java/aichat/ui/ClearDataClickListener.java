/*
 * Handles a confirmation dialog's button press by running one of three actions fixed when the
 * listener was built: closing the task, clearing conversation history, or resetting the app to a
 * first-run state. The reset path cancels any running chat client and clears the preference files
 * for the session, account settings, device identity, cloud control, history and privacy. It also
 * deletes the matching Android Keystore entries. It then blanks the activity's in-memory chat and
 * account fields and shows the consent screen. The button index passed to onClick is ignored, so
 * only the stored action decides what happens.
 */
package aichat.ui;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import app.auth.Formatter;
import app.auth.SecureStore;
import app.net.Cancellable;
import app.settings.sync.AccountSettings;
import kotlin.jvm.internal.Intrinsics;
import com.cyvevel.oww.aichat.MainActivity;

import java.security.KeyStore;
import java.util.Iterator;

/**
 * Dialog button listener whose action is fixed by action. 0 and 1 close the task, 2 clears chat
 * history, and any other value wipes all local account data and returns to consent.
 */
public final class ClearDataClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    /**
     * Set once in the constructor and read by onClick to pick the branch.
     */
    public final int action;

    public ClearDataClickListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        int action = this.action;
        MainActivity mainActivity = this.activity;
        switch (action) {
            case 0:
                mainActivity.finishAndRemoveTask();
                return;
            case 1:
                mainActivity.finishAndRemoveTask();
                return;
            case 2:
                // historyStore is a late-initialised property, so reading it before it is set
                // throws here and nothing is cleared.
                SecureStore secureStore = mainActivity.historyStore;
                if (secureStore == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("historyStore");
                    throw null;
                }
                // Clears the persisted history first, then the in-memory list, the current
                // conversation id and the displayed messages, so the SETTINGS screen shows no
                // trace of the old history.
                secureStore.clear();
                mainActivity.historyList.clear();
                mainActivity.currentConversationId = "";
                mainActivity.chatMessages.clear();
                mainActivity.showScreen(Screen.SETTINGS);
                return;
            default:
                // Stops any running chat request before the wipe; a null client means nothing is
                // running and the step is skipped.
                Cancellable cancellable = mainActivity.chatClient;
                if (cancellable != null) {
                    cancellable.cancel();
                }
                // commit() writes synchronously, so the session file is empty before the keystore
                // entry is removed.
                mainActivity.getSharedPreferences("oww_secure_auth_session", 0).edit().clear().commit();
                // Keystore failures are swallowed so the rest of the reset still runs even if the
                // key cannot be loaded or deleted.
                try {
                    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                    keyStore.load(null);
                    if (keyStore.containsAlias("cyvevel_oww_auth_tokens_v1")) {
                        keyStore.deleteEntry("cyvevel_oww_auth_tokens_v1");
                    }
                } catch (Throwable unused) {
                }
                // A fresh AccountSettings is built only to reach its preference file and its field
                // keys. Each known field key is removed in one editor, which is committed after
                // the instance has been shut down.
                AccountSettings accountSettings = new AccountSettings(mainActivity, new Formatter(12), new Formatter(13), new Formatter(14));
                SharedPreferences sharedPreferences = accountSettings.prefs;
                SharedPreferences.Editor editor = sharedPreferences.edit();
                Iterator<String> keys = accountSettings.fields.keys();
                while (keys.hasNext()) {
                    editor.remove(keys.next());
                }
                // Marking it inactive, removing the pending sync runnable and unregistering the
                // listener keeps this instance from reacting to the keys being removed.
                accountSettings.active = false;
                accountSettings.handler.removeCallbacks(accountSettings.syncRunnable);
                accountSettings.closed = true;
                sharedPreferences.unregisterOnSharedPreferenceChangeListener(accountSettings.listener);
                editor.commit();
                accountSettings.syncPrefs.edit().clear().commit();
                mainActivity.getSharedPreferences("oww_device_identity", 0).edit().clear().commit();
                mainActivity.getSharedPreferences("oww_cloud_control", 0).edit().clear().commit();
                mainActivity.getApplicationContext().getSharedPreferences("aichat_encrypted_history", 0).edit().clear().commit();
                try {
                    KeyStore keyStore2 = KeyStore.getInstance("AndroidKeyStore");
                    keyStore2.load(null);
                    if (keyStore2.containsAlias("cyvevel_aichat_history_v1")) {
                        keyStore2.deleteEntry("cyvevel_aichat_history_v1");
                    }
                } catch (Throwable unused2) {
                }
                SharedPreferences privacyPrefs = mainActivity.getSharedPreferences("watch_app_privacy_prefs", 0);
                Intrinsics.checkNotNullExpressionValue(privacyPrefs, "getSharedPreferences(...)");
                // Unlike the other files, this one is cleared with apply(), which writes
                // asynchronously.
                privacyPrefs.edit().clear().apply();
                // In-memory state is reset last, including the catalog, account id and
                // policyPassed, so the policy check has to pass again after consent.
                mainActivity.historyList.clear();
                mainActivity.currentConversationId = "";
                mainActivity.chatMessages.clear();
                mainActivity.catalog = null;
                mainActivity.accountId = 0L;
                mainActivity.policyPassed = false;
                mainActivity.showScreen(Screen.CONSENT);
                return;
        }
    }
}
