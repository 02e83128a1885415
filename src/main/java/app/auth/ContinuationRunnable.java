/*
 * When run, wraps the stored value in a new Result and passes it to the stored callback, so an
 * outcome can be delivered later by whatever executes this Runnable. The callback's return value
 * is discarded.
 */
package app.auth;

import core.Result;
import kotlin.jvm.functions.Function1;

/**
 * 把一个值包成 Result 交给 callback.
 */
public final class ContinuationRunnable implements Runnable {
    public final int kind;
    public final Function1 callback;
    public final Object value;

    public ContinuationRunnable(Function1 callback, Object value, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.value = value;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                Result result = new Result(value);
                callback.invoke(result);
                break;
            default:
                Result wrapped = new Result(value);
                callback.invoke(wrapped);
                break;
        }
    }
}
