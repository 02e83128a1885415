package app.auth;

import kotlin.jvm.internal.Intrinsics;

import com.cyvevel.oww.aichat.auth.AuthActivity;

/** [AuthActivity] 延迟重试校验(mode=0)/重新弹出阻断对话框(其他 mode)。 */
public final class AuthRetryTask implements Runnable {
    public final int mode;
    public final AuthActivity activity;

    public AuthRetryTask(AuthActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void run() {
        // Mode 0 runs the session check again without the valid-login notice. Any other mode shows
        // the block dialog again, and blockingPolicy must be non-null when it runs.
        switch (mode) {
            case 0:
                activity.checkSession(false);
                break;
            default:
                CloudPolicy policy = activity.blockingPolicy;
                Intrinsics.checkNotNull(policy);
                activity.showBlockingDialog(policy);
                break;
        }
    }
}
