/*
 * Runs one chat request on the bridge's worker and hands the outcome back to the main thread. run
 * blocks in streamChat while the wrapped listener receives updates. It then posts either a
 * DispatchTask on success or a TaskRunnable carrying the Throwable on failure.
 */
package app.aichat;

import android.os.Handler;

import java.util.List;

import app.net.Cancellable;
import app.auth.DispatchTask;
import aichat.ui.TaskRunnable;

/**
 * Calls streamChat synchronously inside run(), then reports the outcome by posting to
 * bridge.handler.
 */
public final class ChatStreamTask implements Runnable {
    public final Cancellable bridge;
    public final String accessToken;
    public final String modelId;
    public final String message;
    public final List history;
    public final CallbackHolder callback;


    public void run() {
        try {
            // The cast sits inside the try, so a bridge whose client is not an AiChatClient is
            // reported through the failure post like any other error.
            AiChatClient client = (AiChatClient) bridge.client;
            // The stream listener is a new holder that wraps both the bridge and the caller's
            // callback.
            app.net.CallbackHolder holder = new app.net.CallbackHolder(bridge, callback);
            // The DispatchTask is posted only if streamChat returns without throwing. Any
            // Throwable, including an Error, is posted to the callback as a TaskRunnable instead.
            client.streamChat(accessToken, modelId, message, history, holder);
            ((Handler) bridge.handler).post(new DispatchTask(2, callback));
        } catch (Throwable error) {
            ((Handler) bridge.handler).post(new TaskRunnable(callback, error, 8));
        }

    }


    /**
     * Only stores the arguments; no request is made until run is called.
     */
    public ChatStreamTask(Cancellable bridge, String accessToken, String modelId, String message, List history, CallbackHolder callback) {
        this.bridge = bridge;
        this.accessToken = accessToken;
        this.modelId = modelId;
        this.message = message;
        this.history = history;
        this.callback = callback;

    }
}
