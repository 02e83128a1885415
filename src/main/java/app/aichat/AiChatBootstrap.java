/*
 * Immutable value holding a points balance and reserved amount, a recharge URL and catalog, a
 * default model id and a model list, with field-by-field equality, hashing and text form. copy
 * builds a new instance from an existing one: it takes the balance from its argument, picks the
 * reserved amount by a bit mask, and carries every other field over unchanged.
 */
package app.aichat;

import java.util.List;
import java.util.Objects;

import kotlin.jvm.internal.Intrinsics;

public final class AiChatBootstrap {
    public final double balancePoints;
    public final double reservedPoints;

    public final String rechargeUrl;
    public final AiRechargeCatalog recharge;

    public final String defaultModel;

    public final List models;

    /**
     * Bit 2 of mask selects source.reservedPoints and ignores the argument; with the bit clear the
     * argument wins, and balancePoints always comes from the argument. Example: copy(s, 10.0, 4.0,
     * 2) gives balance 10.0 and the reserved value of s, while mask 0 gives reserved 4.0.
     */
    public static AiChatBootstrap copy(AiChatBootstrap source, double balancePoints, double reservedPoints, int mask) {
        double reserved;
        if ((mask & 2) != 0) {
            reserved = source.reservedPoints;
        } else {
            reserved = reservedPoints;
        }

        return new AiChatBootstrap(balancePoints, reserved, source.rechargeUrl, source.recharge, source.defaultModel, source.models);
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AiChatBootstrap)) {
            return false;
        }
        AiChatBootstrap other = (AiChatBootstrap) obj;


        // Double.compare counts NaN as equal to NaN and 0.0 as different from -0.0, matching
        // Double.hashCode, so equal objects hash alike.
        if (Double.compare(balancePoints, other.balancePoints) != 0) {
            return false;
        }


        if (Double.compare(reservedPoints, other.reservedPoints) != 0) {
            return false;
        }


        if (!Intrinsics.areEqual(rechargeUrl, other.rechargeUrl)) {
            return false;
        }


        if (!Intrinsics.areEqual(recharge, other.recharge)) {
            return false;
        }


        if (!Intrinsics.areEqual(defaultModel, other.defaultModel)) {
            return false;
        }


        if (!Intrinsics.areEqual(models, other.models)) {
            return false;
        }

        return true;
    }


    public int hashCode() {

        int balanceHash = Double.hashCode(balancePoints) * 31;

        int reservedHash = (Double.hashCode(reservedPoints) + balanceHash) * 31;

        int urlHash = (reservedHash + Objects.hashCode(rechargeUrl)) * 31;

        int rechargeHash = (Objects.hashCode(recharge) + urlHash) * 31;

        int defaultModelHash = (rechargeHash + Objects.hashCode(defaultModel)) * 31;

        // models is dereferenced directly because the constructor rejects a null list; the other
        // references go through Objects.hashCode, which gives 0 for null.
        return models.hashCode() + defaultModelHash;
    }


    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("AiChatBootstrap(balancePoints=");
        builder.append(balancePoints);


        builder.append(", reservedPoints=");
        builder.append(reservedPoints);


        builder.append(", rechargeUrl=");
        builder.append(rechargeUrl);


        builder.append(", recharge=");
        builder.append(recharge);


        builder.append(", defaultModel=");
        builder.append(defaultModel);


        builder.append(", models=");
        builder.append(models);


        builder.append(")");
        return builder.toString();
    }


    public AiChatBootstrap(double balancePoints, double reservedPoints, String rechargeUrl, AiRechargeCatalog recharge,
            String defaultModel, List models) {

        Intrinsics.checkNotNullParameter(models, "models");

        this.balancePoints = balancePoints;

        this.reservedPoints = reservedPoints;

        this.rechargeUrl = rechargeUrl;

        this.recharge = recharge;

        this.defaultModel = defaultModel;

        this.models = models;

    }
}
