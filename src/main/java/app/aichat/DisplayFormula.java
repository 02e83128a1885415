/*
 * Immutable holder of a formula's content, prefix, suffix and nextIndex, with value equality; only
 * content is null-checked.
 */
package app.aichat;

import java.util.Objects;
import kotlin.jvm.internal.Intrinsics;

public final class DisplayFormula {
    public final String content;
    public final int nextIndex;
    public final String prefix;
    public final String suffix;

    /**
     * The constructor order is content, prefix, nextIndex, suffix. It differs from the field order
     * used by equals, hashCode and toString (content, nextIndex, prefix, suffix), so positional
     * callers must follow the constructor.
     */
    public DisplayFormula(String content, String prefix, int nextIndex, String suffix) {
        Intrinsics.checkNotNullParameter(content, "content");
        this.content = content;
        this.nextIndex = nextIndex;
        this.prefix = prefix;
        this.suffix = suffix;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DisplayFormula)) {
            return false;
        }
        DisplayFormula displayFormula = (DisplayFormula) obj;
        if (!Intrinsics.areEqual(this.content, displayFormula.content)) {
            return false;
        }
        if (this.nextIndex != displayFormula.nextIndex) {
            return false;
        }
        if (!Intrinsics.areEqual(this.prefix, displayFormula.prefix)) {
            return false;
        }
        return Intrinsics.areEqual(this.suffix, displayFormula.suffix);
    }

    @Override
    public final int hashCode() {
        // suffix is hashed directly and throws on null, while prefix goes through Objects.hashCode
        // and may be null.
        return this.suffix.hashCode() + ((Integer.hashCode(this.nextIndex) + (this.content.hashCode() * 31)) * 31 + Objects.hashCode(this.prefix)) * 31;
    }

    @Override
    public final String toString() {
        return "DisplayFormula(content=" + this.content + ", nextIndex=" + this.nextIndex + ", prefix=" + this.prefix + ", suffix=" + this.suffix + ')';
    }
}
