package app.aichat;

import android.os.Handler;

import app.net.Cancellable;
import aichat.ui.MainResultHandler;
import aichat.ui.TaskRunnable;
import core.Failure;

public final class RechargeTask implements Runnable {
    public final Cancellable bridge;
    public final String modelId;

    public final int count;
    public final String query;
    public final MainResultHandler callback;


    /**
     * The outcome is either the createPayment result or a Failure wrapping the Throwable. One
     * TaskRunnable is posted in both cases, so the callback must handle both shapes.
     */
    public void run() {

        Object outcome;
        Cancellable bridge = this.bridge;
        String modelId = this.modelId;
        int count = this.count;
        String query = this.query;
        try {
            AiChatClient client = (AiChatClient) bridge.client;


            // Arguments go in the order modelId, query, count, which differs from the
            // constructor's order modelId, count, query.
            outcome = client.createPayment(modelId, query, count);
        } catch (Throwable error) {
            outcome = new Failure(error);
        }

        ((Handler) bridge.handler).post(new TaskRunnable(this.callback, outcome, 3));
    }


    public RechargeTask(Cancellable bridge, String modelId, int count, String query, MainResultHandler callback) {
        this.bridge = bridge;
        this.modelId = modelId;

        this.count = count;
        this.query = query;
        this.callback = callback;

    }
}
