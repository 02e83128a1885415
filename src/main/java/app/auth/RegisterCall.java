package app.auth;

import app.checks.Preconditions;
import app.data.AuthRepository;
import app.functions.Task;
import app.network.ApiClient;

import org.json.JSONObject;

/**
 * Background task for registration. It sends all five fields; email and code are empty strings
 * when the email toggle was off.
 */
public final class RegisterCall implements Task {

    public final AuthRepository repo;
    public final String username;
    public final String password;
    public final String passwordConfirm;
    public final String email;
    public final String emailCode;

    public RegisterCall(AuthRepository repo, String username, String password, String passwordConfirm, String email, String emailCode) {
        this.repo = repo;
        this.username = username;
        this.password = password;
        this.passwordConfirm = passwordConfirm;
        this.email = email;
        this.emailCode = emailCode;
    }

    /**
     * Any Throwable is rethrown unchanged through sneakyThrow, so checked exceptions reach the
     * caller unwrapped.
     */
    @Override
    public Object call() {
        try {
            AuthRepository repository = repo;
            ApiClient api = (ApiClient) repository.api;
            JSONObject payload = new JSONObject();

            // All five keys are always present in the request, even when the email values are
            // empty.
            JSONObject value = payload.put("username", username).put("password", password).put("password_confirm", passwordConfirm).put("email", email).put("email_code", emailCode);
            Preconditions.checkNotNullExpressionValue(value, "put(...)");
            JSONObject json = api.request(3, value);
            return repository.parseAuthResult(json, "");
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // 受检异常不包装, 原样抛给调用方
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
