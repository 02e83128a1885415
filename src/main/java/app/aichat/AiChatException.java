/*
 * Checked exception carrying a code string beside its message; the two-argument form passes a null
 * cause, and getMessage returns the stored message field.
 */
package app.aichat;

public final class AiChatException extends Exception {

    public final String code;
    public final String message;

    public final String getMessage() {

        return this.message;
    }


    public AiChatException(String code, String message, Exception cause) {
        super(message, cause);
        this.code = code;
        this.message = message;

    }


    public AiChatException(String code, String message) {
        this(code, message, null);

    }
}
