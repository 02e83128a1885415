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
    public final String chatId;
    public final String prompt;
    public final String model;
    public final List messages;
    public final CallbackHolder callback;


    public void run() {
        Cancellable bridge = this.bridge;
        String chatId = this.chatId;
        String prompt = this.prompt;
        String model = this.model;
        List messages = this.messages;
        CallbackHolder callback = this.callback;
        try {
            AiChatClient client = (AiChatClient) bridge.client;
            // The stream listener is a new holder that wraps both the bridge and the caller's
            // callback.
            app.net.CallbackHolder holder = new app.net.CallbackHolder(bridge, callback);
            // The DispatchTask is posted only if streamChat returns without throwing. Any
            // Throwable, including an Error, is posted to the callback as a TaskRunnable instead.
            client.streamChat(chatId, prompt, model, messages, holder);
            ((Handler) bridge.handler).post(new DispatchTask(2, callback));
        } catch (Throwable error) {
            ((Handler) bridge.handler).post(new TaskRunnable(callback, error, 8));
        }

    }


    public ChatStreamTask(Cancellable bridge, String chatId, String prompt, String model, List messages, CallbackHolder callback) {
        this.bridge = bridge;
        this.chatId = chatId;
        this.prompt = prompt;
        this.model = model;
        this.messages = messages;
        this.callback = callback;

    }
}
