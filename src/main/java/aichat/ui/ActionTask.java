/*
 * Runs one of three deferred actions when invoked as a Kotlin Function0, chosen by type. Type 0
 * copies text to the clipboard under a label picked from the message role. Type 1 locks the
 * approve button of an account-link screen and submits a LoginCall through that screen's
 * repository. Any other type submits a SwitchCallable through an auth screen's repository. The
 * constructors set every field, and invoke only reads them, casts activity and payload to what the
 * branch needs, and returns Unit.INSTANCE.
 */
package aichat.ui;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.widget.Toast;

import app.aichat.ChatMessage;
import app.auth.LoginCall;
import kotlin.Unit;
import com.cyvevel.oww.aichat.MainActivity;
import com.cyvevel.oww.aichat.auth.AccountLinkActivity;
import com.cyvevel.oww.aichat.auth.AuthActivity;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import java.io.Serializable;

public final class ActionTask implements Function0 {

    /**
     * Branch selector for invoke: 0 picks the clipboard branch, 1 the account-link branch, and
     * every other value, negative ones included, the auth branch.
     */
    public final int type;

    public final Activity activity;

    /**
     * A ChatMessage for type 0, a String ticket for type 1, or a Ref.ObjectRef otherwise; invoke
     * casts it without checking, so a mismatch fails with ClassCastException.
     */
    public final Object payload;

    /**
     * For type 0 this is the copied clip content, not the message itself; for the other types it
     * is the first string argument of the submitted call.
     */
    public final String text;

    /**
     * type must match the argument types. 1 needs an AccountLinkActivity and a String payload;
     * other values need an AuthActivity and an ObjectRef.
     */
    public ActionTask(final Activity activity, final String text, final Serializable payload, final int type) {
        this.type = type;
        this.activity = activity;
        this.text = text;
        this.payload = payload;
    }

    /**
     * Fixes type 0, so only the clipboard branch can run for tasks built here.
     */
    public ActionTask(final MainActivity activity, final ChatMessage message, final String text) {
        this.type = 0;
        this.activity = activity;
        this.payload = message;
        this.text = text;
    }

    @Override
    public final Object invoke() {
        final var type = this.type;
        final var object = this.payload;
        final var text = this.text;
        final var host = this.activity;
        switch (type) {
            case 0: {
                final var activity = (MainActivity) host;
                final var message = (ChatMessage) object;
                final var role = message.role;
                final var clipboard = activity.getSystemService(ClipboardManager.class);
                // getSystemService may return null; then the user only gets a toast and nothing is
                // copied.
                if (clipboard == null) {
                    Toast.makeText(activity, "系统剪贴板不可用", Toast.LENGTH_SHORT).show();
                } else {
                    // Intrinsics.areEqual tolerates a null role, so any role other than "user",
                    // null included, gets the second label.
                    final var prefix = Intrinsics.areEqual(role, "user") ? "我的消息" : "腕上星语回复";
                    clipboard.setPrimaryClip(ClipData.newPlainText(prefix, text));
                    Toast.makeText(activity, "已复制到剪贴板", Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case 1: {
                final var activity = (AccountLinkActivity) host;
                final var ticket = (String) object;
                final var approveButton = activity.approveButton;
                // approveButton is a late-initialized property: reading it before it is set throws
                // here, so the throw null after it is never reached.
                if (approveButton == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("approveButton");
                    throw null;
                }
                // The button is disabled, dimmed to 55% alpha and relabelled before the call is
                // submitted, so its state shows the pending request.
                approveButton.setEnabled(false);
                final var button = activity.approveButton;
                if (button == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("approveButton");
                    throw null;
                }
                button.setAlpha(0.55f);
                final var approveButton2 = activity.approveButton;
                if (approveButton2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("approveButton");
                    throw null;
                }
                approveButton2.setText("正在授权…");
                final var repository = activity.repository;
                if (repository == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("repository");
                    throw null;
                }
                // ConfigSyncHandler gets the outcome of the LoginCall; text and the ticket payload
                // are passed to LoginCall in that order.
                final var handler = new ConfigSyncHandler(3, activity);
                repository.execute(handler, new LoginCall(repository, text, ticket, 2));
                break;
            }
            default: {
                final var activity = (AuthActivity) host;
                final var holder = (Ref.ObjectRef) object;
                final var repository = activity.repository;
                if (repository == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("repository");
                    throw null;
                }
                final var handler = new LoginStepHandler(activity, holder, 3);
                // A null text stops here with an exception, before anything is submitted to the
                // repository.
                Intrinsics.checkNotNullParameter(text, "ticket");
                repository.execute(handler, new SwitchCallable(repository, text, 4));
                break;
            }
        }
        // Every branch returns Unit.INSTANCE because Function0 requires an Object result.
        return Unit.INSTANCE;
    }
}
