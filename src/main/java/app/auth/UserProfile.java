/*
 * Immutable user profile holding a numeric id, a username, a display name, an optional avatar URL,
 * an optional masked email and an email-verified flag. equals, hashCode and toString cover all six
 * fields in declaration order.
 */
package app.auth;

import kotlin.jvm.internal.Intrinsics;

public final class UserProfile {
    /**
     * May be null, and both equals and hashCode allow that.
     */
    public final String avatarUrl;
    public final String displayName;
    /**
     * May be null, like avatarUrl.
     */
    public final String emailMasked;
    public final boolean emailVerified;
    public final long userId;
    public final String username;

    public UserProfile(long userId, String username, String displayName, String avatarUrl, String emailMasked, boolean emailVerified) {
        this.userId = userId;
        this.username = username;
        this.displayName = displayName;
        this.avatarUrl = avatarUrl;
        this.emailMasked = emailMasked;
        this.emailVerified = emailVerified;
    }

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof UserProfile)) {
            return false;
        }
        UserProfile userProfile = (UserProfile) obj;
        // userId is compared as a long and emailVerified with !=, while the strings go through the
        // null-safe areEqual.
        if (this.userId != userProfile.userId || !Intrinsics.areEqual(this.username, userProfile.username) || !Intrinsics.areEqual(this.displayName, userProfile.displayName) || !Intrinsics.areEqual(this.avatarUrl, userProfile.avatarUrl) || !Intrinsics.areEqual(this.emailMasked, userProfile.emailMasked) || this.emailVerified != userProfile.emailVerified) {
            return false;
        }
        return true;
    }

    @Override // java.lang.Object
    public final int hashCode() {
        // Fields are folded as h = h * 31 + fieldHash, starting from userId. Long.hashCode XORs
        // the high and low 32 bits, so id 42 hashes to 42. username and displayName must be
        // non-null here.
        int hash = (this.displayName.hashCode() + (this.username.hashCode() + Long.hashCode(this.userId) * 31) * 31) * 31;
        String avatarUrl = this.avatarUrl;
        // A null avatarUrl or emailMasked adds 0 instead of throwing.
        int withAvatar = (hash + (avatarUrl == null ? 0 : avatarUrl.hashCode())) * 31;
        String emailMasked = this.emailMasked;
        return Boolean.hashCode(this.emailVerified) + ((withAvatar + (emailMasked != null ? emailMasked.hashCode() : 0)) * 31);
    }

    @Override // java.lang.Object
    public final String toString() {
        long userId = this.userId;
        String username = this.username;
        String displayName = this.displayName;
        String avatarUrl = this.avatarUrl;
        String emailMasked = this.emailMasked;
        boolean emailVerified = this.emailVerified;
        StringBuilder sb = new StringBuilder("OwwUserProfile(userId=");
        sb.append(userId);
        sb.append(", username=");
        sb.append(username);
        sb.append(", displayName=");
        sb.append(displayName);
        sb.append(", avatarUrl=");
        sb.append(avatarUrl);
        sb.append(", emailMasked=");
        sb.append(emailMasked);
        sb.append(", emailVerified=");
        sb.append(emailVerified);
        sb.append(")");
        return sb.toString();
    }
}
