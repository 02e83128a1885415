package app.aichat;

import java.util.Comparator;

import core.ChatUtils;
import collections.IndexedItem;
import collections.ListUtils2;

public final class ModelOrderComparator implements Comparator {

    public final int kind;


    // Orders descending: the second argument is compared against the first.
    public final int compare(Object obj, Object obj2) {

        // Kind 0 compares groups using only the first model in each group.
        switch (this.kind) {
            case 0:
                ModelGroup rightGroup = (ModelGroup) obj2;
                Long compareNullable = ModelUtilsKt.versionNumber(((AiChatModel) ListUtils2.first(rightGroup.models)).id,
                        ((AiChatModel) ListUtils2.first(rightGroup.models)).displayName);
                ModelGroup leftGroup = (ModelGroup) obj;


                return ChatUtils.compareNullable(compareNullable,
                        ModelUtilsKt.versionNumber(((AiChatModel) ListUtils2.first(leftGroup.models)).id,
                                ((AiChatModel) ListUtils2.first(leftGroup.models)).displayName));

            // Kind 1 uses the same version key on IndexedItem values holding AiChatModel, so the
            // newest version comes first.
            case 1:
                IndexedItem rightItem = (IndexedItem) obj2;

                Long compareNullable2 = ModelUtilsKt.versionNumber(((AiChatModel) rightItem.value).id,
                        ((AiChatModel) rightItem.value).displayName);

                IndexedItem leftItem = (IndexedItem) obj;


                return ChatUtils.compareNullable(compareNullable2,
                        ModelUtilsKt.versionNumber(((AiChatModel) leftItem.value).id, ((AiChatModel) leftItem.value).displayName));

            // Kinds 2 and 3 are identical: the conversation with the later updatedAt comes first.
            case 2:

                return ChatUtils.compareNullable(((ChatConversation) obj2).updatedAt, ((ChatConversation) obj).updatedAt);
            case 3:
                return ChatUtils.compareNullable(((ChatConversation) obj2).updatedAt, ((ChatConversation) obj).updatedAt);
            // Any other kind compares string lengths, so longer strings come first.
            default:


                return ChatUtils.compareNullable((((String) obj2).length()), ((String) obj).length());
        }
    }


    /**
     * kind decides which element type is expected. Passing another type throws ClassCastException.
     */
    public ModelOrderComparator(int i) {

        this.kind = i;

    }
}
