/*
 * Validates the register form on click and, only if every check passes, disables the submit button
 * and starts registration in the background. Checks run in a fixed order: account pattern,
 * password length, password match, then email and code when the email box is ticked. Only the
 * first failing check is shown, as a warning on the status line. The result goes to a
 * RegisterResultCallback built over the same password fields, button and status view, which
 * restores the button.
 */
package app.auth;

import android.util.Patterns;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import kotlin.jvm.internal.Intrinsics;
import data.AuthRepository;
import kotlin.text.StringsKt;

import com.cyvevel.oww.aichat.auth.AuthActivity;

import java.util.regex.Pattern;

/** 注册提交处理。 */
public final class RegisterSubmitListener implements View.OnClickListener {
    public final EditText account;
    public final EditText password;
    public final EditText passwordConfirm;
    public final CheckBox emailToggle;
    public final EditText email;
    public final EditText emailCode;
    public final AuthActivity activity;
    public final TextView statusText;
    public final LinearLayout submitButton;

    public RegisterSubmitListener(
            EditText account, EditText password, EditText passwordConfirm,
            CheckBox emailToggle, EditText email, EditText emailCode,
            AuthActivity activity, TextView statusText, LinearLayout submitButton) {
        this.account = account;
        this.password = password;
        this.passwordConfirm = passwordConfirm;
        this.emailToggle = emailToggle;
        this.email = email;
        this.emailCode = emailCode;
        this.activity = activity;
        this.statusText = statusText;
        this.submitButton = submitButton;
    }

    @Override
    public void onClick(View view) {
        int warning = AuthActivity.COLOR_WARNING;
        // Account, email and code are trimmed but passwords are not, so surrounding spaces count
        // toward length and must match in the confirmation.
        String username = StringsKt.trim(account.getText().toString()).toString();
        EditText passwordField = password;
        String passwordText = passwordField.getText().toString();
        EditText confirmField = passwordConfirm;
        String confirm = confirmField.getText().toString();
        CheckBox emailBox = emailToggle;
        // With the email box unticked, email and code become empty strings and are sent that way.
        String emailAddress = emailBox.isChecked() ? StringsKt.trim(email.getText().toString()).toString() : "";
        String code = emailBox.isChecked() ? StringsKt.trim(emailCode.getText().toString()).toString() : "";
        // Whole-string match of 3 to 32 ASCII letters or digits: 'ab' and 'ab_c' fail, 'abc1'
        // passes.
        Pattern accountPattern = Pattern.compile("[A-Za-z0-9]{3,32}");
        AuthActivity a = activity;
        TextView status = statusText;
        if (!accountPattern.matcher(username).matches()) {
            status.setText("账号须为 3–32 位字母或数字。");
            status.setTextColor(warning);
        } else {
            // Counts UTF-16 chars, so 'abc12' fails and 'abc123' passes.
            if (passwordText.length() < 6) {
                status.setText("密码至少需要 6 个字符。");
                status.setTextColor(warning);
            } else {
                if (!passwordText.equals(confirm)) {
                    status.setText("两次输入的密码不一致。");
                    status.setTextColor(warning);
                } else {
                    if (emailBox.isChecked() && !Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches()) {
                        status.setText("请填写有效邮箱地址。");
                        status.setTextColor(warning);
                    } else {
                        // The code must be exactly six digits; '12345' and '12a456' fail.
                        if (emailBox.isChecked() && !Pattern.compile("[0-9]{6}").matcher(code).matches()) {
                            status.setText("请输入 6 位邮箱验证码。");
                            status.setTextColor(warning);
                        } else {
                            LinearLayout btn = submitButton;
                            // Disabled before the request starts so repeated taps cannot submit
                            // twice; the callback re-enables it.
                            btn.setEnabled(false);
                            btn.setAlpha(0.55f);
                            int accent = AuthActivity.COLOR_ACCENT;
                            status.setText("正在创建账号并登录…");
                            status.setTextColor(accent);
                            AuthRepository repo = a.repository;

                            // repository is initialised late; reaching here before it is set
                            // throws instead of calling on null.
                            if (repo == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("repository");
                                throw null;
                            }

                            RegisterResultCallback callback = new RegisterResultCallback(passwordField, confirmField, btn, status, a);
                            repo.execute(callback, new RegisterCall(repo, username, passwordText, confirm, emailAddress, code));
                        }
                    }
                }
            }
        }
    }
}
