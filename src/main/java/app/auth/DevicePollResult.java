/*
 * Immutable result of one device-code poll, holding a status string, the remaining expiry and poll
 * interval in seconds, and a session that may be null.
 */
package app.auth;

import kotlin.jvm.internal.Intrinsics;

public final class DevicePollResult {
    public final int expiresInSeconds;
    public final int pollIntervalSeconds;
    public final AuthSession session;
    public final String status;

    public DevicePollResult(String status, int expiresInSeconds, int pollIntervalSeconds, AuthSession authSession) {
        this.status = status;
        this.expiresInSeconds = expiresInSeconds;
        this.pollIntervalSeconds = pollIntervalSeconds;
        this.session = authSession;
    }

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DevicePollResult)) {
            return false;
        }
        DevicePollResult devicePollResult = (DevicePollResult) obj;
        // session is compared with the null-safe areEqual, so two results with no session are
        // equal when the other three fields match.
        if (!Intrinsics.areEqual(this.status, devicePollResult.status) || this.expiresInSeconds != devicePollResult.expiresInSeconds || this.pollIntervalSeconds != devicePollResult.pollIntervalSeconds || !Intrinsics.areEqual(this.session, devicePollResult.session)) {
            return false;
        }
        return true;
    }

    @Override // java.lang.Object
    public final int hashCode() {
        // status must be non-null, and a null session adds 0. The fold is ((statusHash * 31 +
        // expires) * 31 + poll) * 31 + sessionHash. For example, status hash 10, expiry 300, poll
        // 5 and no session give (610 * 31 + 5) * 31 = 586365.
        int statusHash = this.status.hashCode() * 31;
        int pollHash = Integer.hashCode(this.pollIntervalSeconds);
        AuthSession authSession = this.session;
        return ((pollHash + ((Integer.hashCode(this.expiresInSeconds) + statusHash) * 31)) * 31) + (authSession == null ? 0 : authSession.hashCode());
    }

    @Override // java.lang.Object
    public final String toString() {
        return "OwwDevicePollResult(status=" + this.status + ", expiresInSeconds=" + this.expiresInSeconds + ", pollIntervalSeconds=" + this.pollIntervalSeconds + ", session=" + this.session + ")";
    }
}
