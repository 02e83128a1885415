/*
 * Handles the confirm button of a delete dialog for one conversation. It removes every history
 * entry with that conversation's id and clears the open chat if that chat was the one deleted. It
 * then saves the history for a signed-in account and returns to the home screen.
 */
package aichat.ui;

import android.content.DialogInterface;

import com.cyvevel.oww.aichat.MainActivity;

import app.aichat.ChatConversation;
import app.auth.SecureStore;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;

public final class DeleteEntryListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final ChatConversation entry;

    public DeleteEntryListener(MainActivity activity, ChatConversation entry) {
        this.activity = activity;
        this.entry = entry;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String id = this.entry.id;
        MainActivity activity = this.activity;
        ArrayList<ChatConversation> history = activity.historyList;
        // EntryMatcher mode 0 compares ids, so every entry sharing the id is removed, duplicates
        // included.
        CollectionsKt.removeAll(history, new EntryMatcher(id, 0));
        // If the open conversation was deleted, its id is reset to empty and its messages are
        // dropped, so the chat view no longer shows it.
        if (Intrinsics.areEqual(activity.currentConversationId, id)) {
            activity.currentConversationId = "";
            activity.chatMessages.clear();
        }
        // Only a positive account id is saved. At zero or below, the deletion stays in memory
        // only.
        if (activity.accountId > 0) {
            SecureStore store = activity.historyStore;
            if (store != null) {
                store.saveHistory(activity.accountId, history);
            } else {
                // An unset historyStore throws here, after the in-memory list has already changed.
                Intrinsics.throwUninitializedPropertyAccessException("historyStore");
                throw null;
            }
        }
        activity.showScreen(Screen.HOME);
    }
}
