/*
 * Handles a finished registration attempt. Both password fields are cleared first in every case.
 * The rest runs only while the page is still REGISTER, so a result arriving after the user moved
 * away leaves the button and status text alone. On the register page the button is re-enabled,
 * success finishes the activity and failure shows the error message in the error colour.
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
 * [AuthActivity] 注册提交的回调: 清空两次输入的密码; 当页面仍处于注册态时恢复注册按钮,
 * 成功后结束 Activity , 失败时展示错误.
 */
public final class RegisterResultCallback implements Function1 {
    public final EditText passwordField;
    public final EditText confirmField;
    public final LinearLayout submitButton;
    public final TextView statusText;
    public final AuthActivity activity;

    public RegisterResultCallback(EditText passwordField, EditText confirmField, LinearLayout submitButton, TextView statusText, AuthActivity activity) {
        this.passwordField = passwordField;
        this.confirmField = confirmField;
        this.activity = activity;
        this.submitButton = submitButton;
        this.statusText = statusText;
    }

    @Override
    public Object invoke(Object value) {
        Result result = (Result) value;
        // Clearing comes before the page check so both passwords are wiped even when the user has
        // already left the register page.
        passwordField.getText().clear();
        confirmField.getText().clear();
        AuthActivity a = activity;

        if (a.page == AuthMode.REGISTER) {
            LinearLayout btn = submitButton;
            btn.setEnabled(true);
            btn.setAlpha(1.0f);

            Object v = result.value;
            if (!(v instanceof Failure)) {
                a.finish();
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

        return Unit.INSTANCE;
    }
}
