/*
 * Handles a long press on a conversation by asking for confirmation, showing the conversation's
 * title. Only the positive button runs DeleteEntryListener for that activity and conversation;
 * cancelling just closes the dialog.
 */
package aichat.ui;

import android.app.AlertDialog;
import android.view.View;

import app.aichat.ChatConversation;
import com.cyvevel.oww.aichat.MainActivity;

public final class ConversationDeleteListener implements android.view.View.OnLongClickListener {
    public ConversationDeleteListener(MainActivity activity, ChatConversation chatConversation) {
        this.activity = activity;
    this.conversation = chatConversation;
    }

    @Override
    public final boolean onLongClick(View view) {
        MainActivity activity = this.activity;
        ChatConversation conversation = this.conversation;
        new AlertDialog.Builder(activity).setMessage("删除对话“" + conversation.title + "”？")
                .setNegativeButton("取消", null)
                .setPositiveButton("删除", new DeleteEntryListener(activity, conversation))
            .show();
        // Returning true consumes the long press, so the view does not also treat it as a normal
        // click.
        return true;
    }

    public final MainActivity activity;
    public final ChatConversation conversation;
}
