/*
 * Drives the chat event stream without a chat server. startReply builds MainActivity with an empty
 * assistant reply and wires an EventParser to it, and feed pushes event-stream lines through that
 * parser. The tests then check the reply's text and media URLs, along with the failure and
 * completed refs that ResponseHandler sets. One test instead runs the real streamChat over HTTPS
 * through a one-shot local proxy to check a stream that ends early. The last test checks
 * ImageFetcher's URL filter against a fixed list of strings.
 */
package app.aichat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import aichat.ui.ResponseHandler;
import app.events.EventParser;
import app.net.Cancellable;
import com.cyvevel.oww.aichat.MainActivity;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import kotlin.jvm.internal.Ref;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLooper;

/** The chat stream as AiChatClient joins it: EventParser -> ResponseHandler -> ChatUiTask -> MainActivity's reply. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ChatStreamTest {
    private MainActivity activity;
    /**
     * Shared with the ResponseHandler built in startReply; each test reads them only after
     * feeding.
     */
    private final Ref.ObjectRef<AiChatException> failure = new Ref.ObjectRef<>();
    private final Ref.BooleanRef completed = new Ref.BooleanRef();

    /** Starts a reply in MainActivity and returns the parser that AiChatClient.streamChat would feed. */
    private EventParser startReply() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Starts with no content and no media, so everything asserted later came from the fed
        // events.
        ChatMessage reply = new ChatMessage("reply-1", "assistant", "", new ArrayList(), 1L);
        activity.chatMessages.add(reply);
        // Sets up the state MainActivity holds while a reply is streaming, with activeReplyId
        // matching the message just added.
        activity.replyInProgress = true;
        activity.activeReplyId = reply.id;
        Cancellable bridge = new Cancellable(activity);
        app.net.CallbackHolder sink = new app.net.CallbackHolder(bridge, new CallbackHolder(activity, reply));
        return new EventParser(new ResponseHandler(failure, sink, completed, 0));
    }

    /** Feeds lines as streamChat does: stops at the first recorded failure. */
    private void feed(EventParser parser, String... lines) {
        for (String line : lines) {
            parser.feedLine(line);
            // Checked after every line, so lines after the first failure never reach the parser
            // and flush is skipped.
            if (failure.element != null) {
                // Lets main-thread UI tasks posted by the handler run, advancing the looper by 200
                // ms, before the caller asserts.
                ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
                return;
            }
        }
        // flush handles a final event that has no blank line after it, as in the lone [DONE] feed
        // below.
        parser.flush();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
    }

    private ChatMessage reply() {
        return (ChatMessage) activity.chatMessages.get(0);
    }

    @Test
    public void chunksDeltasAndImagesBuildTheReplyUntilDone() {
        EventParser parser = startReply();
        // Covers a comment line, an id field, a delta split over two data lines of one event,
        // typed text deltas with and without a space after data:, a non-JSON data line, and an
        // image output event.
        feed(parser,
                ": keep-alive",
                "id: 1",
                "data: {\"choices\":[{\"delta\":",
                "data: {\"content\":\"Hel\"}}]}",
                "",
                "data: {\"type\":\"response.output_text.delta\",\"delta\":\"lo \"}",
                "",
                "data:{\"type\":\"response.output_text.delta\",\"delta\":\"world\"}",
                "",
                "data: not json",
                "",
                "event: message",
                "data: {\"type\":\"response.output_image.done\",\"output\":[{\"type\":\"image\",\"url\":\"https://img.example/a.png\"},"
                        + "{\"type\":\"image\",\"url\":\"http://img.example/b.png\"}]}",
                "",
                "data: {\"type\":\"response.completed\"}",
                "");
        assertFalse("response.completed alone does not complete", completed.element);
        feed(parser, "data: [DONE]");
        assertTrue(completed.element);
        assertNull(failure.element);
        assertEquals("Hello world", reply().content);
        // Only the https image URL is kept; the http one is dropped.
        assertEquals(Collections.singletonList("https://img.example/a.png"), reply().mediaUrls);
    }

    @Test
    public void errorEventsFailTheStream() {
        EventParser parser = startReply();
        feed(parser, "data: {\"choices\":[{\"delta\":{\"content\":\"partial\"}}]}", "", "event: error", "data: {\"message\":\"积分不足\"}", "",
                "data: {\"choices\":[{\"delta\":{\"content\":\" never shown\"}}]}", "", "data: [DONE]", "");
        assertEquals("stream_failed", failure.element.code);
        assertEquals("积分不足", failure.element.message);
        // After the error event feed stops, so the later delta and [DONE] never arrive: completed
        // stays false and the content stays "partial".
        assertFalse(completed.element);
        assertEquals("partial", reply().content);

        failure.element = null;
        // A data object with only an error code fails with that code and a fixed default message.
        feed(startReply(), "data: {\"error\":{\"code\":\"model_not_found\"}}", "");
        assertEquals("model_not_found", failure.element.code);
        assertEquals("AI 请求失败", failure.element.message);
    }

    @Test
    public void aStreamEndingWithoutDoneIsInterrupted() throws Exception {
        // The default selector is restored in finally, so the override does not carry over to
        // other tests.
        ProxySelector previous = ProxySelector.getDefault();
        int port = serveOnce("data: {\"choices\":[{\"delta\":{\"content\":\"cut\"}}]}\n\n");
        // Sends every URI through the local proxy, so streamChat reaches serveOnce whatever host
        // it asks for.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(InetAddress.getLoopbackAddress(), port)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, java.io.IOException error) {
            }
        });
        try {
            Cancellable bridge = new Cancellable(RuntimeEnvironment.getApplication());
            // The served stream has one delta but no [DONE], so streamChat has to throw
            // AiChatException; returning normally hits fail.
            bridge.client.streamChat("token", "model", "hi", Collections.emptyList(), new app.net.CallbackHolder(bridge, null));
            fail("no error");
        } catch (AiChatException e) {
            assertEquals("stream_interrupted", e.code);
        } finally {
            ProxySelector.setDefault(previous);
        }
    }

    @Test
    public void onlyHttpsUrlsWithAHostAreSafe() {
        assertTrue(ImageFetcher.isSafeHttpsUrl("https://img.example/a.png?x=1"));
        // Covers http, empty and blank strings, the word null, https with no host or an empty
        // host, a missing //, a relative path and a non-http scheme; each must be rejected.
        for (String url : Arrays.asList("http://img.example/a.png", "", " ", "null", "https://", "https:///a.png", "https:img.example/a.png",
                "/a.png", "javascript:alert(1)")) {
            assertFalse(url, ImageFetcher.isSafeHttpsUrl(url));
        }
    }

    /** One HTTPS answer with the build's server certificate, reached through an HTTP CONNECT proxy on a free local port. */
    private static int serveOnce(String events) throws Exception {
        KeyStore keys = KeyStore.getInstance("JKS");
        // The keystore path comes from the server.keystore system property, which the test run
        // must set.
        try (InputStream in = new FileInputStream(System.getProperty("server.keystore"))) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        factory.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(factory.getKeyManagers(), null, null);
        // Port 0 picks a free port; the socket is closed by the try-with-resources in the thread.
        ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            // Accepts a single connection, so each serveOnce call answers exactly one request.
            try (ServerSocket listening = proxy; Socket raw = listening.accept()) {
                readHead(raw.getInputStream());
                // Answers the client's CONNECT, then uses the same socket as the server side of a
                // TLS session.
                raw.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                // autoClose is false, so closing the TLS socket leaves raw for the
                // try-with-resources to close.
                SSLSocket socket = (SSLSocket) tls.getSocketFactory().createSocket(raw, null, raw.getPort(), false);
                socket.setUseClientMode(false);
                String head = readHead(socket.getInputStream());
                // Pulls Content-Length from the request head; the body is read and dropped so the
                // request is complete before the reply is written.
                int length = Integer.parseInt(head.replaceAll("(?is).*content-length:\\s*(\\d+).*", "$1"));
                socket.getInputStream().readNBytes(length);
                OutputStream out = socket.getOutputStream();
                // With Connection: close and no length, the body ends when the socket closes, so
                // the client sees end of stream right after the given events.
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/event-stream; charset=utf-8\r\nConnection: close\r\n\r\n" + events)
                        .getBytes(StandardCharsets.UTF_8));
                out.flush();
                socket.close();
            } catch (Exception ignored) {
            }
        });
        // Daemon, so a thread still blocked in accept does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
        return proxy.getLocalPort();
    }

    private static String readHead(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        // Reads one byte at a time up to the blank line that ends an HTTP head, so no byte of the
        // TLS handshake or body that follows is consumed. End of stream stops early.
        while (!head.toString(StandardCharsets.US_ASCII).endsWith("\r\n\r\n")) {
            int b = in.read();
            if (b < 0) break;
            head.write(b);
        }
        return head.toString(StandardCharsets.US_ASCII);
    }
}
