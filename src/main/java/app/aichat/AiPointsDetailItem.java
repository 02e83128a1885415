/*
 * Immutable record of one points ledger entry: an id, an entry type, the change in points and the
 * balance and reserved totals after it, a description, creation time text, a model, four token
 * counts and two charge figures. Values are stored as passed; equals, hashCode and toString all
 * visit the fields in declaration order, so a new field has to be added to each of them and to the
 * constructor.
 */
package app.aichat;

import java.util.Objects;

import kotlin.jvm.internal.Intrinsics;

public final class AiPointsDetailItem {

    /**
     * Compared first in equals, so entries with different ids are unequal without the other
     * thirteen fields being read.
     */
    public final long id;


    public final String type;


    public final double deltaPoints;


    public final double balanceAfter;


    public final double reservedAfter;


    public final String description;


    /**
     * Kept as text and never parsed; equality and hashing treat it as a plain string, so
     * differently formatted strings compare unequal.
     */
    public final String createdAt;


    public final String model;


    /**
     * The four token counts are longs compared with != in equals and folded with Long.hashCode,
     * which xors the high and low 32 bits.
     */
    public final long inputTokens;


    public final long cachedInputTokens;


    public final long cacheWriteTokens;


    public final long outputTokens;


    public final double chargedPoints;


    public final double aistationCost;


    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AiPointsDetailItem)) {
            return false;
        }
        AiPointsDetailItem other = (AiPointsDetailItem) obj;


        if (id != other.id) {
            return false;
        }


        if (!Intrinsics.areEqual(type, other.type)) {
            return false;
        }


        // Double.compare treats NaN as equal to itself and separates 0.0 from -0.0, in step with
        // the Double.hashCode used for the same fields.
        if (Double.compare(deltaPoints, other.deltaPoints) != 0) {
            return false;
        }


        if (Double.compare(balanceAfter, other.balanceAfter) != 0) {
            return false;
        }


        if (Double.compare(reservedAfter, other.reservedAfter) != 0) {
            return false;
        }


        if (!Intrinsics.areEqual(description, other.description)) {
            return false;
        }


        if (!Intrinsics.areEqual(createdAt, other.createdAt)) {
            return false;
        }


        if (!Intrinsics.areEqual(model, other.model)) {
            return false;
        }


        if (inputTokens != other.inputTokens) {
            return false;
        }


        if (cachedInputTokens != other.cachedInputTokens) {
            return false;
        }


        if (cacheWriteTokens != other.cacheWriteTokens) {
            return false;
        }


        if (outputTokens != other.outputTokens) {
            return false;
        }


        if (Double.compare(chargedPoints, other.chargedPoints) != 0) {
            return false;
        }


        if (Double.compare(aistationCost, other.aistationCost) != 0) {
            return false;
        }

        return true;
    }


    public int hashCode() {

        // Worked example: id 5 gives Long.hashCode 5, so idHash is 155; with type null
        // Objects.hashCode gives 0 and typeHash is 155 * 31 = 4805.
        int idHash = Long.hashCode(id) * 31;

        // Each nullable string is folded through Objects.hashCode with the running hash and 31.
        int typeHash = (idHash + Objects.hashCode(type)) * 31;

        int deltaHash = (Double.hashCode(deltaPoints) + typeHash) * 31;

        int balanceHash = (Double.hashCode(balanceAfter) + deltaHash) * 31;

        int reservedHash = (Double.hashCode(reservedAfter) + balanceHash) * 31;

        int descriptionHash = (reservedHash + Objects.hashCode(description)) * 31;

        int createdAtHash = (descriptionHash + Objects.hashCode(createdAt)) * 31;

        int modelHash = (createdAtHash + Objects.hashCode(model)) * 31;

        int inputHash = (Long.hashCode(inputTokens) + modelHash) * 31;

        int cachedHash = (Long.hashCode(cachedInputTokens) + inputHash) * 31;

        int cacheWriteHash = (Long.hashCode(cacheWriteTokens) + cachedHash) * 31;

        int outputHash = (Long.hashCode(outputTokens) + cacheWriteHash) * 31;

        int chargedHash = (Double.hashCode(chargedPoints) + outputHash) * 31;

        // aistationCost is added last with no final multiply, so each earlier field has been
        // multiplied by 31 once for every field that follows it.
        return Double.hashCode(aistationCost) + chargedHash;
    }


    public String toString() {
        StringBuilder builder = new StringBuilder();

        // Output has the shape AiPointsDetailItem(id=..., type=..., ...), with null strings
        // printed as "null" by StringBuilder.append.
        builder.append("AiPointsDetailItem(id=");

        builder.append(id);


        builder.append(", type=");

        builder.append(type);


        builder.append(", deltaPoints=");

        builder.append(deltaPoints);


        builder.append(", balanceAfter=");

        builder.append(balanceAfter);


        builder.append(", reservedAfter=");

        builder.append(reservedAfter);


        builder.append(", description=");

        builder.append(description);


        builder.append(", createdAt=");

        builder.append(createdAt);


        builder.append(", model=");

        builder.append(model);


        builder.append(", inputTokens=");

        builder.append(inputTokens);


        builder.append(", cachedInputTokens=");

        builder.append(cachedInputTokens);


        builder.append(", cacheWriteTokens=");

        builder.append(cacheWriteTokens);


        builder.append(", outputTokens=");

        builder.append(outputTokens);


        builder.append(", chargedPoints=");

        builder.append(chargedPoints);


        builder.append(", aistationCost=");

        builder.append(aistationCost);


        builder.append(")");
        return builder.toString();
    }


    /**
     * No argument is checked, so any string may be null and counts or points may be negative;
     * equals, hashCode and toString here all accept null strings.
     */
    public AiPointsDetailItem(long id, String type, double deltaPoints, double balanceAfter, double reservedAfter,
                              String description, String createdAt, String model, long inputTokens, long cachedInputTokens,
                              long cacheWriteTokens, long outputTokens, double chargedPoints, double aistationCost) {

        this.id = id;

        this.type = type;

        this.deltaPoints = deltaPoints;

        this.balanceAfter = balanceAfter;

        this.reservedAfter = reservedAfter;

        this.description = description;

        this.createdAt = createdAt;

        this.model = model;

        this.inputTokens = inputTokens;

        this.cachedInputTokens = cachedInputTokens;

        this.cacheWriteTokens = cacheWriteTokens;

        this.outputTokens = outputTokens;

        this.chargedPoints = chargedPoints;

        this.aistationCost = aistationCost;

    }
}
