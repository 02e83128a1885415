/*
 * Holds raw image bytes with their MIME type and maps that type to a file extension, returning
 * "png" for any type it does not recognise.
 */
package app.aichat;

import java.util.Arrays;

import kotlin.jvm.internal.Intrinsics;

public final class SafeImageAsset {
    public final byte[] bytes;
    public final String mimeType;

    public SafeImageAsset(byte[] bytes, String mimeType) {
        this.bytes = bytes;
        this.mimeType = mimeType;
    }

    public final String fileExtension() {
        String type = this.mimeType;
        // Each case checks the exact string with equals after the hash match, since distinct
        // strings can share a hash; a failed check returns "png". Requires a non-null mimeType.
        switch (type.hashCode()) {
            case -1487394660:
                if (type.equals("image/jpeg")) {
                    return "jpg";
                }
                return "png";
            case -1487018032:
                if (type.equals("image/webp")) {
                    return "webp";
                }
                return "png";
            case -879267568:
                if (type.equals("image/gif")) {
                    return "gif";
                }
                return "png";
            default:
                return "png";
        }
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SafeImageAsset)) {
            return false;
        }
        SafeImageAsset image = (SafeImageAsset) obj;
        if (!Intrinsics.areEqual(this.bytes, image.bytes)) {
            return false;
        }
        return Intrinsics.areEqual(this.mimeType, image.mimeType);
    }

    public final int hashCode() {
        // Arrays.hashCode hashes the byte contents and gives 0 for a null array; mimeType must be
        // non-null here.
        int result = Arrays.hashCode(this.bytes) * 31;
        return this.mimeType.hashCode() + result;
    }

    public final String toString() {
        return "SafeImageAsset(bytes=" + Arrays.toString(this.bytes) + ", mimeType=" + this.mimeType + ")";
    }
}
