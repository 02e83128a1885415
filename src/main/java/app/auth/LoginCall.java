/*
 * Runs one blocking repository call chosen by kind and returns its result. Kind 0 sends identifier
 * and password as request type 1 and parses the reply into a session. Kind 1 reuses the same two
 * fields as username and email for request type 2, and returns the masked address with a clamped
 * wait. Any other kind runs performLogin with the stored session's access token and returns Unit.
 * Every Throwable, checked ones included, leaves invoke unchanged through sneakyThrow.
 */
package app.auth;

import core.ChatUtils;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import data.AuthRepository;
import api.ApiClient;
import kotlin.text.StringsKt;

import org.json.JSONObject;

/**
 * [AuthRepository] 的后台调用.
 *
 * kind=0: 账号密码登录
 * kind=1: 请求注册邮箱验证码
 * 其他: 用当前会话执行受保护请求, access_expired 时刷新会话后重试一次
 */
public final class LoginCall implements Function0 {
    public final int kind;
    public final AuthRepository repo;
    /**
     * identifier and password mean identifier/password for kind 0, username/email for kind 1, and
     * are passed straight to performLogin otherwise.
     */
    public final String identifier;
    public final String password;

    public LoginCall(AuthRepository repo, String identifier, String password, int kind) {
        this.kind = kind;
        this.repo = repo;
        this.identifier = identifier;
        this.password = password;
    }

    @Override
    public Object invoke() {
        try {
            AuthRepository repository = repo;
            switch (kind) {
                case 0:
                    ApiClient api = repository.apiClient;
                    JSONObject body = new JSONObject().put("identifier", identifier).put("password", password);

                    Intrinsics.checkNotNullExpressionValue(body, "put(...)");
                    JSONObject reply = api.request(1, body);
                    return repository.parseSession(reply, "");
                case 1:
                    ApiClient emailApi = repository.apiClient;
                    JSONObject emailBody = new JSONObject().put("username", identifier).put("email", password);

                    Intrinsics.checkNotNullExpressionValue(emailBody, "put(...)");
                    JSONObject emailReply = emailApi.request(2, emailBody);
                    String maskedEmail = emailReply.optString("masked_email");

                    // A missing or blank masked_email falls back to the generic mailbox word for
                    // display.
                    if (maskedEmail == null || StringsKt.isBlank(maskedEmail)) {
                        maskedEmail = "邮箱";
                    }
                    int retryAfter = emailReply.optInt("retry_after", 120);
                    // retry_after defaults to 120 and is clamped to 1..600, so 0 becomes 1 and 900
                    // becomes 600.
                    return new RegistrationEmailResult(maskedEmail, ChatUtils.coerceInRange(retryAfter, 1, 600));
                default:
                    AuthSession session = repository.store.loadSession();
                    if (session == null) {
                        // Without a stored session the call fails with login_required before any
                        // request is made.
                        throw new AuthApiException("login_required", "请先登录统一账号", false, null, null, 48);
                    }

                    try {
                        AuthRepository.performLogin(repository, identifier, password, session.accessToken);
                    } catch (AuthApiException error) {
                        // Only access_expired gets one refresh and one retry. Other errors are
                        // recorded and rethrown. A failure during the retry propagates without
                        // reportFailure.
                        if (!Intrinsics.areEqual(error.code, "access_expired")) {
                            repository.reportFailure(error);
                            throw error;
                        }

                        // The single retry uses the refreshed session's token, not the one that
                        // just expired.
                        AuthSession latest = repository.refreshSession(session);
                        String accessToken = latest.accessToken;
                        AuthRepository.performLogin(repository, identifier, password, accessToken);
                    }
                    return Unit.INSTANCE;
            }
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
