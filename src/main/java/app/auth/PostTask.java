package app.auth;

import android.os.Handler;

import org.json.JSONObject;

import aichat.ui.MainResultCallback;
import aichat.ui.MainResultHandler;
import aichat.ui.TaskRunnable;
import api.ApiClient;
import app.aichat.AiChatClient;
import kotlin.jvm.internal.Intrinsics;
import core.Failure;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function0;
import data.AuthRepository;
import app.net.Cancellable;

/**
 * Runs a blocking call on the current thread, then posts either the value or a Failure wrapping
 * the throwable through the handler. The callback never receives a raw exception.
 */
public final class PostTask implements Runnable {
	public final int kind;
	public final Object first;
	public final Object payload;
	public final Function1 callback;

	@Override
	public final void run() {
		Object failure;
		Object outcome;
		switch (this.kind) {
			case 0:
				Function0 task = (Function0) this.payload;
				AuthRepository authRepository = (AuthRepository) this.first;
				try {
					failure = task.invoke();
				} catch (Throwable th) {
					failure = new Failure(th);
				}
				((Handler) authRepository.handler).post(new ContinuationRunnable(this.callback, failure, 0));
				return;
			case 1:
				AuthRepository authRepository2 = (AuthRepository) this.first;
				SecureStore secureStore = (SecureStore) authRepository2.store;
				AuthSession authSession = (AuthSession) this.payload;
				// The local session is cleared whether the server logout succeeds or fails. The
				// finally keeps the clear even if building the Failure throws.
				logout:
				{
					try {
						ApiClient apiClient = (ApiClient) authRepository2.apiClient;
						JSONObject body = new JSONObject().put("access_token", authSession.accessToken);
						Intrinsics.checkNotNullExpressionValue(body, "put(...)");
						apiClient.request(8, body);
						// A successful logout reports Unit.
						outcome = Unit.INSTANCE;
					} catch (Throwable th2) {
						Failure failure2;
						try {
							failure2 = new Failure(th2);
						} finally {
							secureStore.clear();
						}
						outcome = failure2;
						break logout;
					}
					secureStore.clear();
				}
				((Handler) authRepository2.handler).post(new ContinuationRunnable(this.callback, outcome, 1));
				return;
			case 2:
				Cancellable cancellable = (Cancellable) this.payload;
				String str = (String) this.first;
				MainResultCallback mainResultHandler = (MainResultCallback) this.callback;
				try {
					failure = ((AiChatClient) cancellable.client).fetchConfig(str);
				} catch (Throwable th3) {
					failure = new Failure(th3);
				}
				((Handler) cancellable.handler).post(new TaskRunnable(mainResultHandler, failure, 6));
				return;
			default:
				Cancellable cancellable2 = (Cancellable) this.payload;
				String str2 = (String) this.first;
				MainResultHandler ledgerResultHandler = (MainResultHandler) this.callback;
				try {
					failure = ((AiChatClient) cancellable2.client).fetchLedger(str2);
				} catch (Throwable th4) {
					failure = new Failure(th4);
				}
				((Handler) cancellable2.handler).post(new TaskRunnable(ledgerResultHandler, failure, 5));
				return;
		}
	}

	/**
	 * The first argument becomes payload and the second becomes first, not the other way round.
	 */
	public PostTask(Object obj, Object obj2, Function1 callback, int i) {
		this.kind = i;
		this.payload = obj;
		this.first = obj2;
		this.callback = callback;
	}

	/**
	 * Always kind 1, the logout path.
	 */
	public PostTask(AuthRepository authRepository, AuthSession authSession, Function1 callback) {
		this.kind = 1;
		this.first = authRepository;
		this.payload = authSession;
		this.callback = callback;
	}
}
