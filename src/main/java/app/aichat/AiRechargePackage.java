/*
 * Immutable description of one recharge package: id, points, a label and the strings
 * listAmountRmb, discountRate and amountRmb. Values are stored exactly as passed, with no null
 * checks or arithmetic between them, so no amount is derived from points or rate here. Equality
 * and hashing cover all six fields in declaration order.
 */
package app.aichat;

import java.util.Objects;
import kotlin.jvm.internal.Intrinsics;

public final class AiRechargePackage {
    public final String id;
    public final int points;
    public final String label;
    public final String listAmountRmb;
    public final String discountRate;
    public final String amountRmb;

    public AiRechargePackage(String id, int points, String label, String listAmountRmb, String discountRate, String amountRmb) {
        this.id = id;
        this.points = points;
        this.label = label;
        this.listAmountRmb = listAmountRmb;
        this.discountRate = discountRate;
        this.amountRmb = amountRmb;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AiRechargePackage)) {
            return false;
        }
        AiRechargePackage aiRechargePackage = (AiRechargePackage) obj;
        // id is compared first, but two packages with the same id are still unequal if any other
        // field differs.
        if (!Intrinsics.areEqual(this.id, aiRechargePackage.id)) {
            return false;
        }
        if (this.points != aiRechargePackage.points) {
            return false;
        }
        if (!Intrinsics.areEqual(this.label, aiRechargePackage.label)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.listAmountRmb, aiRechargePackage.listAmountRmb)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.discountRate, aiRechargePackage.discountRate)) {
            return false;
        }
        return Intrinsics.areEqual(this.amountRmb, aiRechargePackage.amountRmb);
    }

    @Override
    public final int hashCode() {
        // id and amountRmb are dereferenced directly, so hashCode throws NullPointerException if
        // either is null. label, listAmountRmb and discountRate may be null.
        return this.amountRmb.hashCode() + ((((Integer.hashCode(this.points) + (this.id.hashCode() * 31)) * 31 + Objects.hashCode(this.label)) * 31 + Objects.hashCode(this.listAmountRmb)) * 31 + Objects.hashCode(this.discountRate)) * 31;
    }

    @Override
    public final String toString() {
        return "AiRechargePackage(id=" + this.id + ", points=" + this.points + ", label=" + this.label + ", listAmountRmb=" + this.listAmountRmb + ", discountRate=" + this.discountRate + ", amountRmb=" + this.amountRmb + ')';
    }
}
