package app.aichat;

import androidx.lifecycle.f_2;
import checks.Preconditions;

/**
 * A single top-up order. All seven fields take part in equals, so two orders with the same orderNo
 * but a different message are unequal.
 */
public final class AiRechargeOrder {
    public final String orderNo;
    public final int points;
    /**
     * The amount is text and is compared as written. For example, "12" and "12.00" are unequal.
     */
    public final String amountRmb;
    public final String paymentMethod;
    public final String qrPayload;
    public final double balanceBefore;
    public final String message;

    /**
     * No argument is null-checked. hashCode calls orderNo.hashCode() and message.hashCode()
     * directly, so both must be non-null before hashing.
     */
    public AiRechargeOrder(String orderNo, int points, String amountRmb, String paymentMethod, String qrPayload, double balanceBefore, String message) {
        this.orderNo = orderNo;
        this.points = points;
        this.amountRmb = amountRmb;
        this.paymentMethod = paymentMethod;
        this.qrPayload = qrPayload;
        this.balanceBefore = balanceBefore;
        this.message = message;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AiRechargeOrder)) {
            return false;
        }
        AiRechargeOrder aiRechargeOrder = (AiRechargeOrder) obj;
        if (!Preconditions.areEqual(this.orderNo, aiRechargeOrder.orderNo)) {
            return false;
        }
        if (this.points != aiRechargeOrder.points) {
            return false;
        }
        if (!Preconditions.areEqual(this.amountRmb, aiRechargeOrder.amountRmb)) {
            return false;
        }
        if (!Preconditions.areEqual(this.paymentMethod, aiRechargeOrder.paymentMethod)) {
            return false;
        }
        if (!Preconditions.areEqual(this.qrPayload, aiRechargeOrder.qrPayload)) {
            return false;
        }
        // Double.compare keeps equals consistent with Double.hashCode for NaN and for -0.0.
        if (Double.compare(this.balanceBefore, aiRechargeOrder.balanceBefore) != 0) {
            return false;
        }
        return Preconditions.areEqual(this.message, aiRechargeOrder.message);
    }

    @Override
    public final int hashCode() {
        return this.message.hashCode() + ((Double.hashCode(this.balanceBefore) + f_2.a(this.qrPayload, f_2.a(this.paymentMethod, f_2.a(this.amountRmb, (Integer.hashCode(this.points) + (this.orderNo.hashCode() * 31)) * 31, 31), 31), 31)) * 31);
    }

    @Override
    public final String toString() {
        return "AiRechargeOrder(orderNo=" + this.orderNo + ", points=" + this.points + ", amountRmb=" + this.amountRmb + ", paymentMethod=" + this.paymentMethod + ", qrPayload=" + this.qrPayload + ", balanceBefore=" + this.balanceBefore + ", message=" + this.message + ')';
    }
}
