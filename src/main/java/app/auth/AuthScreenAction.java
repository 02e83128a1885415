/*
 * Maps an integer kind to one action on the sign-in activity, run as a no-argument Kotlin callback
 * that returns Unit. Most kinds switch pages: the account page, registration or QR login. Kind 0
 * logs out, kind 2 checks the cloud policy, and kind 9 builds the password login form in place.
 * Several kinds share one action; for example, 3, 5, 6 and 8 all show the account page.
 */
package app.auth;

import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvevel.oww.aichat.auth.AuthActivity;
import com.cyvevel.oww.star.R;
import data.AuthRepository;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class AuthScreenAction implements Function0 {
    public final AuthActivity activity;
    public final int kind;

    public AuthScreenAction(AuthActivity authActivity, int kind) {
        this.kind = kind;
        this.activity = authActivity;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.kind) {
            case 0: {
                // repository is a late-initialised property, so invoking kind 0 before it is set
                // throws instead of logging out. The logout outcome is delivered to
                // AuthResultCallback kind 0.
                AuthRepository authRepository = this.activity.repository;
                if (authRepository != null) {
                    authRepository.logout(new AuthResultCallback(this.activity, 0));
                    return Unit.INSTANCE;
                } else {
                    // throwUninitializedPropertyAccessException always throws. The throw null
                    // after it is never reached and only ends the branch for Java's flow rules.
                    Intrinsics.throwUninitializedPropertyAccessException("repository");
                    throw null;
                }
            }
            case 1: {
                this.activity.finish();
                return Unit.INSTANCE;
            }
            case 2: {
                this.activity.checkCloudPolicy();
                return Unit.INSTANCE;
            }
            case 3: {
                this.activity.showAccountPage(null);
                return Unit.INSTANCE;
            }
            case 4: {
                this.activity.showRegister();
                return Unit.INSTANCE;
            }
            case 5: {
                this.activity.showAccountPage(null);
                return Unit.INSTANCE;
            }
            case 6: {
                this.activity.showAccountPage(null);
                return Unit.INSTANCE;
            }
            case 7: {
                this.activity.showQrLogin();
                return Unit.INSTANCE;
            }
            case 8: {
                this.activity.showAccountPage(null);
                return Unit.INSTANCE;
            }
            case 9: {
                final AuthMode authMode = AuthMode.PASSWORD;
                final AuthActivity authActivity = this.activity;
                authActivity.page = authMode;
                // The layout returned by makeHeader also receives the two inputs, the message
                // line, the login row and the two navigation controls, in the order they are added
                // below.
                LinearLayout header = authActivity.makeHeader("账号密码登录", "使用已有网站账号或已验证邮箱");
                final EditText accountInput = authActivity.makeInput("账号或邮箱", InputType.TYPE_CLASS_TEXT);
                accountInput.setSingleLine(true);
                accountInput.setAutofillHints("username");
                // Combining TYPE_CLASS_TEXT with TYPE_TEXT_VARIATION_PASSWORD masks the typed
                // characters. The autofill hints let autofill services offer a saved username and
                // password.
                final EditText passwordInput = authActivity.makeInput("密码", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                passwordInput.setSingleLine(true);
                passwordInput.setAutofillHints("password");
                // The message line starts empty; AuthSubmitClickListener later writes validation
                // and progress text into it.
                final TextView messageView = authActivity.makeBody("");
                messageView.setGravity(Gravity.CENTER);
                header.addView(accountInput);
                header.addView(passwordInput);
                header.addView(messageView);
                // The row is built with NativeProtectionAction(0), a callback that does nothing.
                // The login itself is attached on the next line by an AuthSubmitClickListener of
                // the login kind, which reads both inputs when the row is tapped.
                final LinearLayout loginRow = authActivity.makeIconRow("登录", true, R.drawable.ic_account_password_login, new NativeProtectionAction(0));
                loginRow.setOnClickListener(new AuthSubmitClickListener(accountInput, passwordInput, loginRow, messageView, authActivity));
                header.addView(loginRow);
                // The register row reuses this class with kind 4 and the back button with kind 5,
                // so both taps end up in this same switch.
                header.addView(authActivity.makeIconRow("注册新账号", false, R.drawable.ic_account_register, new AuthScreenAction(authActivity, 4)));
                header.addView(authActivity.makeButton("‹  返回", false, new AuthScreenAction(authActivity, 5)));
                authActivity.showScreen(header, false);
                return Unit.INSTANCE;
            }
            case 10: {
                this.activity.showRegister();
                return Unit.INSTANCE;
            }
            case 11: {
                this.activity.showQrLogin();
                return Unit.INSTANCE;
            }
            // Any kind not listed, meaning 12 and above or a negative value, re-checks the session
            // with the argument true.
            default: {
                this.activity.checkSession(true);
                return Unit.INSTANCE;
            }
        }
    }
}
