package app.net;

/** The sink of one chat stream: the chat bridge whose handler posts the updates, and the reply target. */
public final class CallbackHolder {
    public final Object cancellable;
    public final Object parent;

    public CallbackHolder(Object cancellable, Object parent) {
        this.cancellable = cancellable;
        this.parent = parent;
    }
}
