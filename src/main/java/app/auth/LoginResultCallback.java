/*
 * Handles a finished login attempt. The password field is cleared and the submit button re-enabled
 * whatever the outcome. A successful Result finishes the activity, and a failure writes the
 * error's message to the status line in the error colour.
 */
package app.auth;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import core.Failure;
import core.Result;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import com.cyvevel.oww.aichat.auth.AuthActivity;

/**
 * [AuthActivity] 登录提交的回调: 清空密码、恢复按钮; 成功时结束 Activity ,
 * 失败时设置状态文字.
 */
public final class LoginResultCallback implements Function1 {
    public final EditText passwordField;
    public final LinearLayout submitButton;
    public final AuthActivity activity;
    public final TextView statusText;

    public LoginResultCallback(EditText passwordField, LinearLayout submitButton, AuthActivity activity, TextView statusText) {
        this.passwordField = passwordField;
        this.submitButton = submitButton;
        this.activity = activity;
        this.statusText = statusText;
    }

    @Override
    public Object invoke(Object value) {
        Result result = (Result) value;
        // Cleared before the outcome is checked, so after a failed attempt the password has to be
        // typed again.
        passwordField.getText().clear();
        LinearLayout btn = submitButton;
        btn.setEnabled(true);
        btn.setAlpha(1.0f);

        Object v = result.value;
        if (!(v instanceof Failure)) {
            // Only the success path finishes; on failure exceptionOrNull below is non-null and the
            // activity stays open.
            activity.finish();
        }
        Throwable exc = Result.exceptionOrNull(v);
        if (exc != null) {
            String message = AuthActivity.errorMessage(exc);
            int error = AuthActivity.COLOR_ERROR;
            TextView status = statusText;
            status.setText(message);
            status.setTextColor(error);
        }
        return Unit.INSTANCE;
    }
}
