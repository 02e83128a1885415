package aichat.ui;

import android.app.Dialog;

import app.aichat.AiChatBootstrap;
import app.aichat.AiChatModel;
import app.auth.AuthSession;
import app.auth.CloudPolicy;
import app.auth.SecureStore;
import core.ChatUtils;
import core.Failure;
import core.Result;
import kotlin.Unit;
import data.AuthRepository;
import app.settings.sync.AccountSettings;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function1;
import com.cyvevel.oww.aichat.MainActivity;

import java.util.Iterator;
import java.util.List;

/**
 * Result callback with two behaviours chosen by kind. Kind 0 handles a cloud policy check and
 * expects an AuthRepository as payload. Any other kind handles a catalog fetch and expects, as
 * payload, the session id the fetch was started for. reportErrors decides whether a failure may
 * show a dialog.
 */
public final class MainResultCallback implements Function1 {
    public final int kind;
    public final MainActivity activity;
    public final Object payload;
    public final boolean reportErrors;

    public MainResultCallback(MainActivity activity, Object obj, boolean reportErrors, int i) {
        this.kind = i;
        this.activity = activity;
        this.payload = obj;
        this.reportErrors = reportErrors;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                AuthRepository authRepository = (AuthRepository) this.payload;
                Result result = (Result) obj;
                boolean z = this.reportErrors;
                MainActivity mainActivity = this.activity;
                // Cleared before branching, so it is reset on success and on failure alike.
                mainActivity.loginInFlight = false;
                Object obj2 = result.value;
                if (!(obj2 instanceof Failure)) {
                    CloudPolicy enforceMinimumVersion = ChatUtils.enforceMinimumVersion((CloudPolicy) obj2);
                    // A policy that needs an update or denies use blocks the app, and none of the
                    // session setup below runs.
                    if (enforceMinimumVersion.updateRequired || !enforceMinimumVersion.allowed) {
                        mainActivity.applyBlockedState(enforceMinimumVersion);
                    } else {
                        mainActivity.blockingStatus = null;
                        Dialog dialog = mainActivity.updateDialog;
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        mainActivity.updateDialog = null;
                        // The old value is read before it is set. The current screen is then
                        // redrawn only on the first successful check, when it goes from false to
                        // true.
                        boolean z2 = mainActivity.sessionValid;
                        mainActivity.sessionValid = true;
                        // Sync starts only while the activity is resumed and the watcher is not
                        // paused. A delay of 0 asks for it right away.
                        if (mainActivity.resumed) {
                            AccountSettings accountSettings = mainActivity.sessionWatcher;
                            if (accountSettings != null && !accountSettings.closed) {
                                accountSettings.active = true;
                                accountSettings.scheduleSync(0L);
                            }
                        }
                        mainActivity.pollScheduler().setVisible(((SecureStore) authRepository.store).loadSession() != null);
                        mainActivity.splashShowing = false;
                        if (!z2) {
                            mainActivity.showScreen(mainActivity.currentScreen);
                        }
                        mainActivity.refreshIfNeeded();
                    }
                }
                // exceptionOrNull gives null for a success, so this block runs only for failures.
                Throwable error = Result.exceptionOrNull(obj2);
                if (error != null) {
                    CloudPolicy policyViolation = ChatUtils.toPolicyViolation(error);
                    if (policyViolation != null) {
                        mainActivity.applyBlockedState(policyViolation);
                    } else if (!mainActivity.sessionValid) {
                        mainActivity.showSplash("云控校验失败，请检查网络后重试。", true);
                    } else if (z) {
                        mainActivity.showMessageDialog(MainActivity.errorMessage(error));
                    }
                }
                return Unit.INSTANCE;
            default:
                String str = (String) this.payload;
                boolean z3 = this.reportErrors;
                Result result2 = (Result) obj;
                MainActivity mainActivity2 = this.activity;
                mainActivity2.catalogFetching = false;
                String sessionId = null;
                AuthSession authSession;
                AuthRepository authRepository2 = mainActivity2.sessionHolder;
                if (authRepository2 != null && (authSession = ((SecureStore) authRepository2.store).loadSession()) != null) {
                    sessionId = authSession.sessionId;
                }
                // A result for a session other than the one stored now is dropped whole, success
                // or failure.
                if (Intrinsics.areEqual(sessionId, str)) {
                    Object obj3 = result2.value;
                    boolean z4 = obj3 instanceof Failure;
                    Screen screen = Screen.CHAT;
                    if (!z4) {
                        AiChatBootstrap aiChatBootstrap = (AiChatBootstrap) obj3;
                        // Records whether a catalog existed before this one. That decides between
                        // a header refresh and a full redraw below.
                        boolean z5 = mainActivity2.catalog != null;
                        mainActivity2.catalog = aiChatBootstrap;
                        String str2 = "";
                        // A missing or null saved choice becomes "", which matches no model id.
                        String string = mainActivity2.getSharedPreferences("aichat_ui", 0).getString("selected_model", "");
                        if (string == null) {
                            string = "";
                        }
                        List list = aiChatBootstrap.models;
                        String str3 = aiChatBootstrap.defaultModel;
                        String str4 = null;
                        // Prefer the saved model, then the default one, then the first selectable one
                        selection:
                        {
                            if (list == null || !list.isEmpty()) {
                                Iterator it = list.iterator();
                                while (it.hasNext()) {
                                    AiChatModel aiChatModel = (AiChatModel) it.next();
                                    if (aiChatModel.selectable && aiChatModel.id.equals(string)) {
                                        str2 = string;
                                        break selection;
                                    }
                                }
                            }
                            if (list == null || !list.isEmpty()) {
                                Iterator it2 = list.iterator();
                                while (it2.hasNext()) {
                                    AiChatModel aiChatModel2 = (AiChatModel) it2.next();
                                    if (aiChatModel2.selectable && aiChatModel2.id.equals(str3)) {
                                        str2 = str3;
                                        break selection;
                                    }
                                }
                            }
                            // Last fallback is the first selectable model. Example: saved "b" is
                            // not selectable and default "z" is absent; with models [a (not
                            // selectable), c], "c" is chosen. With no selectable model,
                            // selectedModel stays "".
                            Object next = null;
                            Iterator it3 = list.iterator();
                            while (it3.hasNext()) {
                                Object candidate = it3.next();
                                if (((AiChatModel) candidate).selectable) {
                                    next = candidate;
                                    break;
                                }
                            }
                            AiChatModel aiChatModel3 = (AiChatModel) next;
                            if (aiChatModel3 != null) {
                                str4 = aiChatModel3.id;
                            }
                            if (str4 != null) {
                                str2 = str4;
                            }
                        }
                        mainActivity2.selectedModel = str2;
                        if (!mainActivity2.splashShowing) {
                            Screen screen2 = mainActivity2.currentScreen;
                            // On the chat screen with an earlier catalog, only the header changes.
                            // Anywhere else, or on the first catalog, the whole screen is redrawn.
                            if (screen2 == screen && z5) {
                                mainActivity2.refreshHeader();
                            } else {
                                mainActivity2.showScreen(screen2);
                            }
                        }
                    }
                    Throwable error2 = Result.exceptionOrNull(obj3);
                    // handleApiError returning true means it dealt with the error. Otherwise the
                    // message is kept in pendingText and shown.
                    if (error2 != null && !mainActivity2.handleApiError(error2)) {
                        mainActivity2.pendingText = MainActivity.errorMessage(error2);
                        if (!mainActivity2.splashShowing) {
                            Screen screen3 = mainActivity2.currentScreen;
                            // Checks the current catalog rather than z5, because a failed fetch
                            // leaves the previous catalog in place.
                            if (screen3 == screen && mainActivity2.catalog != null) {
                                mainActivity2.refreshHeader();
                            } else {
                                mainActivity2.showScreen(screen3);
                            }
                        }
                        if (z3) {
                            mainActivity2.showMessageDialog(MainActivity.errorMessage(error2));
                        }
                    }
                }
                return Unit.INSTANCE;
        }
    }
}
