package aichat.ui;

import app.aichat.ChatConversation;
import core.ChatUtils;

import java.util.Comparator;

public final class RecordComparator implements Comparator {
    public RecordComparator(int n) {
        this.mode = n;
    }

    // Newest conversations first
    @Override
    public final int compare(Object obj, Object obj2) {
        switch (this.mode) {
            default:
                // The arguments are swapped, so a larger updatedAt sorts first. Every mode orders
                // the same way.
                return ChatUtils.compareNullable(((ChatConversation)obj2).updatedAt, ((ChatConversation)obj).updatedAt);
                case 0:
                    return ChatUtils.compareNullable(((ChatConversation)obj2).updatedAt, ((ChatConversation)obj).updatedAt);
            }
    }

    public final int mode;
}
