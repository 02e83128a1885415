/*
 * Runs the send-code button countdown toward a fixed deadline on the uptime clock. Each run shows
 * the remaining whole seconds with the button disabled and dimmed, then reposts itself a second
 * later under cooldownToken. At zero it re-enables the button as resend. A run while any page
 * other than REGISTER is showing returns without reposting, which ends the countdown.
 */
package app.auth;

import android.os.SystemClock;
import android.widget.TextView;

import com.cyvevel.oww.aichat.auth.AuthActivity;

/** [AuthActivity] 注册页验证码按钮的倒计时, 每秒自触发一次直到归零恢复成「重新发送」。 */
public final class CodeCountdownTask implements Runnable {
    public final AuthActivity activity;
    public final long deadline;
    public final TextView codeButton;

    public CodeCountdownTask(AuthActivity activity, long deadline, TextView codeButton) {
        this.activity = activity;
        this.deadline = deadline;
        this.codeButton = codeButton;
    }

    @Override
    public void run() {
        AuthActivity a = activity;
        if (a.page != AuthMode.REGISTER) {
            return;
        }
        long remaining = deadline - SystemClock.uptimeMillis();
        // Rounds up, so 1500 ms left shows (1500+999)/1000 = 2 and 1 ms shows 1; the button
        // unlocks only once 0 ms or less remain.
        int seconds = (int) ((remaining + 999L) / 1000L);
        TextView btn = codeButton;
        if (seconds <= 0) {
            btn.setText("重新发送");
            btn.setEnabled(true);
            btn.setAlpha(1.0f);
        } else {
            btn.setText(seconds + " 秒");
            btn.setEnabled(false);
            btn.setAlpha(0.55f);
            // Each repost uses cooldownToken, so removing that token's callbacks stops the countdown.
            a.handler.postAtTime(this, AuthActivity.cooldownToken, SystemClock.uptimeMillis() + 1000L);
        }
    }
}
