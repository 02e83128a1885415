/*
 * Sorts model groups, indexed models, conversations or strings in descending order, chosen by
 * kind. Each case pulls a key from both arguments: a version number from ModelUtils.versionNumber,
 * updatedAt, or a string length. It passes them to ChatUtils.compareNullable with the second
 * argument's key first.
 */
package app.aichat;

import java.util.Comparator;

import core.ChatUtils;
import kotlin.collections.IndexedValue;
import kotlin.collections.CollectionsKt;

public final class DescendingComparator implements Comparator {

    /**
     * Fixed at construction: 0 expects ModelGroup, 1 IndexedValue of AiChatModel, 2 and 3
     * ChatConversation, anything else String.
     */
    public final int kind;


    // Orders descending: the second argument is compared against the first.
    public final int compare(Object obj, Object obj2) {

        // Kind 0 compares groups using only the first model in each group.
        switch (this.kind) {
            case 0:
                ModelGroup rightGroup = (ModelGroup) obj2;
                // first throws on an empty models list, so every group compared must hold at least
                // one model.
                Long compareNullable = ModelUtils.versionNumber(((AiChatModel) CollectionsKt.first(rightGroup.models)).id,
                        ((AiChatModel) CollectionsKt.first(rightGroup.models)).displayName);
                ModelGroup leftGroup = (ModelGroup) obj;


                return ChatUtils.compareNullable(compareNullable,
                        ModelUtils.versionNumber(((AiChatModel) CollectionsKt.first(leftGroup.models)).id,
                                ((AiChatModel) CollectionsKt.first(leftGroup.models)).displayName));

            // Kind 1 uses the same version key on IndexedValue values holding AiChatModel, so the
            // newest version comes first.
            case 1:
                IndexedValue rightItem = (IndexedValue) obj2;

                Long compareNullable2 = ModelUtils.versionNumber(((AiChatModel) rightItem.getValue()).id,
                        ((AiChatModel) rightItem.getValue()).displayName);

                IndexedValue leftItem = (IndexedValue) obj;


                return ChatUtils.compareNullable(compareNullable2,
                        ModelUtils.versionNumber(((AiChatModel) leftItem.getValue()).id, ((AiChatModel) leftItem.getValue()).displayName));

            // Kinds 2 and 3 are identical: the conversation with the later updatedAt comes first.
            case 2:

                return ChatUtils.compareNullable(((ChatConversation) obj2).updatedAt, ((ChatConversation) obj).updatedAt);
            case 3:
                return ChatUtils.compareNullable(((ChatConversation) obj2).updatedAt, ((ChatConversation) obj).updatedAt);
            // Any other kind compares string lengths, so longer strings come first.
            default:


                // A null element throws on length() before any comparison.
                return ChatUtils.compareNullable((((String) obj2).length()), ((String) obj).length());
        }
    }


    /**
     * kind decides which element type is expected. Passing another type throws ClassCastException.
     */
    public DescendingComparator(int kind) {

        this.kind = kind;

    }
}
