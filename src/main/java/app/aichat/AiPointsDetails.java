/*
 * Immutable value holding a points balance, a reserved amount and a list of items, with
 * value-based equality, hashing and a readable string form. Only items is null-checked at
 * construction, since the two amounts are primitives.
 */
package app.aichat;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class AiPointsDetails {
    public final double balancePoints;
    public final double reservedPoints;
    public final List items;

    public AiPointsDetails(double balancePoints, double reservedPoints, List items) {
        Intrinsics.checkNotNullParameter(items, "items");
        this.balancePoints = balancePoints;
        this.reservedPoints = reservedPoints;
        this.items = items;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AiPointsDetails)) {
            return false;
        }
        AiPointsDetails aiPointsDetails = (AiPointsDetails) obj;
        // Double.compare is used instead of ==, so NaN equals NaN and 0.0 differs from -0.0, which
        // matches how Double.hashCode treats the same values.
        if (Double.compare(this.balancePoints, aiPointsDetails.balancePoints) != 0) {
            return false;
        }
        if (Double.compare(this.reservedPoints, aiPointsDetails.reservedPoints) != 0) {
            return false;
        }
        return Intrinsics.areEqual(this.items, aiPointsDetails.items);
    }

    @Override
    public final int hashCode() {
        // Fields are combined in declaration order with multiplier 31:
        // 31*(31*h(balancePoints)+h(reservedPoints))+h(items).
        return this.items.hashCode() + ((Double.hashCode(this.reservedPoints) + (Double.hashCode(this.balancePoints) * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "AiPointsDetails(balancePoints=" + this.balancePoints + ", reservedPoints=" + this.reservedPoints + ", items=" + this.items + ')';
    }
}
