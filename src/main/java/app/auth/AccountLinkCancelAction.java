/*
 * Cancel callback for the account link screen, run as a no-argument Kotlin function that returns
 * Unit. The kind is stored only to pick a switch branch.
 */
package app.auth;

import android.app.Activity;

import com.cyvevel.oww.aichat.auth.AccountLinkActivity;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Both kinds do the same thing: return RESULT_CANCELED to the caller and close the
 * activity.
 */
public final class AccountLinkCancelAction implements Function0 {
    public final AccountLinkActivity activity;
    public final int kind;

    public AccountLinkCancelAction(AccountLinkActivity accountLinkActivity, int kind) {
        this.kind = kind;
        this.activity = accountLinkActivity;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.kind) {
            case 0: {
                AccountLinkActivity accountLinkActivity = this.activity;
                // setResult comes before finish because Android passes an activity's result to its
                // caller when the activity finishes, so a result set afterwards would not reach
                // the caller.
                accountLinkActivity.setResult(Activity.RESULT_CANCELED);
                accountLinkActivity.finish();
                return Unit.INSTANCE;
            }
            default: {
                AccountLinkActivity accountLinkActivity = this.activity;
                accountLinkActivity.setResult(Activity.RESULT_CANCELED);
                accountLinkActivity.finish();
                return Unit.INSTANCE;
            }
        }
    }
}
