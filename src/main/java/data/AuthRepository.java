/*
 * Keeps the account session: the saved AuthSession lives in store, server calls go through
 * apiClient as numbered actions, and background work runs on executor. Refresh (action 6) and
 * check (action 7) rebuild an AuthSession from the reply and save it back to store. Ticket
 * approval (action 9) and settings sync (action 10) only send tokens and return or ignore the
 * reply. reportFailure is the one place a server error clears the store, and refreshSession calls
 * it before rethrowing. Checked exceptions leave through sneakyThrow unwrapped, so callers catch
 * AuthApiException itself.
 */
package data;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import api.ApiClient;
import app.auth.AuthApiException;
import app.auth.AuthSession;
import app.auth.CloudPolicy;
import app.auth.DispatchTask;
import app.auth.NamedThreadFactory;
import app.auth.PostTask;
import app.auth.SecureStore;
import app.auth.UserProfile;
import core.ChatUtils;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import kotlin.Pair;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;
import org.json.JSONObject;

/**
 * The account session: the stored session, the account-service client and one background thread
 * that runs every request. Results are delivered on the main thread.
 */
public final class AuthRepository {
    /**
     * Only loadSession, saveSession and clear are called on it here, and every saved session
     * passes through parseSession or callWithSession.
     */
    public final SecureStore store;
    public final ApiClient apiClient;
    public final Handler handler;
    /**
     * A single thread, so tasks given to execute and logout run one at a time, in the order they
     * were submitted.
     */
    public final ExecutorService executor;

    public AuthRepository(Context context) {
        // Typed Context, so the session store (not the history store) is built.
        this.store = new SecureStore(context);
        this.apiClient = new ApiClient(context);
        // Bound to the main looper, so logout can reach callback on the main thread directly when
        // no server call is needed.
        this.handler = new Handler(Looper.getMainLooper());
        this.executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(0));
    }

    /** Runs task on the background thread and hands its Result or Failure to callback on the main thread. */
    public final void execute(Function1 callback, Function0 task) {
        this.executor.execute(new PostTask(task, this, callback, 0));
    }

    /** Ends the session on the server and clears it here; with no session only the local clear runs. */
    public final void logout(Function1 callback) {
        AuthSession session = this.store.loadSession();
        // With no saved session there is nothing to end on the server. The store is still cleared,
        // and callback is posted to the main-thread handler instead of going through the executor.
        if (session == null) {
            this.store.clear();
            this.handler.post(new DispatchTask(1, callback));
            return;
        }
        // The session is read now, on the calling thread, and the background task works on that
        // copy of the reference.
        this.executor.execute(new PostTask(this, session, callback));
    }

    /** Builds the session from a login reply and saves it; refreshToken stands in for a missing refresh_token. */
    public final AuthSession parseSession(JSONObject data, String refreshToken) {
        try {
            // When the reply's refresh_token is empty, the refreshToken argument is used instead.
            // For example, a refresh reply without a new token keeps the old one.
            String refresh = data.optString("refresh_token");
            // access_token and user are required: getString and getJSONObject throw when they are
            // missing, and then nothing is saved. session_id falls back to an empty string and
            // both expiry times to 0.
            AuthSession session = new AuthSession(data.getString("access_token"), refresh.length() > 0 ? refresh : refreshToken, data.optString("session_id"), data.optLong("access_expires_at"), data.optLong("refresh_expires_at"), ChatUtils.parseUserProfile(data.getJSONObject("user")));
            // Saved before returning, so every successful parse replaces whatever session was
            // stored.
            this.store.saveSession(session);
            return session;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /** Trades the refresh token for a new session (action 6); a terminal error clears the stored one. */
    public final synchronized AuthSession refreshSession(AuthSession session) throws AuthApiException {
        try {
            // synchronized on the repository, so two refreshes never overlap; a second caller
            // waits, then sends its own request with the session it was given.
            return parseSession(this.apiClient.request(6, new JSONObject().put("refresh_token", session.refreshToken)), session.refreshToken);
        } catch (Throwable th) {
            // Only server errors reach reportFailure. JSON and transport failures are rethrown
            // without touching the store.
            if (th instanceof AuthApiException) {
                reportFailure((AuthApiException) th);
            }
            throw sneakyThrow(th);
        }
    }

    /** Checks the session with the server (action 7): the fresh profile, saved with the session, and the cloud policy. */
    public final Pair callWithSession(AuthSession session) throws AuthApiException {
        try {
            JSONObject data = this.apiClient.request(7, new JSONObject().put("access_token", session.accessToken));
            // user and policy are both required, so a reply missing either throws before the
            // session is re-saved.
            UserProfile user = ChatUtils.parseUserProfile(data.getJSONObject("user"));
            CloudPolicy policy = ChatUtils.parseVersionPolicy(data.getJSONObject("policy"));
            // The tokens, session id and expiry times are kept exactly as they were; only the user
            // profile is replaced with the one from the reply.
            this.store.saveSession(new AuthSession(session.accessToken, session.refreshToken, session.sessionId, session.accessExpiresAt, session.refreshExpiresAt, user));
            return new Pair(user, policy);
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /** Clears the stored session when the server says it can no longer be used. */
    public final void reportFailure(AuthApiException error) {
        String code = error.code;
        // Any other code leaves the stored session as it is, so a later call can still use it.
        if (code.equals("session_replaced") || code.equals("session_revoked") || code.equals("refresh_expired") || code.equals("token_invalid") || code.equals("account_blocked")) {
            this.store.clear();
        }
    }

    /** Approves a device ticket with this app's session (action 9), for a sibling app. */
    public static void performLogin(AuthRepository repository, String requester, String ticket, String accessToken) throws AuthApiException {
        try {
            // The reply's data is not read; only whether the request throws matters.
            repository.apiClient.request(9, new JSONObject().put("access_token", accessToken).put("ticket", ticket).put("requester", requester));
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /** Settings sync (action 10): the payload sent with the session's access token; returns the reply's data. */
    public static JSONObject requestWithSession(AuthRepository repository, JSONObject payload, Ref.ObjectRef sessionRef) throws AuthApiException {
        try {
            JSONObject body = new JSONObject();
            // Every key of payload is copied into a fresh body, so payload is left unchanged. A
            // payload key named access_token is overwritten by the session's token below.
            Iterator<String> keys = payload.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                body.put(key, payload.get(key));
            }
            // sessionRef must already hold an AuthSession when this runs; its element is read at
            // call time, not when the task was built.
            body.put("access_token", ((AuthSession) sessionRef.element).accessToken);
            return repository.apiClient.request(10, body);
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    // 受检异常不包装, 原样抛给调用方
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at run time, so this always throws thrown itself. The
        // RuntimeException return type exists only so callers can write throw sneakyThrow(th).
        throw (T) thrown;
    }
}
