package app.auth;

import org.json.JSONObject;

public final class AuthApiException extends Exception {
	public final String code;
	public final String message;
	public final boolean retryable;
	public final JSONObject details;

	/**
	 * Bit 16 of the mask drops details and bit 32 drops the cause; 48 drops both.
	 */
	public AuthApiException(String str, String str2, boolean z, JSONObject jSONObject, Exception exc, int i) {
		super(str2, (i & 32) != 0 ? null : exc);
		JSONObject jSONObject2 = (i & 16) != 0 ? null : jSONObject;
		this.code = str;
		this.message = str2;
		this.retryable = z;
		this.details = jSONObject2;
	}

	/**
	 * Returns the field set here, the same text passed to the superclass.
	 */
	@Override // java.lang.Throwable
	public final String getMessage() {
		return this.message;
	}
}
