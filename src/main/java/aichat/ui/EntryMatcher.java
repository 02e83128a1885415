/*
 * Provides three operations through one Function1, and mode selects which one runs. Mode 0 is a
 * predicate that reports whether a conversation's id equals key. Mode 1 returns a copy of a
 * message with key passed as the first copy argument. Every other mode returns a copy whose media
 * URL list gains key.
 */
package aichat.ui;

import app.aichat.ChatConversation;
import app.aichat.ChatMessage;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class EntryMatcher implements Function1 {
    public final int mode;
    public final String key;

    public EntryMatcher(String key, int mode) {
        this.mode = mode;
        this.key = key;
    }

    @Override
    public Object invoke(Object obj) {
        switch (mode) {
            case 0: {
                ChatConversation entry = (ChatConversation) obj;
                String id = key;
                Intrinsics.checkNotNullParameter(entry, "it");
                return Boolean.valueOf(Intrinsics.areEqual(entry.id, id));
            }
            case 1: {
                ChatMessage message = (ChatMessage) obj;
                Intrinsics.checkNotNullParameter(message, "it");
                return ChatMessage.copy(message, key, null, 27);
            }
            default: {
                ChatMessage message = (ChatMessage) obj;
                Intrinsics.checkNotNullParameter(message, "it");
                // plus appends key, then distinct drops repeats while keeping the first order. For
                // example, [a, b] with key b stays [a, b], and with key c it becomes [a, b, c].
                return ChatMessage.copy(message, null, CollectionsKt.distinct(CollectionsKt.plus(message.mediaUrls, key)), 23);
            }
        }
    }
}
