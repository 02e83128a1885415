/*
 * Runs one payment creation for a points recharge on the bridge's worker and hands the outcome to
 * the main thread. run calls createPayment and turns any Throwable into a Failure. It then posts
 * one TaskRunnable with that outcome to bridge.handler, which runs it on the main looper.
 */
package app.aichat;

import android.os.Handler;

import app.net.Cancellable;
import aichat.ui.MainResultHandler;
import aichat.ui.TaskRunnable;
import core.Failure;

public final class RechargeTask implements Runnable {
    public final Cancellable bridge;
    public final String accessToken;

    public final int points;
    public final String paymentMethod;
    public final MainResultHandler callback;


    /**
     * The outcome is either the createPayment result or a Failure wrapping the Throwable. One
     * TaskRunnable is posted in both cases, so the callback must handle both shapes.
     */
    public void run() {

        Object outcome;
        try {
            AiChatClient client = (AiChatClient) bridge.client;


            // Arguments go in the order accessToken, paymentMethod, points, which differs from the
            // constructor's order accessToken, points, paymentMethod.
            outcome = client.createPayment(accessToken, paymentMethod, points);
        } catch (Throwable error) {
            // Catching Throwable also covers Errors and the client cast above, so nothing escapes
            // to the worker thread.
            outcome = new Failure(error);
        }

        ((Handler) bridge.handler).post(new TaskRunnable(this.callback, outcome, 3));
    }


    /**
     * Only stores the arguments; the request starts when run is called.
     */
    public RechargeTask(Cancellable bridge, String accessToken, int points, String paymentMethod, MainResultHandler callback) {
        this.bridge = bridge;
        this.accessToken = accessToken;

        this.points = points;
        this.paymentMethod = paymentMethod;
        this.callback = callback;

    }
}
