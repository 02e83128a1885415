/*
 * Bundles the AiChatClient with a single worker thread and a main-looper handler. Tasks such as
 * ChatStreamTask and RechargeTask run on the executor and post back through the handler. cancel
 * closes MainActivity's active reply before it disconnects the client's connection.
 */
package app.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import aichat.ui.ConfigSyncHandler;
import app.aichat.AiChatClient;
import app.aichat.ChatMessage;
import com.cyvevel.oww.aichat.MainActivity;
import kotlin.collections.CollectionsKt;

/**
 * The chat bridge: the AI client, one worker for its requests and the main-thread handler that
 * takes the results back.
 */
public final class Cancellable {
    public final Context context;
    public final AiChatClient client;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Runs the submitted tasks one at a time in submission order, so a later request waits for the
     * one in progress.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    public Cancellable(Context context) {
        this.context = context;
        this.client = new AiChatClient(context);
    }

    /**
     * Stops the running request. The active reply is ended first, so the error that the broken
     * stream raises on the worker finds no reply to report. As on the failure path, a reply that
     * got neither text nor image is dropped and the conversation is saved with what came.
     */
    public final void cancel() {
        // Only a MainActivity context has a reply to close; any other context only gets the
        // disconnect.
        if (context instanceof MainActivity) {
            MainActivity activity = (MainActivity) context;
            String replyId = activity.activeReplyId;
            // The removal, save and redraw run only when finishReply reports true.
            if (activity.finishReply(replyId, false)) {
                CollectionsKt.removeAll(activity.chatMessages, new ConfigSyncHandler(1, new ChatMessage(replyId, "assistant", "", new ArrayList(), 0L)));
                activity.saveConversation();
                activity.renderChat();
            }
        }
        // A null connection means no request is open, so only the reply cleanup takes place.
        HttpURLConnection connection = client.getConnection();
        if (connection != null) {
            connection.disconnect();
        }
    }
}
