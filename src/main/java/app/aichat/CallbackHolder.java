/*
 * Passed to ChatStreamTask as its callback; it is wrapped with the bridge for the stream and later
 * receives the final dispatch or the error.
 */
package app.aichat;

/** The target of one streamed reply: the activity and the reply message. */
public final class CallbackHolder {
    public final Object activity;
    public final Object message;

    public CallbackHolder(Object activity, Object message) {
        this.activity = activity;
        this.message = message;
    }
}
