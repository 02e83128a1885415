/*
 * Runs one blocking job, turns any Throwable it throws into a Failure, and posts the result to a
 * handler together with the callback. Kind 0 invokes a supplied function for the auth repository.
 * Kind 1 logs out and wipes the secure store whether or not the server call succeeds. Kind 2
 * fetches config, and every other kind fetches the ledger.
 */
package app.auth;

import org.json.JSONObject;

import aichat.ui.MainResultCallback;
import aichat.ui.MainResultHandler;
import aichat.ui.TaskRunnable;
import api.ApiClient;
import kotlin.jvm.internal.Intrinsics;
import core.Failure;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function0;
import data.AuthRepository;
import app.net.Cancellable;

public final class PostTask implements Runnable {
	public final int kind;
	/**
	 * Holds the repository in kinds 0 and 1 and the token string in the others. The four-argument
	 * constructor takes payload before it.
	 */
	public final Object first;
	public final Object payload;
	public final Function1 callback;

	@Override
	public final void run() {
		Object result;
		Object outcome;
		switch (this.kind) {
			case 0:
				Function0 task = (Function0) this.payload;
				AuthRepository authRepository = (AuthRepository) this.first;
				try {
					// Anything thrown here, including exceptions the function rethrows undeclared,
					// becomes a Failure value instead of escaping run.
					result = task.invoke();
				} catch (Throwable th) {
					result = new Failure(th);
				}
				authRepository.handler.post(new ContinuationRunnable(this.callback, result, 0));
				return;
			case 1:
				AuthRepository logoutRepository = (AuthRepository) this.first;
				SecureStore secureStore = logoutRepository.store;
				AuthSession authSession = (AuthSession) this.payload;
				// The labeled block makes the store clear exactly once on each path. After a
				// failed request the finally clears it, and the break then skips the clear below.
				logout:
				{
					try {
						ApiClient apiClient = logoutRepository.apiClient;
						JSONObject body = new JSONObject().put("access_token", authSession.accessToken);
						Intrinsics.checkNotNullExpressionValue(body, "put(...)");
						// Asks the server to end the session with the access token. A failure here
						// still logs out locally.
						apiClient.request(8, body);
						outcome = Unit.INSTANCE;
					} catch (Throwable th2) {
						Failure failure;
						try {
							failure = new Failure(th2);
						} finally {
							secureStore.clear();
						}
						outcome = failure;
						break logout;
					}
					secureStore.clear();
				}
				logoutRepository.handler.post(new ContinuationRunnable(this.callback, outcome, 1));
				return;
			case 2:
				Cancellable cancellable = (Cancellable) this.payload;
				String token = (String) this.first;
				// The casts run before the try, so a wrong callback type throws ClassCastException
				// out of run and nothing is posted.
				MainResultCallback mainResultCallback = (MainResultCallback) this.callback;
				try {
					result = cancellable.client.fetchConfig(token);
				} catch (Throwable th3) {
					result = new Failure(th3);
				}
				cancellable.handler.post(new TaskRunnable(mainResultCallback, result, 6));
				return;
			default:
				Cancellable ledgerCancellable = (Cancellable) this.payload;
				String ledgerToken = (String) this.first;
				MainResultHandler ledgerResultHandler = (MainResultHandler) this.callback;
				try {
					result = ledgerCancellable.client.fetchLedger(ledgerToken);
				} catch (Throwable th4) {
					result = new Failure(th4);
				}
				ledgerCancellable.handler.post(new TaskRunnable(ledgerResultHandler, result, 5));
				return;
		}
	}

	public PostTask(Object payload, Object first, Function1 callback, int kind) {
		this.kind = kind;
		this.payload = payload;
		this.first = first;
		this.callback = callback;
	}

	public PostTask(AuthRepository authRepository, AuthSession authSession, Function1 callback) {
		this.kind = 1;
		this.first = authRepository;
		this.payload = authSession;
		this.callback = callback;
	}
}
