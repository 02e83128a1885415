/*
 * Immutable pair of balance and reserved points with value equality, hashing and toString; both
 * fields are primitives, so nothing is null-checked.
 */
package app.aichat;

public final class AiRechargeBalance {
    public final double balancePoints;
    public final double reservedPoints;

    public AiRechargeBalance(double balancePoints, double reservedPoints) {
        this.balancePoints = balancePoints;
        this.reservedPoints = reservedPoints;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AiRechargeBalance)) {
            return false;
        }
        AiRechargeBalance aiRechargeBalance = (AiRechargeBalance) obj;
        if (Double.compare(this.balancePoints, aiRechargeBalance.balancePoints) != 0) {
            return false;
        }
        // Double.compare makes two NaN amounts equal and keeps 0.0 apart from -0.0.
        return Double.compare(this.reservedPoints, aiRechargeBalance.reservedPoints) == 0;
    }

    @Override
    public final int hashCode() {
        // Example: with both amounts 0.0, each Double.hashCode is 0, so the result is 0*31+0 = 0.
        return Double.hashCode(this.reservedPoints) + (Double.hashCode(this.balancePoints) * 31);
    }

    @Override
    public final String toString() {
        return "AiRechargeBalance(balancePoints=" + this.balancePoints + ", reservedPoints=" + this.reservedPoints + ')';
    }
}
