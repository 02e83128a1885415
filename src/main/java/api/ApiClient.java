/*
 * Sends account-service actions as JSON posts and unwraps the reply envelope. request builds the
 * base request from AiChatClient with the body's access token, copies the body's own fields over
 * it, opens a connection for the action and writes the result. The status code and the envelope's
 * ok flag then decide between returning data and throwing. Every exit passes through the finally
 * block, which disconnects the connection.
 */
package api;

import android.content.Context;
import app.aichat.AiChatClient;
import app.auth.AuthApiException;
import app.auth.NativeProtectionAction;
import java.util.Iterator;
import javax.net.ssl.HttpsURLConnection;
import org.json.JSONObject;

/**
 * Account-service client. Requests go to the same endpoint, with the same connection settings and
 * client identity, as AiChatClient's; failures are thrown as AuthApiException.
 */
public final class ApiClient {
    public final Context context;
    public final AiChatClient client;

    public ApiClient(Context context) {
        this.context = context;
        this.client = new AiChatClient(context);
    }

    /** Whether the protection library that answers the action names is present. */
    public static boolean isConfigured() {
        // Boolean.TRUE.equals counts a null or non-Boolean answer as not configured instead of
        // throwing.
        return Boolean.TRUE.equals(new NativeProtectionAction(1).invoke());
    }

    /**
     * AuthApiException leaves unchecked. Posts the body's fields together with the client identity and returns the reply's data
     * object. A transport failure is a retryable network_unavailable.
     */
    public JSONObject request(int action, JSONObject body) {
        HttpsURLConnection connection = null;
        try {
            JSONObject request = client.buildRequest(body.optString("access_token"));
            Iterator<String> keys = body.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // put replaces an existing key, so a body field named like one from buildRequest
                // overrides it.
                request.put(key, body.get(key));
            }
            connection = client.openConnection(action);
            AiChatClient.Companion.writeBody(connection, request);
            int status = connection.getResponseCode();
            // A 2xx status reads the normal stream; any other status reads the error stream, whose
            // text may still hold an error envelope.
            String text = AiChatClient.Companion.readBody(status >= 200 && status <= 299 ? connection.getInputStream() : connection.getErrorStream());
            JSONObject envelope;
            try {
                envelope = new JSONObject(text);
            } catch (Exception e) {
                // Mask 48 drops both details and cause, so the parse error is not attached, and
                // the failure is marked not retryable.
                throw new AuthApiException("invalid_server_response", "账号服务响应异常", false, null, null, 48);
            }
            if (status < 200 || status > 299 || !envelope.optBoolean("ok")) {
                JSONObject error = envelope.optJSONObject("error");
                if (error == null) {
                    error = envelope;
                }
                // A non-2xx status or a missing or false ok flag fails, and the error object is
                // used if present, else the whole envelope. retryable defaults to status >= 500,
                // so a 503 with an empty envelope gives request_failed, retryable. Mask 32 keeps
                // details but drops the cause.
                throw new AuthApiException(error.optString("code", "request_failed"), error.optString("message", "账号服务请求失败"), error.optBoolean("retryable", status >= 500), error.optJSONObject("details"), null, 32);
            }
            JSONObject data = envelope.optJSONObject("data");
            return data != null ? data : new JSONObject();
        } catch (AuthApiException e) {
            throw sneakyThrow(e);
        } catch (Exception e) {
            // Mask 16 drops details but keeps the transport exception as the cause.
            throw sneakyThrow(new AuthApiException("network_unavailable", "无法连接账号服务，请检查网络", true, null, e, 16));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    // 受检异常不包装, 原样抛给调用方
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The RuntimeException return type is never produced; it only lets callers write throw
        // sneakyThrow(e) so the compiler sees that branch end.
        throw (T) thrown;
    }
}
