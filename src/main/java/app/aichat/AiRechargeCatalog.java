/*
 * Immutable snapshot of recharge settings: the paymentReady flag, the pointsPerYuan ratio, a
 * minimum and maximum points value, discount threshold and rate kept as strings, and a list of
 * packages. Only packages is null-checked. The two discount strings may be null, and
 * Objects.hashCode makes a null contribute 0. Equality, hashing and toString all cover every field
 * in declaration order.
 */
package app.aichat;

import java.util.List;

import java.util.Objects;
import kotlin.jvm.internal.Intrinsics;

public final class AiRechargeCatalog {
    public final boolean paymentReady;
    public final int pointsPerYuan;
    /**
     * Nothing here checks that minimumPoints is not above maximumPoints; both are stored as
     * passed.
     */
    public final int minimumPoints;
    public final int maximumPoints;
    /**
     * Held as text, so equals compares exact strings: "100" and "100.0" count as different.
     */
    public final String discountThresholdRmb;
    public final String discountRate;
    public final List packages;

    public AiRechargeCatalog(boolean paymentReady, int pointsPerYuan, int minimumPoints, int maximumPoints, String discountThresholdRmb, String discountRate, List packages) {
        Intrinsics.checkNotNullParameter(packages, "packages");
        this.paymentReady = paymentReady;
        this.pointsPerYuan = pointsPerYuan;
        this.minimumPoints = minimumPoints;
        this.maximumPoints = maximumPoints;
        this.discountThresholdRmb = discountThresholdRmb;
        this.discountRate = discountRate;
        this.packages = packages;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AiRechargeCatalog)) {
            return false;
        }
        AiRechargeCatalog aiRechargeCatalog = (AiRechargeCatalog) obj;
        if (this.paymentReady != aiRechargeCatalog.paymentReady) {
            return false;
        }
        if (this.pointsPerYuan != aiRechargeCatalog.pointsPerYuan) {
            return false;
        }
        if (this.minimumPoints != aiRechargeCatalog.minimumPoints) {
            return false;
        }
        if (this.maximumPoints != aiRechargeCatalog.maximumPoints) {
            return false;
        }
        if (!Intrinsics.areEqual(this.discountThresholdRmb, aiRechargeCatalog.discountThresholdRmb)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.discountRate, aiRechargeCatalog.discountRate)) {
            return false;
        }
        return Intrinsics.areEqual(this.packages, aiRechargeCatalog.packages);
    }

    @Override
    public final int hashCode() {
        // Nests 31-multiplier steps in field order: the boolean, the three ints, the two nullable
        // strings, then packages. Each earlier partial sum is multiplied by 31 before the next
        // field's hash is added.
        return this.packages.hashCode() + (((Integer.hashCode(this.maximumPoints) + ((Integer.hashCode(this.minimumPoints) + ((Integer.hashCode(this.pointsPerYuan) + (Boolean.hashCode(this.paymentReady) * 31)) * 31)) * 31)) * 31 + Objects.hashCode(this.discountThresholdRmb)) * 31 + Objects.hashCode(this.discountRate)) * 31;
    }

    @Override
    public final String toString() {
        return "AiRechargeCatalog(paymentReady=" + this.paymentReady + ", pointsPerYuan=" + this.pointsPerYuan + ", minimumPoints=" + this.minimumPoints + ", maximumPoints=" + this.maximumPoints + ", discountThresholdRmb=" + this.discountThresholdRmb + ", discountRate=" + this.discountRate + ", packages=" + this.packages + ')';
    }
}
