/*
 * Carries an account-service failure as a code, a message, a retry flag and optional details;
 * ApiClient throws it unchecked even though it extends Exception.
 */
package app.auth;

import org.json.JSONObject;

public final class AuthApiException extends Exception {
	public final String code;
	/**
	 * Kept separately from Throwable's message so getMessage returns exactly this field.
	 */
	public final String message;
	public final boolean retryable;
	public final JSONObject details;

	/**
	 * Bit 16 of the mask drops details and bit 32 drops the cause; 48 drops both.
	 */
	public AuthApiException(String code, String message, boolean retryable, JSONObject details, Exception cause, int mask) {
		super(message, (mask & 32) != 0 ? null : cause);
		this.code = code;
		this.message = message;
		this.retryable = retryable;
		this.details = (mask & 16) != 0 ? null : details;
	}

	/**
	 * Returns the field set here, the same text passed to the superclass.
	 */
	@Override // java.lang.Throwable
	public final String getMessage() {
		return this.message;
	}
}
