/*
 * Immutable result of decoding one streamed event: text, media URLs, an error code, an error
 * message and a terminal flag. The single constructor takes a mask so callers can leave arguments
 * out. The defaults are empty strings, an empty list and false. Equality and hashing cover all
 * five fields.
 */
package app.aichat;

import java.util.List;

import java.util.Objects;
import kotlin.jvm.internal.Intrinsics;

public final class DecodedStreamEvent {
    public final String text;
    public final List mediaUrls;
    public final String errorCode;
    public final String errorMessage;
    public final boolean terminal;

    // Each set bit of the mask replaces the matching argument with its default.
    public DecodedStreamEvent(String text, List mediaUrls, String errorCode, String errorMessage, boolean terminal, int mask) {
        // Bits are 1 for text, 2 for mediaUrls, 4 for errorCode, 8 for errorMessage and 16 for
        // terminal. Example: mask 30 keeps only the given text and yields an empty list, "" for
        // both error fields and terminal false.
        text = (mask & 1) != 0 ? "" : text;
        mediaUrls = (mask & 2) != 0 ? kotlin.collections.EmptyList.INSTANCE : mediaUrls;
        // The check runs after the defaults, so a null text passes only when bit 1 is set.
        // mediaUrls is not checked, but hashCode calls it directly.
        Intrinsics.checkNotNullParameter(text, "text");
        errorCode = (mask & 4) != 0 ? "" : errorCode;
        errorMessage = (mask & 8) != 0 ? "" : errorMessage;
        terminal = (mask & 16) != 0 ? false : terminal;
        this.text = text;
        this.mediaUrls = mediaUrls;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.terminal = terminal;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DecodedStreamEvent)) {
            return false;
        }
        DecodedStreamEvent decodedStreamEvent = (DecodedStreamEvent) obj;
        if (!Intrinsics.areEqual(this.text, decodedStreamEvent.text)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.mediaUrls, decodedStreamEvent.mediaUrls)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.errorCode, decodedStreamEvent.errorCode)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.errorMessage, decodedStreamEvent.errorMessage)) {
            return false;
        }
        return this.terminal == decodedStreamEvent.terminal;
    }

    @Override
    public final int hashCode() {
        return Boolean.hashCode(this.terminal) + (((this.mediaUrls.hashCode() + (this.text.hashCode() * 31)) * 31 + Objects.hashCode(this.errorCode)) * 31 + Objects.hashCode(this.errorMessage)) * 31;
    }

    @Override
    public final String toString() {
        return "DecodedStreamEvent(text=" + this.text + ", mediaUrls=" + this.mediaUrls + ", errorCode=" + this.errorCode + ", errorMessage=" + this.errorMessage + ", terminal=" + this.terminal + ')';
    }
}
