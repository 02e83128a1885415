/*
 * Runs one of two navigation actions from the main screen, chosen by kind, as a no-argument Kotlin
 * callback. Both actions send a signed-out user (null session) to AuthActivity first. Kind 0 opens
 * the models screen with home as its return target, and any other kind starts a fresh chat.
 */
package aichat.ui;

import android.content.Intent;

import app.auth.AuthSession;
import com.cyvevel.oww.aichat.MainActivity;
import com.cyvevel.oww.aichat.auth.AuthActivity;
import java.util.UUID;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class MainNavigationAction implements Function0 {
    public final int kind;
    public final MainActivity activity;
    public final AuthSession session;

    public MainNavigationAction(AuthSession authSession, MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.session = authSession;
        this.activity = mainActivity;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        Unit unit = Unit.INSTANCE;
        AuthSession authSession = this.session;
        MainActivity mainActivity = this.activity;
        // Only kind 0 is special; every other value, including a negative one, takes the new-chat
        // branch.
        switch (this.kind) {
            case 0:
                if (authSession == null) {
                    mainActivity.startActivity(new Intent(mainActivity, AuthActivity.class));
                } else {
                    mainActivity.openWithReturn(Screen.MODELS, Screen.HOME);
                }
                return unit;
            default:
                if (authSession == null) {
                    mainActivity.startActivity(new Intent(mainActivity, AuthActivity.class));
                } else if (mainActivity.replyInProgress) {
                    mainActivity.showMessageDialog("请先停止当前生成");
                } else {
                    // A random UUID becomes the new conversation id. The message list and the
                    // draft are emptied before the chat screen is shown, so that screen starts
                    // blank.
                    mainActivity.currentConversationId = UUID.randomUUID().toString();
                    mainActivity.chatMessages.clear();
                    mainActivity.messageDraft = "";
                    mainActivity.showScreen(Screen.CHAT);
                }
                return unit;
        }
    }
}
