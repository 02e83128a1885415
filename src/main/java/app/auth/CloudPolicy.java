/*
 * Immutable record of a policy answer, holding an allowed flag, reason, status, client, minimum
 * and latest versions, update flags, an update policy and URL, release notes and a message.
 * equals, hashCode and toString cover all twelve fields in declaration order, so two policies are
 * equal only when every field matches.
 */
package app.auth;

import kotlin.jvm.internal.Intrinsics;

public final class CloudPolicy {
    public final boolean allowed;
    public final String clientVersion;
    public final String latestVersion;
    public final String message;
    public final String minimumVersion;
    public final String reason;
    public final String releaseNotes;
    public final String status;
    public final boolean updateAvailable;
    public final String updatePolicy;
    public final boolean updateRequired;
    public final String updateUrl;

    public CloudPolicy(boolean allowed, String reason, String status, String clientVersion, String minimumVersion, String latestVersion, boolean updateAvailable, boolean updateRequired, String updatePolicy, String updateUrl, String releaseNotes, String message) {
        this.allowed = allowed;
        this.reason = reason;
        this.status = status;
        this.clientVersion = clientVersion;
        this.minimumVersion = minimumVersion;
        this.latestVersion = latestVersion;
        this.updateAvailable = updateAvailable;
        this.updateRequired = updateRequired;
        this.updatePolicy = updatePolicy;
        this.updateUrl = updateUrl;
        this.releaseNotes = releaseNotes;
        this.message = message;
    }

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CloudPolicy)) {
            return false;
        }
        CloudPolicy cloudPolicy = (CloudPolicy) obj;
        // Object fields are compared with the null-safe Intrinsics.areEqual and booleans with !=,
        // and the chain stops at the first mismatch.
        if (this.allowed != cloudPolicy.allowed || !Intrinsics.areEqual(this.reason, cloudPolicy.reason) || !Intrinsics.areEqual(this.status, cloudPolicy.status) || !Intrinsics.areEqual(this.clientVersion, cloudPolicy.clientVersion) || !Intrinsics.areEqual(this.minimumVersion, cloudPolicy.minimumVersion) || !Intrinsics.areEqual(this.latestVersion, cloudPolicy.latestVersion) || this.updateAvailable != cloudPolicy.updateAvailable || this.updateRequired != cloudPolicy.updateRequired || !Intrinsics.areEqual(this.updatePolicy, cloudPolicy.updatePolicy) || !Intrinsics.areEqual(this.updateUrl, cloudPolicy.updateUrl) || !Intrinsics.areEqual(this.releaseNotes, cloudPolicy.releaseNotes) || !Intrinsics.areEqual(this.message, cloudPolicy.message)) {
            return false;
        }
        return true;
    }

    @Override // java.lang.Object
    public final int hashCode() {
        // Fields are folded as h = h * 31 + fieldHash, from allowed through message, and
        // Boolean.hashCode gives 1231 for true and 1237 for false. Every string field is
        // dereferenced, so all of them must be non-null here or a NullPointerException is thrown.
        // For the first two fields, allowed true and reason "a" give 1231 * 31 + 97 = 38258.
        int hash = (this.releaseNotes.hashCode() + (this.updateUrl.hashCode() + (this.updatePolicy.hashCode() + (Boolean.hashCode(this.updateRequired) + ((Boolean.hashCode(this.updateAvailable) + (this.latestVersion.hashCode() + (this.minimumVersion.hashCode() + (this.clientVersion.hashCode() + (this.status.hashCode() + (this.reason.hashCode() + Boolean.hashCode(this.allowed) * 31) * 31) * 31) * 31) * 31) * 31) * 31)) * 31) * 31) * 31) * 31;
        return this.message.hashCode() + hash;
    }

    @Override // java.lang.Object
    public final String toString() {
        boolean allowed = this.allowed;
        String reason = this.reason;
        String status = this.status;
        String clientVersion = this.clientVersion;
        String minimumVersion = this.minimumVersion;
        String latestVersion = this.latestVersion;
        boolean updateAvailable = this.updateAvailable;
        boolean updateRequired = this.updateRequired;
        String updatePolicy = this.updatePolicy;
        String updateUrl = this.updateUrl;
        String releaseNotes = this.releaseNotes;
        String message = this.message;
        // The printed label uses its own prefix rather than this class's simple name. Values are
        // printed as they are, and a null string shows as "null".
        StringBuilder sb = new StringBuilder("OwwCloudPolicy(allowed=");
        sb.append(allowed);
        sb.append(", reason=");
        sb.append(reason);
        sb.append(", status=");
        sb.append(status);
        sb.append(", clientVersion=");
        sb.append(clientVersion);
        sb.append(", minimumVersion=");
        sb.append(minimumVersion);
        sb.append(", latestVersion=");
        sb.append(latestVersion);
        sb.append(", updateAvailable=");
        sb.append(updateAvailable);
        sb.append(", updateRequired=");
        sb.append(updateRequired);
        sb.append(", updatePolicy=");
        sb.append(updatePolicy);
        sb.append(", updateUrl=");
        sb.append(updateUrl);
        sb.append(", releaseNotes=");
        sb.append(releaseNotes);
        sb.append(", message=");
        sb.append(message);
        sb.append(")");
        return sb.toString();
    }
}
