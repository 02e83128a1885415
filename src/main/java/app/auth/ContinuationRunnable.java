package app.auth;

import core.Result;
import app.functions.Callback;

/**
 * 把一个值包成 Result 交给 callback.
 */
public final class ContinuationRunnable implements Runnable {
    public final int kind;
    public final Callback callback;
    public final Object value;

    public ContinuationRunnable(Callback callback, Object value, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.value = value;
    }

    /**
     * Both kinds wrap value in a new Result and pass it to callback. kind does not change what
     * happens.
     */
    @Override
    public void run() {
        switch (kind) {
            case 0:
                Result result = new Result(value);
                callback.onResult(result);
                break;
            default:
                Result value2 = new Result(value);
                callback.onResult(value2);
                break;
        }
    }
}
