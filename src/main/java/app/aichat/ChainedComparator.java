package app.aichat;

import java.util.Comparator;

import core.ChatUtils;
import kotlin.collections.IndexedValue;

/**
 * Each kind expects a specific primary type: kinds 0 and 2 wrap a DescendingComparator, and the
 * rest wrap another ChainedComparator. Stacking them builds multi-key orders.
 */
public final class ChainedComparator implements Comparator {
    public final int kind;

    public final Comparator primary;


    // Falls back to a secondary key when the primary comparator reports a tie.
    public final int compare(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                DescendingComparator groupOrder = (DescendingComparator) this.primary;
                int compare = groupOrder.compare(obj, obj2);

                if (compare == 0) {
                    int leftRank = ModelUtils.vendorRank(((ModelGroup) obj).label);
                    ModelGroup rightGroup = (ModelGroup) obj2;
                    // Vendor rank is ascending, so a lower rank comes first. For example, GPT (0)
                    // sorts before Claude (1).
                    compare = ChatUtils.compareNullable(leftRank, ModelUtils.vendorRank(rightGroup.label));

                }
                return compare;
            case 1:
                ChainedComparator rankOrder = (ChainedComparator) this.primary;
                int compare2 = rankOrder.compare(obj, obj2);


                if (compare2 == 0) {
                    String leftLabel = ((ModelGroup) obj).label;
                    ModelGroup labelGroup = (ModelGroup) obj2;
                    // Remaining ties are broken by label in natural String order.
                    compare2 = ChatUtils.compareNullable(leftLabel, labelGroup.label);

                }
                return compare2;
            case 2:
                int compare3 = ((DescendingComparator) this.primary).compare(obj, obj2);


                if (compare3 == 0) {
                    // The vendor is derived from the model with vendorOf rather than read from a
                    // group label.
                    int leftVendorRank = ModelUtils.vendorRank(ModelUtils.vendorOf((AiChatModel) ((IndexedValue) obj).getValue()));
                    IndexedValue vendorItem = (IndexedValue) obj2;

                    compare3 = ChatUtils.compareNullable(leftVendorRank,
                            ModelUtils.vendorRank(ModelUtils.vendorOf((AiChatModel) vendorItem.getValue())));

                }
                return compare3;
            case 3:
                ChainedComparator vendorOrder = (ChainedComparator) this.primary;
                int compare4 = vendorOrder.compare(obj, obj2);


                if (compare4 == 0) {
                    int leftIndex = ((IndexedValue) obj).getIndex();
                    IndexedValue indexItem = (IndexedValue) obj2;

                    // The original index settles any remaining tie, so equal items keep their
                    // input order and the sort is deterministic.
                    compare4 = ChatUtils.compareNullable(leftIndex, indexItem.getIndex());

                }
                return compare4;
            default:
                ChainedComparator innerOrder = (ChainedComparator) this.primary;
                int compare5 = innerOrder.compare(obj, obj2);

                if (compare5 == 0) {
                    IndexedValue rightItem = (IndexedValue) obj2;

                    AiChatModel rightModel = (AiChatModel) rightItem.getValue();

                    // Tier is compared right against left, so larger tiers come first. For
                    // example, "opus" (6) sorts before "haiku" (3).
                    int rightTier = ModelUtils.tierRank(rightModel.id, rightModel.displayName);
                    IndexedValue leftItem = (IndexedValue) obj;


                    AiChatModel leftModel = (AiChatModel) leftItem.getValue();


                    compare5 = ChatUtils.compareNullable(rightTier, ModelUtils.tierRank(leftModel.id, leftModel.displayName));

                }
                return compare5;
        }
    }


    public ChainedComparator(Comparator comparator, int i) {

        this.kind = i;
        this.primary = comparator;

    }
}
