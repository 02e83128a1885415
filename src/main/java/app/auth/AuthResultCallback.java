/*
 * Routes a finished background Result to one of three AuthActivity reactions, picked by the mode
 * fixed at construction. Mode 0 returns to the account page after signing out and only varies the
 * message by outcome. Mode 1 stores the ticket from a successful DeviceCode and starts walking the
 * cross-app targets from index 0. Any other mode clears policyLoading, then unlocks the page for
 * an acceptable policy or shows the block dialog for a rejected one or a policy-related failure.
 * Every branch returns Unit.INSTANCE.
 */
package app.auth;

import android.app.Dialog;

import core.ChatUtils;
import core.Failure;
import core.Result;
import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.collections.EmptyList;
import kotlin.jvm.functions.Function1;

import com.cyvevel.oww.aichat.auth.AuthActivity;

/**
 * [AuthActivity] 的结果回调分派: 0=退出登录、1=跨应用授权票据、其他=云控配置校验。
 */
public final class AuthResultCallback implements Function1 {
    /**
     * Picks the branch in invoke: 0, 1, or any other value for the cloud policy check.
     */
    public final int mode;
    public final AuthActivity activity;

    public AuthResultCallback(AuthActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public Object invoke(Object value) {
        AuthActivity a = activity;
        Result result = (Result) value;
        switch (mode) {
            case 0:
                Object outcome = result.value;
                String message;
                // The account page is shown in both cases; a failure only swaps in the text saying
                // local credentials were cleared.
                if (outcome instanceof Failure) {
                    message = "服务器暂时不可达，本地登录凭据已清除。";
                } else {
                    message = "已安全退出账号。";
                }
                a.showAccountPage(message);
                return Unit.INSTANCE;
            case 1:
                Object deviceCode = result.value;
                // A failed request does nothing in this mode: no ticket is stored and no target is
                // tried.
                if (!(deviceCode instanceof Failure)) {
                    a.pendingTicket = ((DeviceCode) deviceCode).ticket;
                    // Targets are tried in array order, so the first entry here is the first app
                    // offered.
                    CrossAppSource[] sources = { new CrossAppSource("com.cyvevel.browser", "com.cyvevel.oww.browser.auth.AccountLinkActivity", "小烤鱼浏览器"), new CrossAppSource("com.cyvevel.sync", "com.cyvevel.sync.auth.AccountLinkActivity", "Sync文件") };
                    // The length check sends an empty array to EmptyList; with the two fixed
                    // entries the asList path is taken.
                    a.targetActivities = sources.length > 0 ? ArraysKt.asList(sources) : EmptyList.INSTANCE;
                    a.targetIndex = 0;
                    a.tryNextTarget();
                }
                return Unit.INSTANCE;
            default:
                // Cleared before the result is inspected, so the loading flag drops on success and
                // on failure alike.
                a.policyLoading = false;

                Throwable cloudError = null;
                Object policyResult = result.value;
                if (!(policyResult instanceof Failure)) {
                    CloudPolicy loaded = (CloudPolicy) policyResult;
                    // The flags below are read from the policy returned by enforceMinimumVersion,
                    // not from the raw loaded one.
                    CloudPolicy policy = ChatUtils.enforceMinimumVersion(loaded);

                    // Only a policy that is allowed and needs no update unlocks the page.
                    // Unlocking also dismisses any block dialog and clears blockingPolicy.
                    if (policy.allowed && !policy.updateRequired) {
                        a.ready = true;
                        a.blockingPolicy = null;

                        Dialog dialog = a.blockingDialog;
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        a.blockingDialog = null;
                        a.showAccountPage(null);
                        // The page is shown first, then resumeIfLoggedIn and tryOneTapLogin run in
                        // that order.
                        a.resumeIfLoggedIn();
                        a.tryOneTapLogin();
                    } else {
                        // A disallowed policy or one that requires an update leaves ready
                        // unchanged.
                        a.showBlockingDialog(policy);
                    }
                }

                // exceptionOrNull is null on success, so this branch handles failures only. A failure
                // that maps to a policy violation shows the block dialog; any other failure shows
                // a retryable error.
                cloudError = Result.exceptionOrNull(policyResult);
                if (cloudError != null) {
                    // A null return means the error is not a policy violation, which falls through
                    // to the retryable status message.
                    CloudPolicy violation = ChatUtils.toPolicyViolation(cloudError);
                    if (violation != null) {
                        a.showBlockingDialog(violation);
                    } else {
                        a.showStatus("云控校验失败，请检查网络后重试。", true);
                    }
                }

                return Unit.INSTANCE;
        }
    }
}
