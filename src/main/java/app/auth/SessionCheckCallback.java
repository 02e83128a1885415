/*
 * Handles the result of a background session check, then decides whether to schedule the next one.
 * A success carries a Pair whose second element is the cloud policy. An acceptable policy only
 * refreshes the account page when notifyOnValid is set and HOME is showing, and any other policy
 * shows the block dialog. On failure, a policy violation blocks, session_replaced clears the
 * stored session and offers to sign in again, and any other error updates the account page only
 * when no session remains. While the activity is resumed, ready and has a stored session, the next
 * check is posted five minutes ahead; otherwise checking is cleared.
 */
package app.auth;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.SystemClock;

import core.ChatUtils;
import kotlin.Pair;
import core.Failure;
import core.Result;
import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;
import data.AuthRepository;
import kotlin.jvm.functions.Function1;

import com.cyvevel.oww.aichat.auth.AuthActivity;

/**
 * [AuthActivity] 会话校验结果回调: 有效时按需提示, 被拦截时弹出阻断对话框,
 * 会话被顶替时清除会话并提示重新登录; 仍在前台且已登录时稍后再次校验。
 */
public final class SessionCheckCallback implements Function1 {
    public final AuthActivity activity;
    public final boolean notifyOnValid;


    public SessionCheckCallback(AuthActivity activity, boolean notifyOnValid) {
        this.activity = activity;
        this.notifyOnValid = notifyOnValid;
    }

    @Override
    public Object invoke(Object value) {
        Result result = (Result) value;
        AuthActivity a = activity;
        Object v = result.value;

        if (!(v instanceof Failure)) {
            // Only the pair's second element is used here.
            Pair checked = (Pair) v;
            CloudPolicy policy = ChatUtils.enforceMinimumVersion((CloudPolicy) checked.getSecond());

            if (policy.allowed && !policy.updateRequired) {
                if (notifyOnValid && a.page == AuthMode.HOME) {
                    a.showAccountPage("登录状态有效，账号资料已刷新。");
                }
            } else {
                a.showBlockingDialog(policy);
            }
        }

        Throwable exc = Result.exceptionOrNull(v);
        if (exc != null) {
            AuthApiException authError = exc instanceof AuthApiException ? (AuthApiException) exc : null;
            CloudPolicy violation = ChatUtils.toPolicyViolation(exc);

            if (violation != null) {
                a.showBlockingDialog(violation);
            } else if (Intrinsics.areEqual(authError != null ? authError.code : null, "session_replaced")) {
                // While finishing or destroyed, this branch does nothing, so the stored session is
                // kept and no dialog is built on a closing window.
                if (!a.isFinishing() && !a.isDestroyed()) {
                    AuthRepository repo = a.repository;
                    if (repo == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("repository");
                        throw null;
                    }
                    repo.store.clear();

                    // Not cancelable, so the user must pick a button: mode 2 behind one-tap login,
                    // mode 3 behind later.
                    new AlertDialog.Builder(a).setTitle("账号已在另一台设备登录").setMessage("本设备已自动退出。平台明确禁止共享账号；如非本人操作，请重新登录并检查账号安全。不同 Acme 应用不受影响。").setCancelable(false).setPositiveButton("一键登录", new AuthDialogClickListener(a, 2)).setNegativeButton("稍后", new AuthDialogClickListener(a, 3)).show();
                }
            } else {
                AuthRepository repoStatus = a.repository;
                if (repoStatus == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("repository");
                    throw null;
                }
                // If a session is still stored, the error leaves the page as it is.
                if (repoStatus.store.loadSession() == null) {
                    String message = AuthActivity.errorMessage(exc);
                    a.showAccountPage(message);
                }
            }
        }

        boolean resumed = a.resumed;
        Handler handler = a.handler;
        boolean shouldRetry = resumed && a.ready;

        if (shouldRetry) {
            AuthRepository repoRetry = a.repository;
            if (repoRetry == null) {
                Intrinsics.throwUninitializedPropertyAccessException("repository");
                throw null;
            }
            if (repoRetry.store.loadSession() != null) {
                Object token = AuthActivity.retryToken;

                // 5 分钟后再次校验会话
                handler.removeCallbacksAndMessages(token);
                handler.postAtTime(new AuthRetryTask(a, 0), token, SystemClock.uptimeMillis() + 300000L);
            } else {
                a.checking = false;
            }
        } else {
            a.checking = false;
        }
        return Unit.INSTANCE;
    }
}
