/*
 * Immutable value holding a ticket, a user code, a complete verification URI, an expiry and a poll
 * interval, the last two counted in seconds. equals, hashCode and toString use all five fields in
 * declaration order.
 */
package app.auth;

import kotlin.jvm.internal.Intrinsics;

public final class DeviceCode {
    public final int expiresInSeconds;
    public final int pollIntervalSeconds;
    public final String ticket;
    public final String userCode;
    public final String verificationUriComplete;

    public DeviceCode(String ticket, String userCode, String verificationUriComplete, int expiresInSeconds, int pollIntervalSeconds) {
        this.ticket = ticket;
        this.userCode = userCode;
        this.verificationUriComplete = verificationUriComplete;
        this.expiresInSeconds = expiresInSeconds;
        this.pollIntervalSeconds = pollIntervalSeconds;
    }

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DeviceCode)) {
            return false;
        }
        DeviceCode deviceCode = (DeviceCode) obj;
        // Strings are compared with the null-safe areEqual and the two ints with !=, and every
        // field must match.
        if (!Intrinsics.areEqual(this.ticket, deviceCode.ticket) || !Intrinsics.areEqual(this.userCode, deviceCode.userCode) || !Intrinsics.areEqual(this.verificationUriComplete, deviceCode.verificationUriComplete) || this.expiresInSeconds != deviceCode.expiresInSeconds || this.pollIntervalSeconds != deviceCode.pollIntervalSeconds) {
            return false;
        }
        return true;
    }

    @Override // java.lang.Object
    public final int hashCode() {
        // Fields are folded as h = h * 31 + fieldHash, from ticket through pollIntervalSeconds,
        // and Integer.hashCode returns the int itself. If the three strings fold to S, then
        // expiresInSeconds 600 and pollIntervalSeconds 5 give (S * 31 + 600) * 31 + 5. ticket,
        // userCode and verificationUriComplete must be non-null here.
        return Integer.hashCode(this.pollIntervalSeconds) + ((Integer.hashCode(this.expiresInSeconds) + (this.verificationUriComplete.hashCode() + (this.userCode.hashCode() + this.ticket.hashCode() * 31) * 31) * 31) * 31);
    }

    @Override // java.lang.Object
    public final String toString() {
        String ticket = this.ticket;
        String userCode = this.userCode;
        String verificationUriComplete = this.verificationUriComplete;
        int expiresInSeconds = this.expiresInSeconds;
        int pollIntervalSeconds = this.pollIntervalSeconds;
        // The output includes the full ticket and verification URI along with the user code.
        StringBuilder sb = new StringBuilder("OwwDeviceCode(ticket=");
        sb.append(ticket);
        sb.append(", userCode=");
        sb.append(userCode);
        sb.append(", verificationUriComplete=");
        sb.append(verificationUriComplete);
        sb.append(", expiresInSeconds=");
        sb.append(expiresInSeconds);
        sb.append(", pollIntervalSeconds=");
        sb.append(pollIntervalSeconds);
        sb.append(")");
        return sb.toString();
    }
}
