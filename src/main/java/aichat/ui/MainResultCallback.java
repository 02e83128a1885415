/*
 * Receives asynchronous Result values for MainActivity and applies them. kind 0 handles the cloud
 * policy check, and any other kind handles the chat catalog fetch. Each path first clears its
 * in-flight flag on the activity, then runs a success block and a separate error block that both
 * test the same result. The policy path either blocks the app or unblocks it, restarts settings
 * sync and redraws. The catalog path stores the catalog, picks a model and redraws. payload is an
 * AuthRepository for kind 0 and, for other kinds, the session id the fetch was started under.
 */
package aichat.ui;

import android.app.Dialog;

import app.aichat.AiChatBootstrap;
import app.aichat.AiChatModel;
import app.auth.AuthSession;
import app.auth.CloudPolicy;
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

public final class MainResultCallback implements Function1 {
    public final int kind;
    public final MainActivity activity;
    public final Object payload;
    /**
     * When true, failures not already handled elsewhere are also reported in a message dialog.
     */
    public final boolean reportErrors;

    public MainResultCallback(MainActivity activity, Object payload, boolean reportErrors, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.payload = payload;
        this.reportErrors = reportErrors;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                AuthRepository authRepository = (AuthRepository) this.payload;
                Result result = (Result) obj;
                boolean reportErrors = this.reportErrors;
                MainActivity mainActivity = this.activity;
                // Cleared first, whatever the outcome, so the next policy check is not held back.
                mainActivity.policyCheckInFlight = false;
                Object value = result.value;
                if (!(value instanceof Failure)) {
                    // The policy returned by enforceMinimumVersion, not the raw value, decides
                    // below whether the app is blocked.
                    CloudPolicy policy = ChatUtils.enforceMinimumVersion((CloudPolicy) value);
                    if (policy.updateRequired || !policy.allowed) {
                        mainActivity.applyBlockedState(policy);
                    } else {
                        // Unblocking clears the stored blocking policy and dismisses its dialog if
                        // one is open.
                        mainActivity.blockingPolicy = null;
                        Dialog dialog = mainActivity.blockingDialog;
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        mainActivity.blockingDialog = null;
                        // wasValid records whether the check had passed before. The current screen
                        // is redrawn only on the first pass, for example when false becomes true,
                        // so later rechecks do not rebuild the view.
                        boolean wasValid = mainActivity.policyPassed;
                        mainActivity.policyPassed = true;
                        // Settings sync restarts only while the activity is resumed and the
                        // settings object is not closed; scheduleSync is given a zero delay.
                        if (mainActivity.resumed) {
                            AccountSettings accountSettings = mainActivity.settingsSync;
                            if (accountSettings != null && !accountSettings.closed) {
                                accountSettings.active = true;
                                accountSettings.scheduleSync(0L);
                            }
                        }
                        // The update checker is visible only while a session is stored.
                        mainActivity.updateChecker().setVisible(authRepository.store.loadSession() != null);
                        mainActivity.splashShowing = false;
                        if (!wasValid) {
                            mainActivity.showScreen(mainActivity.currentScreen);
                        }
                        // Runs on every successful pass, not only the first one.
                        mainActivity.checkSessionIfNeeded();
                    }
                }
                // exceptionOrNull gives null for a success value, so this block runs only on
                // failure.
                Throwable error = Result.exceptionOrNull(value);
                if (error != null) {
                    // An error that maps to a policy violation blocks the app just as a denying
                    // policy would. Otherwise, an error before the first pass shows a retryable
                    // splash, and a later error is reported only when reportErrors is set.
                    CloudPolicy policyViolation = ChatUtils.toPolicyViolation(error);
                    if (policyViolation != null) {
                        mainActivity.applyBlockedState(policyViolation);
                    } else if (!mainActivity.policyPassed) {
                        mainActivity.showSplash("云控校验失败，请检查网络后重试。", true);
                    } else if (reportErrors) {
                        mainActivity.showMessageDialog(MainActivity.errorMessage(error));
                    }
                }
                return Unit.INSTANCE;
            default:
                String expectedSessionId = (String) this.payload;
                boolean reportFetchErrors = this.reportErrors;
                Result result2 = (Result) obj;
                MainActivity mainActivity2 = this.activity;
                // Cleared before the session check, so even a stale reply releases the fetch flag.
                mainActivity2.catalogFetching = false;
                String sessionId = null;
                AuthSession authSession;
                AuthRepository authRepository2 = mainActivity2.sessionHolder;
                if (authRepository2 != null && (authSession = authRepository2.store.loadSession()) != null) {
                    sessionId = authSession.sessionId;
                }
                // Results for a session other than the one stored now are dropped, for example
                // after logout or an account switch during the fetch. A null expected id matches
                // only when no session is stored.
                if (Intrinsics.areEqual(sessionId, expectedSessionId)) {
                    Object catalogValue = result2.value;
                    boolean failed = catalogValue instanceof Failure;
                    Screen chatScreen = Screen.CHAT;
                    if (!failed) {
                        AiChatBootstrap catalog = (AiChatBootstrap) catalogValue;
                        // Taken before the overwrite; it decides below whether a header refresh is
                        // enough.
                        boolean hadCatalog = mainActivity2.catalog != null;
                        mainActivity2.catalog = catalog;
                        String chosen = "";
                        // A null saved value is normalised to an empty string before the
                        // comparisons.
                        String savedModel = mainActivity2.getSharedPreferences("aichat_ui", 0).getString("selected_model", "");
                        if (savedModel == null) {
                            savedModel = "";
                        }
                        List models = catalog.models;
                        String defaultModel = catalog.defaultModel;
                        String firstSelectable = null;
                        // Prefer the saved model, then the default one, then the first selectable one
                        selection:
                        {
                            if (models == null || !models.isEmpty()) {
                                Iterator it = models.iterator();
                                while (it.hasNext()) {
                                    AiChatModel model = (AiChatModel) it.next();
                                    if (model.selectable && model.id.equals(savedModel)) {
                                        chosen = savedModel;
                                        break selection;
                                    }
                                }
                            }
                            if (models == null || !models.isEmpty()) {
                                Iterator it2 = models.iterator();
                                while (it2.hasNext()) {
                                    AiChatModel model = (AiChatModel) it2.next();
                                    if (model.selectable && model.id.equals(defaultModel)) {
                                        chosen = defaultModel;
                                        break selection;
                                    }
                                }
                            }
                            // Last fallback is the first selectable model in list order. If no
                            // model is selectable, chosen stays empty.
                            Object next = null;
                            Iterator it3 = models.iterator();
                            while (it3.hasNext()) {
                                Object candidate = it3.next();
                                if (((AiChatModel) candidate).selectable) {
                                    next = candidate;
                                    break;
                                }
                            }
                            AiChatModel firstModel = (AiChatModel) next;
                            if (firstModel != null) {
                                firstSelectable = firstModel.id;
                            }
                            if (firstSelectable != null) {
                                chosen = firstSelectable;
                            }
                        }
                        // Set on every successful fetch from the saved preference and the catalog,
                        // not from the previous in-memory choice.
                        mainActivity2.selectedModel = chosen;
                        // Nothing is redrawn while the splash is up. On the chat screen with a
                        // catalog already shown, only the header is refreshed; any other case
                        // rebuilds the current screen.
                        if (!mainActivity2.splashShowing) {
                            Screen currentScreen = mainActivity2.currentScreen;
                            if (currentScreen == chatScreen && hadCatalog) {
                                mainActivity2.refreshHeader();
                            } else {
                                mainActivity2.showScreen(currentScreen);
                            }
                        }
                    }
                    Throwable error2 = Result.exceptionOrNull(catalogValue);
                    // handleApiError returning true means it dealt with the error. Otherwise the
                    // message is kept in catalogError and shown.
                    if (error2 != null && !mainActivity2.handleApiError(error2)) {
                        mainActivity2.catalogError = MainActivity.errorMessage(error2);
                        if (!mainActivity2.splashShowing) {
                            Screen currentScreen = mainActivity2.currentScreen;
                            // Checks the current catalog rather than hadCatalog, because a failed fetch
                            // leaves the previous catalog in place.
                            if (currentScreen == chatScreen && mainActivity2.catalog != null) {
                                mainActivity2.refreshHeader();
                            } else {
                                mainActivity2.showScreen(currentScreen);
                            }
                        }
                        if (reportFetchErrors) {
                            mainActivity2.showMessageDialog(MainActivity.errorMessage(error2));
                        }
                    }
                }
                return Unit.INSTANCE;
        }
    }
}
