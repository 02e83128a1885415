/*
 * Immutable answer to a registration email request, holding a masked email string and a retry
 * delay in seconds, with equality and hashing over both fields.
 */
package app.auth;

import kotlin.jvm.internal.Intrinsics;

public final class RegistrationEmailResult {
    public final String maskedEmail;
    public final int retryAfterSeconds;

    public RegistrationEmailResult(String maskedEmail, int retryAfterSeconds) {
        this.maskedEmail = maskedEmail;
        this.retryAfterSeconds = retryAfterSeconds;
    }

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RegistrationEmailResult)) {
            return false;
        }
        RegistrationEmailResult registrationEmailResult = (RegistrationEmailResult) obj;
        if (!Intrinsics.areEqual(this.maskedEmail, registrationEmailResult.maskedEmail) || this.retryAfterSeconds != registrationEmailResult.retryAfterSeconds) {
            return false;
        }
        return true;
    }

    @Override // java.lang.Object
    public final int hashCode() {
        // Computes maskedEmail.hashCode() * 31 + retryAfterSeconds, so an email hash of 100 and a
        // 60-second delay give 3160. maskedEmail must be non-null here.
        return Integer.hashCode(this.retryAfterSeconds) + (this.maskedEmail.hashCode() * 31);
    }

    @Override // java.lang.Object
    public final String toString() {
        return "OwwRegistrationEmailResult(maskedEmail=" + this.maskedEmail + ", retryAfterSeconds=" + this.retryAfterSeconds + ")";
    }
}
