/*
 * Checked exception that carries only a message and the cause it wraps.
 */
package app.auth;

public final class AuthException extends Exception {
    public AuthException(String message, Throwable cause) {
        super(message, cause);
    }
}
