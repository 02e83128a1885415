/*
 * Immutable holder for one login: two tokens, a session id, two expiry times and the user profile.
 * toJson writes the same keys that SecureStore.loadSession reads back, with the user as a nested
 * object. equals and hashCode compare all six fields.
 */
package app.auth;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

public final class AuthSession {
	public final String accessToken;
	public final String refreshToken;
	public final String sessionId;
	public final long accessExpiresAt;
	public final long refreshExpiresAt;
	public final UserProfile user;

	public AuthSession(String accessToken, String refreshToken, String sessionId, long accessExpiresAt, long refreshExpiresAt, UserProfile user) {
		this.accessToken = accessToken;
		this.refreshToken = refreshToken;
		this.sessionId = sessionId;
		this.accessExpiresAt = accessExpiresAt;
		this.refreshExpiresAt = refreshExpiresAt;
		this.user = user;
	}

	public final JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject().put("access_token", this.accessToken).put("refresh_token", this.refreshToken).put("session_id", this.sessionId).put("access_expires_at", this.accessExpiresAt).put("refresh_expires_at", this.refreshExpiresAt);
		UserProfile userProfile = this.user;
		// getClass throws NullPointerException when user is null, so serialization fails here
		// before any user field is read.
		userProfile.getClass();
		JSONObject userJson = new JSONObject().put("user_id", userProfile.userId).put("username", userProfile.username).put("display_name", userProfile.displayName).put("avatar_url", userProfile.avatarUrl).put("email_masked", userProfile.emailMasked).put("email_verified", userProfile.emailVerified);
		Intrinsics.checkNotNullExpressionValue(userJson, "put(...)");
		JSONObject withUser = json.put("user", userJson);
		Intrinsics.checkNotNullExpressionValue(withUser, "put(...)");
		return withUser;
	}

	@Override
	public final boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof AuthSession)) {
			return false;
		}
		AuthSession authSession = (AuthSession) obj;
		// Strings and the user go through the null-safe areEqual, while the two expiry longs
		// compare by value.
		return Intrinsics.areEqual(this.accessToken, authSession.accessToken) && Intrinsics.areEqual(this.refreshToken, authSession.refreshToken) && Intrinsics.areEqual(this.sessionId, authSession.sessionId) && this.accessExpiresAt == authSession.accessExpiresAt && this.refreshExpiresAt == authSession.refreshExpiresAt && Intrinsics.areEqual(this.user, authSession.user);
	}

	@Override
	public final int hashCode() {
		// Fields combine in declaration order with multiplier 31. If the three token hashes were
		// 1, 2 and 3, this gives ((1*31+2)*31+3)*31 = 31806. Unlike equals, calling hashCode on a
		// null token throws.
		int hash = (this.sessionId.hashCode() + (this.refreshToken.hashCode() + this.accessToken.hashCode() * 31) * 31) * 31;
		// Long.hashCode folds the high and low 32 bits together with XOR, so an expiry of 5
		// contributes 5.
		hash = (Long.hashCode(this.accessExpiresAt) + hash) * 31;
		hash = (Long.hashCode(this.refreshExpiresAt) + hash) * 31;
		return this.user.hashCode() + hash;
	}

	@Override
	public final String toString() {
		return "OwwAuthSession(accessToken=" + this.accessToken + ", refreshToken=" + this.refreshToken + ", sessionId=" + this.sessionId + ", accessExpiresAtEpochSeconds=" + this.accessExpiresAt + ", refreshExpiresAtEpochSeconds=" + this.refreshExpiresAt + ", user=" + this.user + ")";
	}
}
