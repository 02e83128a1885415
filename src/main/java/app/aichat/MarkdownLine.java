/*
 * Immutable description of one parsed markdown line: its MarkdownLineKind, the content, optional
 * prefix and suffix strings, and a heading level. A mask in the constructor supplies defaults for
 * the last three arguments. Equality, hashing and toString use the fields in declaration order.
 */
package app.aichat;

import java.util.Objects;
import kotlin.jvm.internal.Intrinsics;

public final class MarkdownLine {
    public final MarkdownLineKind kind;
    public final String content;
    public final String prefix;
    public final int headingLevel;
    public final String suffix;

    // Each set bit of the mask replaces the matching argument with its default.
    public MarkdownLine(MarkdownLineKind kind, String content, String prefix, int headingLevel, String suffix, int mask) {
        // Only bits 4, 8 and 16 matter here (prefix, headingLevel, suffix); bits 1 and 2 change
        // nothing. Example: mask 28 gives prefix "", headingLevel 0 and suffix "".
        prefix = (mask & 4) != 0 ? "" : prefix;
        headingLevel = (mask & 8) != 0 ? 0 : headingLevel;
        suffix = (mask & 16) != 0 ? "" : suffix;
        // The checks run after the defaults, so a null prefix is accepted when bit 4 is set. kind
        // and suffix are not checked, but hashCode dereferences both.
        Intrinsics.checkNotNullParameter(content, "content");
        Intrinsics.checkNotNullParameter(prefix, "prefix");
        this.kind = kind;
        this.content = content;
        this.prefix = prefix;
        this.headingLevel = headingLevel;
        this.suffix = suffix;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof MarkdownLine)) {
            return false;
        }
        MarkdownLine markdownLine = (MarkdownLine) obj;
        if (this.kind != markdownLine.kind) {
            return false;
        }
        if (!Intrinsics.areEqual(this.content, markdownLine.content)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.prefix, markdownLine.prefix)) {
            return false;
        }
        if (this.headingLevel != markdownLine.headingLevel) {
            return false;
        }
        return Intrinsics.areEqual(this.suffix, markdownLine.suffix);
    }

    @Override
    public final int hashCode() {
        return this.suffix.hashCode() + ((Integer.hashCode(this.headingLevel) + ((this.kind.hashCode() * 31 + Objects.hashCode(this.content)) * 31 + Objects.hashCode(this.prefix)) * 31) * 31);
    }

    @Override
    public final String toString() {
        return "MarkdownLine(kind=" + this.kind + ", content=" + this.content + ", prefix=" + this.prefix + ", headingLevel=" + this.headingLevel + ", suffix=" + this.suffix + ')';
    }
}
