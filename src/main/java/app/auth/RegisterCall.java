/*
 * Performs the blocking registration request. The five form values go into one JSON body sent as
 * request type 3, and the reply is parsed into a session in the same way as password login. Any
 * exception leaves invoke unchanged through sneakyThrow.
 */
package app.auth;

import kotlin.jvm.internal.Intrinsics;
import data.AuthRepository;
import kotlin.jvm.functions.Function0;
import api.ApiClient;

import org.json.JSONObject;

/**
 * email and emailCode arrive as empty strings when the submit form had the email option unticked.
 */
public final class RegisterCall implements Function0 {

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

    @Override
    public Object invoke() {
        try {
            AuthRepository repository = repo;
            ApiClient api = repository.apiClient;
            JSONObject payload = new JSONObject();

            // Values are sent exactly as received, with passwordConfirm included alongside
            // password.
            JSONObject body = payload.put("username", username).put("password", password).put("password_confirm", passwordConfirm).put("email", email).put("email_code", emailCode);
            Intrinsics.checkNotNullExpressionValue(body, "put(...)");
            JSONObject reply = api.request(3, body);
            return repository.parseSession(reply, "");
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
