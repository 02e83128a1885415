/*
 * Built by ChatStreamTask from the Cancellable bridge and the reply target, and passed to
 * streamChat as the listener for one stream.
 */
package app.net;

/** The sink of one chat stream: the chat bridge whose handler posts the updates, and the reply target. */
public final class CallbackHolder {
    public final Object bridge;
    public final Object reply;

    public CallbackHolder(Object bridge, Object reply) {
        this.bridge = bridge;
        this.reply = reply;
    }
}
