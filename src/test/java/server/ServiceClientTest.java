/*
 * Uses the app's own AiChatClient, reached through a Cancellable built on the application, against
 * the in-process service from StandInServer. setUp registers a fresh account through action 3 and
 * keeps its access token. The tests then fetch the bootstrap and stream replies with that token.
 * The stream delivers its text as ChatUiTask callbacks posted to the main looper, and Robolectric
 * has not run them yet. postedTasks() reads them straight from the queue, so what the UI would
 * have shown can be checked without running them.
 */
package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Looper;
import android.os.Message;
import app.aichat.AiChatBootstrap;
import app.aichat.AiChatClient;
import app.aichat.AiChatException;
import app.aichat.AiChatModel;
import app.aichat.ChatUiTask;
import app.net.CallbackHolder;
import app.net.Cancellable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The app's own AiChatClient fetches the bootstrap (action 0) and a streamed reply (action 15) from the in-process service. */
@RunWith(RobolectricTestRunner.class)
public class ServiceClientTest {
    private Cancellable bridge;
    private AiChatClient client;
    private String token;

    @Before
    public void signUp() throws Exception {
        StandInServer.start();
        bridge = new Cancellable(RuntimeEnvironment.getApplication());
        client = bridge.client;
        // Registration needs empty email fields. The username is "u" plus nanoTime modulo 10^9,
        // which is at most nine digits.
        JSONObject session = client.post(3, client.buildRequest("").put("username", "u" + System.nanoTime() % 1000000000L)
                .put("password", "secret1").put("password_confirm", "secret1").put("email", "").put("email_code", ""));
        token = session.getString("access_token");
    }

    @Test
    public void bootstrapAndStreamedReplyAreChargedInPoints() throws Exception {
        AiChatBootstrap before = client.fetchConfig(token);
        List<String> models = new ArrayList<>();
        for (Object model : before.models) models.add(((AiChatModel) model).id);
        assertTrue(models.contains(before.defaultModel));
        // A new account starts with 100 points.
        assertEquals(100.0, before.balancePoints, 0.001);
        // A bootstrap without a recharge catalog, which its constructor allows, hashes too.
        new AiChatBootstrap(0, 0, null, null, null, before.models).hashCode();

        // streamChat returns once the stream has ended. Its UI updates are still queued on the
        // main looper at that point.
        client.streamChat(token, before.defaultModel, "面积是 $\\pi r^2$ 吗？", Collections.emptyList(), new CallbackHolder(bridge, null));
        StringBuilder text = new StringBuilder();
        for (ChatUiTask task : postedTasks()) {
            // Only kind 0 tasks carry reply text. Joined in queue order, they make up the reply.
            if (task.kind == 0) text.append(task.text);
        }
        assertTrue(text.toString(), text.toString().contains("$$\\pi r^2$$"));
        // A fresh bootstrap shows the reply was charged.
        assertTrue(client.fetchConfig(token).balancePoints < before.balancePoints);
    }

    @Test
    public void streamRefusedForLowBalanceRaisesTheServiceError() throws Exception {
        StringBuilder message = new StringBuilder();
        // A message of 20000 characters is refused against the 100-point balance.
        for (int i = 0; i < 20000; i++) message.append('x');
        try {
            client.streamChat(token, "standin-chat", message.toString(), Collections.emptyList(), new CallbackHolder(bridge, null));
            fail();
        } catch (AiChatException e) {
            assertEquals("insufficient_points", e.code);
        }
        // A refused stream posts no UI tasks at all.
        assertTrue(postedTasks().isEmpty());
    }

    /** The UI updates the stream handler posted on the main looper, not yet run. */
    private static List<ChatUiTask> postedTasks() {
        List<ChatUiTask> tasks = new ArrayList<>();
        // MessageQueue keeps pending messages as a linked list in its private mMessages field. The
        // walk follows each message's next field until null.
        Message message = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages");
        for (; message != null; message = ReflectionHelpers.getField(message, "next")) {
            if (message.getCallback() instanceof ChatUiTask) tasks.add((ChatUiTask) message.getCallback());
        }
        return tasks;
    }
}
