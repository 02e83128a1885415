/*
 * Handles taps on the two auth submit controls, and the constructor chooses the kind. The
 * constructor taking a LinearLayout row sets up password login (kind 1). The one taking a TextView
 * button sets up a request for a registration email code (kind 0). Each kind checks the trimmed
 * input locally, and on bad input it writes a warning into messageView and stops. Otherwise it
 * disables and dims the control, shows progress text and passes a LoginCall to the repository's
 * execute, along with a callback that receives the outcome.
 */
package app.auth;

import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvevel.oww.aichat.auth.AuthActivity;
import aichat.ui.ResponseHandler;
import data.AuthRepository;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.util.regex.Pattern;

public final class AuthSubmitClickListener implements View.OnClickListener {
    /**
     * Typed as a plain View because its concrete type depends on the kind. onClick casts it back
     * to TextView or LinearLayout to match the constructor that set the kind.
     */
    public final View submitView;
    public final AuthActivity activity;
    public final TextView messageView;
    /**
     * In kind 0 this field holds the email input, not a password.
     */
    public final EditText passwordInput;
    public final int kind;
    public final EditText accountInput;

    public AuthSubmitClickListener(EditText accountInput, EditText passwordInput, LinearLayout submitRow, TextView messageView, AuthActivity authActivity) {
        this.kind = 1;
        this.accountInput = accountInput;
        this.passwordInput = passwordInput;
        this.messageView = messageView;
        this.submitView = submitRow;
        this.activity = authActivity;
    }

    public AuthSubmitClickListener(EditText accountInput, EditText emailInput, AuthActivity authActivity, TextView messageView, TextView submitButton) {
        this.kind = 0;
        this.accountInput = accountInput;
        this.passwordInput = emailInput;
        this.activity = authActivity;
        this.messageView = messageView;
        this.submitView = submitButton;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                TextView submitButton = (TextView) this.submitView;
                AuthActivity authActivity = this.activity;
                int warningColor = AuthActivity.COLOR_WARNING;
                String account = StringsKt.trim(this.accountInput.getText().toString()).toString();
                String email = StringsKt.trim(this.passwordInput.getText().toString()).toString();
                // The whole account must be 3 to 32 ASCII letters or digits: "ab" and "user_1"
                // fail, while "user01" passes. The pattern is compiled anew on each tap.
                if (!Pattern.compile("[A-Za-z0-9]{3,32}").matcher(account).matches()) {
                    this.messageView.setText("请先填写有效账号。");
                    this.messageView.setTextColor(warningColor);
                    return;
                } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    this.messageView.setText("请填写有效邮箱地址。");
                    this.messageView.setTextColor(warningColor);
                    return;
                } else {
                    // The button is disabled before the request starts, so another tap cannot send
                    // a second request. Nothing in this class turns it back on.
                    submitButton.setEnabled(false);
                    submitButton.setAlpha(0.55f);
                    int accentColor = AuthActivity.COLOR_ACCENT;
                    this.messageView.setText("正在发送邮箱验证码…");
                    this.messageView.setTextColor(accentColor);
                    AuthRepository authRepository = authActivity.repository;
                    if (authRepository == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("repository");
                        throw null;
                    }
                    authRepository.execute(new ResponseHandler(authActivity, this.messageView, submitButton, 1), new LoginCall(authRepository, account, email, 1));
                    return;
                }
            default:
                LinearLayout loginRow = (LinearLayout) this.submitView;
                AuthActivity loginActivity = this.activity;
                String login = StringsKt.trim(this.accountInput.getText().toString()).toString();
                // Only the login name is trimmed; the password is sent exactly as typed, including
                // leading or trailing spaces.
                String password = this.passwordInput.getText().toString();
                // isBlank treats whitespace-only text as empty, so a password of three spaces is
                // refused here.
                if (StringsKt.isBlank(login) || StringsKt.isBlank(password)) {
                    this.messageView.setText("请填写账号和密码。");
                    this.messageView.setTextColor(AuthActivity.COLOR_WARNING);
                    return;
                }
                loginRow.setEnabled(false);
                loginRow.setAlpha(0.55f);
                this.messageView.setText("正在安全登录…");
                AuthRepository loginRepository = loginActivity.repository;
                if (loginRepository == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("repository");
                    throw null;
                }
                // The password input, the row and the message line go to the callback. LoginCall
                // kind 0 carries the login and password, whereas kind 1 above carries the account
                // and email.
                loginRepository.execute(new LoginResultCallback(this.passwordInput, loginRow, loginActivity, this.messageView), new LoginCall(loginRepository, login, password, 0));
                return;
        }
    }
}
