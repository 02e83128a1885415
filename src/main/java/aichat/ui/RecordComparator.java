/*
 * Orders ChatConversation objects by updatedAt, newest first, by passing the second item before
 * the first to ChatUtils.compareNullable.
 */
package aichat.ui;

import app.aichat.ChatConversation;
import core.ChatUtils;

import java.util.Comparator;

public final class RecordComparator implements Comparator {
    public RecordComparator(int mode) {
        this.mode = mode;
    }

    // Newest conversations first
    @Override
    public final int compare(Object first, Object second) {
        // The default branch and mode 0 compare the same way, so mode has no effect.
        switch (this.mode) {
            default:
                return ChatUtils.compareNullable(((ChatConversation)second).updatedAt, ((ChatConversation)first).updatedAt);
                case 0:
                    return ChatUtils.compareNullable(((ChatConversation)second).updatedAt, ((ChatConversation)first).updatedAt);
            }
    }

    public final int mode;
}
