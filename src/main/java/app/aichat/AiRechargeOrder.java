/*
 * Immutable record of a recharge order: its number, points, amount as text, payment method, a QR
 * payload string, the balance before the order and a message. No constructor argument is
 * null-checked, so each reference field holds whatever was passed, null included. equals compares
 * the fields one by one in declaration order, and toString prints them all.
 */
package app.aichat;

import java.util.Objects;
import kotlin.jvm.internal.Intrinsics;

public final class AiRechargeOrder {
    public final String orderNo;
    public final int points;
    public final String amountRmb;
    public final String paymentMethod;
    public final String qrPayload;
    public final double balanceBefore;
    public final String message;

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
        if (!Intrinsics.areEqual(this.orderNo, aiRechargeOrder.orderNo)) {
            return false;
        }
        if (this.points != aiRechargeOrder.points) {
            return false;
        }
        if (!Intrinsics.areEqual(this.amountRmb, aiRechargeOrder.amountRmb)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.paymentMethod, aiRechargeOrder.paymentMethod)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.qrPayload, aiRechargeOrder.qrPayload)) {
            return false;
        }
        // Double.compare makes two NaN balances equal and separates 0.0 from -0.0.
        if (Double.compare(this.balanceBefore, aiRechargeOrder.balanceBefore) != 0) {
            return false;
        }
        return Intrinsics.areEqual(this.message, aiRechargeOrder.message);
    }

    @Override
    public final int hashCode() {
        // orderNo and message are hashed by direct call, so hashCode needs both to be non-null and
        // otherwise throws NullPointerException. amountRmb, paymentMethod and qrPayload go through
        // Objects.hashCode and may be null.
        return this.message.hashCode() + ((Double.hashCode(this.balanceBefore) + ((((Integer.hashCode(this.points) + (this.orderNo.hashCode() * 31)) * 31 + Objects.hashCode(this.amountRmb)) * 31 + Objects.hashCode(this.paymentMethod)) * 31 + Objects.hashCode(this.qrPayload)) * 31) * 31);
    }

    @Override
    public final String toString() {
        return "AiRechargeOrder(orderNo=" + this.orderNo + ", points=" + this.points + ", amountRmb=" + this.amountRmb + ", paymentMethod=" + this.paymentMethod + ", qrPayload=" + this.qrPayload + ", balanceBefore=" + this.balanceBefore + ", message=" + this.message + ')';
    }
}
