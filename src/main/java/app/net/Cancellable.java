package app.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.HttpURLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.aichat.AiChatClient;
import com.cyvevel.oww.aichat.MainActivity;

/**
 * The chat bridge: the AI client, one worker for its requests and the main-thread handler that
 * takes the results back.
 */
public final class Cancellable {
    public final Context context;
    public final AiChatClient client;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    public Cancellable(Context context) {
        this.context = context;
        this.client = new AiChatClient(context);
    }

    /**
     * Stops the running request. The active reply is ended first, so the error that the broken
     * stream raises on the worker finds no reply to report.
     */
    public final void cancel() {
        if (context instanceof MainActivity) {
            MainActivity activity = (MainActivity) context;
            activity.finishReply(activity.activeRequestTag, true);
        }
        HttpURLConnection connection = client.getConnection();
        if (connection != null) {
            connection.disconnect();
        }
    }
}
