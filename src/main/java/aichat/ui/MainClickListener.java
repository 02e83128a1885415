/*
 * Click handler for rows on the main screens. The payload is a ChatConversation, ModelGroup or
 * AiChatModel according to mode, and a payload of another type fails at the cast. Each branch
 * updates MainActivity state and then switches screens.
 */
package aichat.ui;

import android.view.View;

import app.aichat.AiChatModel;
import app.aichat.ChatConversation;
import app.aichat.ModelGroup;
import kotlin.collections.CollectionsKt;
import com.cyvevel.oww.aichat.MainActivity;

public final class MainClickListener implements android.view.View.OnClickListener {
    public MainClickListener(MainActivity activity, Object payload, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.payload = payload;
    }

    // mode 0: open a conversation, 1: open a model group, otherwise: pick a model
    @Override
    public final void onClick(View view) {
        int mode = this.mode;
        Object payload = this.payload;
        MainActivity activity = this.activity;
        switch (mode) {
                case 0:
                {
                    ChatConversation conversation = (ChatConversation)payload;
                    // Opening a conversation is ignored while replyInProgress is set.
                    if (!activity.replyInProgress) {
                        activity.currentConversationId = conversation.id;
                        // The message list is cleared and refilled from the conversation, and the
                        // draft is emptied, before the chat screen is shown.
                        activity.chatMessages.clear();
                        CollectionsKt.addAll(activity.chatMessages, conversation.messages);
                        activity.messageDraft = "";
                        activity.showScreen(Screen.CHAT);
                    } 
                    break;
                }
                case 1:
                {
                    ModelGroup modelGroup = (ModelGroup)payload;
                    // The group's label is stored as pendingModel before the models screen is
                    // shown.
                    activity.pendingModel = modelGroup.label;
                    activity.showScreen(Screen.MODELS);
                    break;
                }
                default:
                {
                    AiChatModel model = (AiChatModel)payload;
                    activity.selectedModel = model.id;
                    // The choice is saved under selected_model in the aichat_ui preferences, then
                    // applied, and the screen stored in returnScreen is shown again.
                    activity.getSharedPreferences("aichat_ui", 0).edit().putString("selected_model", model.id).apply();
                    activity.selectModel(model.id);
                    activity.showScreen(activity.returnScreen);
                    break;
                }
            }
    }

    public final int mode;
    public final MainActivity activity;
    public final Object payload;
}
