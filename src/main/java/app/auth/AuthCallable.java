/*
 * Runs one blocking auth call, picked by kind, as a no-argument function and returns its result.
 * Kind 0 reads the server's version policy. Kind 1 makes a session call and retries once after
 * refreshing an expired access token. Every other kind starts a device-code login. The API client
 * and the secure store both come from the shared repository.
 */
package app.auth;

import com.cyvevel.oww.aichat.auth.NativeProtection;

import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;
import core.ChatUtils;
import kotlin.Pair;
import kotlin.jvm.functions.Function0;
import data.AuthRepository;

public final class AuthCallable implements Function0 {
	public final int kind;
	public final AuthRepository repository;

	public AuthCallable(AuthRepository repository, int kind) {
		this.kind = kind;
		this.repository = repository;
	}

	@Override
	public final Object invoke() {
		try {
			switch (this.kind) {
				case 0:
					NativeProtection.INSTANCE.prewarm();
					// A reply without a policy object makes getJSONObject throw a JSONException,
					// which the outer catch rethrows.
					JSONObject policy = this.repository.apiClient.request(0, new JSONObject()).getJSONObject("policy");
					Intrinsics.checkNotNullExpressionValue(policy, "getJSONObject(...)");
					return ChatUtils.parseVersionPolicy(policy);
				case 1:
					Pair result;
					AuthRepository authRepository = this.repository;
					SecureStore secureStore = authRepository.store;
					AuthSession session = secureStore.loadSession();
					// The call fails at once, without touching the network, when no session is
					// stored or when loadSession could not decrypt it and wiped the store.
					if (session == null) {
						throw new AuthApiException("login_required", "请先登录账号", false, null, null, 48);
					}
					try {
						result = authRepository.callWithSession(session);
					} catch (AuthApiException e) {
						// Only access_expired gets a retry, and only one. The retry runs inside
						// this catch, so a second failure from it skips this handler and
						// reportFailure.
						if (!Intrinsics.areEqual(e.code, "access_expired")) {
							authRepository.reportFailure(e);
							throw e;
						}
						result = authRepository.callWithSession(authRepository.refreshSession(session));
					}
					return result;
				default:
					JSONObject data = this.repository.apiClient.request(4, new JSONObject());
					String ticket = data.getString("ticket");
					Intrinsics.checkNotNullExpressionValue(ticket, "getString(...)");
					String userCode = data.optString("user_code");
					Intrinsics.checkNotNullExpressionValue(userCode, "optString(...)");
					String verificationUri = data.getString("verification_uri_complete");
					Intrinsics.checkNotNullExpressionValue(verificationUri, "getString(...)");
					// These defaults apply when the fields are absent. A poll interval of 0 or
					// below is raised to 1, so a reply with 0 polls every 1.
					int expiresIn = data.optInt("expires_in", 300);
					int pollInterval = data.optInt("poll_interval", 2);
					if (pollInterval < 1) {
						pollInterval = 1;
					}
					return new DeviceCode(ticket, userCode, verificationUri, expiresIn, pollInterval);
			}
		} catch (Throwable th) {
			// Every failure, checked ones included, leaves with its own type, so callers can still
			// catch AuthApiException from kind 1.
			throw sneakyThrow(th);
		}
	}

	// Rethrows checked exceptions without declaring them.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
