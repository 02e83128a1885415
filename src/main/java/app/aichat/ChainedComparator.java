/*
 * Multi-key ordering for model lists: kinds 0 and 1 compare ModelGroup objects, while kinds 2, 3
 * and any other value compare IndexedValue items holding an AiChatModel. Each kind first asks its
 * primary comparator and applies its own key only on a tie, so an outer comparator's key ranks
 * below every key nested inside it.
 */
package app.aichat;

import java.util.Comparator;

import core.ChatUtils;
import kotlin.collections.IndexedValue;

/**
 * Each kind expects a specific primary type: kinds 0 and 2 wrap a DescendingComparator, and the
 * rest wrap another ChainedComparator. Stacking them builds multi-key orders.
 */
public final class ChainedComparator implements Comparator {
    /**
     * Selects the tie-break key; any value other than 0 through 3 takes the default branch.
     */
    public final int kind;

    public final Comparator primary;


    // Falls back to a secondary key when the primary comparator reports a tie.
    public final int compare(Object left, Object right) {
        switch (this.kind) {
            case 0:
                // A primary of the wrong type, or elements of the wrong type, throw
                // ClassCastException at these casts.
                DescendingComparator groupOrder = (DescendingComparator) this.primary;
                int groupResult = groupOrder.compare(left, right);

                if (groupResult == 0) {
                    // A tie on the primary order is broken by the vendor rank of each group label,
                    // in the order ChatUtils.compareNullable gives.
                    int leftRank = ModelUtils.vendorRank(((ModelGroup) left).label);
                    ModelGroup rightGroup = (ModelGroup) right;
                    groupResult = ChatUtils.compareNullable(leftRank, ModelUtils.vendorRank(rightGroup.label));

                }
                return groupResult;
            case 1:
                ChainedComparator rankOrder = (ChainedComparator) this.primary;
                int labelResult = rankOrder.compare(left, right);


                if (labelResult == 0) {
                    String leftLabel = ((ModelGroup) left).label;
                    ModelGroup labelGroup = (ModelGroup) right;
                    // Label text is the key here, so two groups equal on every nested key fall
                    // back to the order of their labels.
                    labelResult = ChatUtils.compareNullable(leftLabel, labelGroup.label);

                }
                return labelResult;
            case 2:
                int vendorResult = ((DescendingComparator) this.primary).compare(left, right);


                if (vendorResult == 0) {
                    int leftVendorRank = ModelUtils.vendorRank(ModelUtils.vendorOf((AiChatModel) ((IndexedValue) left).getValue()));
                    IndexedValue vendorItem = (IndexedValue) right;

                    vendorResult = ChatUtils.compareNullable(leftVendorRank,
                            ModelUtils.vendorRank(ModelUtils.vendorOf((AiChatModel) vendorItem.getValue())));

                }
                return vendorResult;
            case 3:
                ChainedComparator tierOrder = (ChainedComparator) this.primary;
                int indexResult = tierOrder.compare(left, right);


                if (indexResult == 0) {
                    int leftIndex = ((IndexedValue) left).getIndex();
                    IndexedValue indexItem = (IndexedValue) right;

                    // Comparing original list positions means items equal on every earlier key
                    // keep their input order.
                    indexResult = ChatUtils.compareNullable(leftIndex, indexItem.getIndex());

                }
                return indexResult;
            default:
                ChainedComparator innerOrder = (ChainedComparator) this.primary;
                int tierResult = innerOrder.compare(left, right);

                if (tierResult == 0) {
                    IndexedValue rightItem = (IndexedValue) right;

                    AiChatModel rightModel = (AiChatModel) rightItem.getValue();

                    // The right tier is passed to compareNullable before the left one, the reverse
                    // of the other branches, so this key sorts tiers opposite to that helper's
                    // natural order.
                    int rightTier = ModelUtils.tierRank(rightModel.id, rightModel.displayName);
                    IndexedValue leftItem = (IndexedValue) left;


                    AiChatModel leftModel = (AiChatModel) leftItem.getValue();


                    tierResult = ChatUtils.compareNullable(rightTier, ModelUtils.tierRank(leftModel.id, leftModel.displayName));

                }
                return tierResult;
        }
    }


    public ChainedComparator(Comparator primary, int kind) {

        this.kind = kind;
        this.primary = primary;

    }
}
