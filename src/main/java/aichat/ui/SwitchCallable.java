/*
 * Defers one of five actions behind a Function0, and mode selects which one. The actions are:
 * queue an image save, open the recharge screen, record privacy consent, send an authenticated
 * request with one token refresh, or poll a device login ticket. target and argument are cast
 * according to the mode, so each construction must pair them with the types that mode expects.
 */
package aichat.ui;

import android.content.Context;
import android.widget.CheckBox;

import com.cyvevel.oww.aichat.MainActivity;

import org.json.JSONObject;

import kotlin.Unit;
import app.aichat.AiRechargePackage;
import app.auth.AuthApiException;
import app.auth.AuthSession;
import app.auth.DevicePollResult;
import data.AuthRepository;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import api.ApiClient;

public final class SwitchCallable implements Function0 {
    public final int mode;
    public final Object argument;
    public final Object target;

    /**
     * Builds mode 2, for the consent button. The other modes use the generic constructor at the
     * end of the class.
     */
    public SwitchCallable(CheckBox consentCheckbox, MainActivity activity) {
        mode = 2;
        argument = consentCheckbox;
        target = activity;
    }

    @Override
    public Object invoke() {
        // Checked exceptions (AuthApiException, JSONException) reach the caller unchanged.
        try {
        switch (mode) {
            case 0: {
                MainActivity activity = (MainActivity) target;
                String url = (String) argument;
                // Passes the URL to TaskRunnable mode 0 on the image executor, so the download and
                // save run off the calling thread.
                activity.imageExecutor.execute(new TaskRunnable(url, activity, 0));
                break;
            }
            case 1: {
                MainActivity activity = (MainActivity) target;
                AiRechargePackage selected = (AiRechargePackage) argument;
                // The chosen package's points are stored before the screen changes, so the
                // recharge screen can read them.
                activity.rechargeAmount = selected.points;
                activity.showScreen(Screen.RECHARGE);
                break;
            }
            case 2: {
                CheckBox consentCheckbox = (CheckBox) argument;
                MainActivity activity = (MainActivity) target;
                // If the box is unchecked, a prompt is shown and the method returns without saving
                // anything.
                if (!consentCheckbox.isChecked()) {
                    activity.showMessageDialog("请先勾选同意后继续");
                    return Unit.INSTANCE;
                }
                // Both preference values go through one editor and are applied together. apply
                // writes to disk asynchronously.
                activity.getSharedPreferences("watch_app_privacy_prefs", Context.MODE_PRIVATE).edit().putBoolean("key_privacy_agreed", true).putString("key_consent_version", "2026-09-26-aichat-v4").apply();
                activity.currentScreen = Screen.HOME;
                MainActivity.showSplashWithDefaults(activity, null, 3);
                activity.checkCloudPolicy(true);
                break;
            }
            case 3: {
                AuthRepository repository = (AuthRepository) target;
                JSONObject payload = (JSONObject) argument;
                // The session is held in a Ref so that a refreshed session can replace it for the
                // retry.
                Ref.ObjectRef sessionRef = new Ref.ObjectRef();
                AuthSession session = repository.store.loadSession();
                if (session == null) {
                    throw new AuthApiException("login_required", "请先登录账号", false, null, null, 48);
                }
                sessionRef.element = session;
                // The payload's expected_owner must equal the stored user id as text. For example,
                // user 42 needs "42", and any other value throws account_changed before a request
                // is sent.
                if (!Intrinsics.areEqual(String.valueOf(session.user.userId), payload.optString("expected_owner"))) {
                    throw new AuthApiException("account_changed", "账号已切换", false, null, null, 48);
                }
                try {
                    return AuthRepository.requestWithSession(repository, payload, sessionRef);
                } catch (AuthApiException ex) {
                    // Codes other than access_expired are reported and rethrown. Only
                    // access_expired reaches the retry below.
                    if (!Intrinsics.areEqual(ex.code, "access_expired")) {
                        repository.reportFailure(ex);
                        throw ex;
                    }
                    // Expired access token: refresh the session once and retry
                    sessionRef.element = repository.refreshSession((AuthSession) sessionRef.element);
                    // A failure of this second attempt, or of the refresh itself, propagates
                    // without another retry or report.
                    return AuthRepository.requestWithSession(repository, payload, sessionRef);
                }
            }
            default: {
                AuthRepository repository = (AuthRepository) target;
                String ticket = (String) argument;
                ApiClient apiClient = repository.apiClient;
                JSONObject requestBody = new JSONObject().put("ticket", ticket);
                Intrinsics.checkNotNullExpressionValue(requestBody, "put(...)");
                JSONObject response = apiClient.request(5, requestBody);
                String status = response.optString("status", "pending");
                // A session is parsed only when status is authenticated and the authenticated flag
                // is also true. Otherwise the result carries null.
                AuthSession authSession = Intrinsics.areEqual(status, "authenticated") && response.optBoolean("authenticated") ? repository.parseSession(response, "") : null;
                // A missing status becomes pending, a missing expires_in becomes 0, and
                // poll_interval is clamped to at least 1. For example, 0 becomes 1 and an absent
                // value becomes 2.
                return new DevicePollResult(status, response.optInt("expires_in", 0), Math.max(1, response.optInt("poll_interval", 2)), authSession);
            }
        }
        // Reached by modes 0, 1 and a checked-box mode 2. Modes 3 and above return their own
        // results.
        return Unit.INSTANCE;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The cast to T is unchecked and erased at runtime, so any Throwable is rethrown as is without
     * a throws clause. The return type lets callers write throw before the call.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public SwitchCallable(Object target, Object argument, int mode) {
        this.mode = mode;
        this.target = target;
        this.argument = argument;
    }
}
