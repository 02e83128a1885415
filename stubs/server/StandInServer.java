package server;

import com.cyvevel.oww.aichat.auth.NativeProtection;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the app's remote service, which cannot be had. One small HTTPS server on
 * 127.0.0.1:443 (the build's self-signed certificate, reached through the JVM's hosts file and
 * trust store) answers aichat.example and updates.example:
 * - POST /owwapp/aichat/api.php?action=NAME, the action names of NativeProtection.ACTIONS, with the
 *   envelope {ok,data} / {ok:false,error:{code,message,retryable,details}}. Users, sessions,
 *   balances, ledger, orders and synced settings live in memory; every answer is computed from the
 *   request. The registration e-mail code is printed on System.out instead of mailed. A device
 *   ticket is approved by the link action with a signed-in account's token and the ticket or the
 *   check code shown beside the QR code. A sign-in of an account from another device of the same
 *   app replaces that device's session (session_replaced); only a test's own call
 *   (failSessionChecks, expireTicket) makes session checks fail or a ticket expire early. The model answers
 *   with text computed from the message (Markdown, the formula when the message holds one), charged
 *   once sent to its end, and a model with image output answers with a PNG this server draws and
 *   serves. Orders stay unpaid: only a test's own call to markPaid credits them. Only a test's own call, or the start's policy
 *   command (the operator's part), sets the policy or error that the bootstrap action answers
 *   (answerStartup); only a test's own call takes the service down (setDown).
 * - GET/POST /app-update.php answers from the release placed by placeRelease (none: no update) and
 *   /owwapp/app-download.php?id=N serves its file.
 * It checks no app signature and no startup key: those checks are the real service's.
 */
public final class StandInServer {
    private static final String KEY = "server.StandInServer.instance";
    private static final long ACCESS_SECONDS = 3600;
    private static final long REFRESH_SECONDS = 30L * 24 * 3600;
    private static final double INITIAL_GRANT = 100;

    private final SecureRandom random = new SecureRandom();
    private final Map<Long, JSONObject> users = new HashMap<>();
    private final Map<String, JSONObject> sessions = new HashMap<>();
    private final Map<String, String> emailCodes = new HashMap<>();
    private final Map<String, JSONObject> tickets = new HashMap<>();
    private final Map<String, JSONObject> orders = new HashMap<>();
    private final Map<Long, List<JSONObject>> ledgers = new HashMap<>();
    private final Map<Integer, byte[]> images = new HashMap<>();
    private final Map<Integer, byte[]> files = new HashMap<>();
    private JSONObject release;
    private JSONObject orderPatch;
    private String startupError;
    private JSONObject startupPolicy;
    private boolean down;
    private long nextId = 1;

    private StandInServer() {
    }

    /** Starts the one server of this JVM; later calls (from any class loader) do nothing. */
    public static synchronized void start() throws Exception {
        if (System.getProperties().get(KEY) != null) return;
        StandInServer instance = new StandInServer();
        KeyStore keyStore = KeyStore.getInstance(new File(System.getProperty("server.keystore")), "changeit".toCharArray());
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
        keys.init(keyStore, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stand-in-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", instance::handle);
        server.start();
        System.getProperties().put(KEY, instance);
    }

    /** A test's own call: marks the order paid and credits its points. */
    public static void markPaid(String orderNo) throws Exception {
        Object instance = System.getProperties().get(KEY);
        instance.getClass().getMethod("pay", String.class).invoke(instance, orderNo);
    }

    /** A test's or the user's call: places an update release that app-update.php then offers. */
    public static void placeRelease(String packageName, String version, String notes, String policy, String forceUpdateBelow,
                                    byte[] file) throws Exception {
        Object instance = System.getProperties().get(KEY);
        instance.getClass().getMethod("release", String.class, String.class, String.class, String.class, String.class, byte[].class)
                .invoke(instance, packageName, version, notes, policy, forceUpdateBelow, file);
    }

    /** A test's own call: withdraws the placed release, so app-update.php offers none again. */
    public static void withdrawRelease() throws Exception {
        Object instance = System.getProperties().get(KEY);
        instance.getClass().getMethod("withdraw").invoke(instance);
    }

    /** A test's own call: the next create-payment reply carries this field value instead (e.g. a malformed order_no). */
    public static void patchNextOrder(String field, String value) throws Exception {
        Object instance = System.getProperties().get(KEY);
        instance.getClass().getMethod("patchOrder", String.class, String.class).invoke(instance, field, value);
    }

    /**
     * A test's own call, or the start's policy command: the bootstrap action answers with these
     * policy fields over the computed policy, or, when errorCode is set, fails with that code and
     * the policy in its details; nulls go back to the computed answer.
     */
    public static void answerStartup(String errorCode, String policyJson) throws Exception {
        Object instance = System.getProperties().get(KEY);
        instance.getClass().getMethod("startup", String.class, String.class).invoke(instance, errorCode, policyJson);
    }

    /** A test's own call: while down, every request's connection is closed without an answer. */
    public static void setDown(boolean down) throws Exception {
        Object instance = System.getProperties().get(KEY);
        instance.getClass().getMethod("down", boolean.class).invoke(instance, down);
    }

    public synchronized void startup(String errorCode, String policyJson) throws Exception {
        startupError = errorCode;
        startupPolicy = policyJson == null ? null : new JSONObject(policyJson);
    }

    public synchronized void down(boolean down) {
        this.down = down;
    }

    public synchronized void patchOrder(String field, String value) throws Exception {
        orderPatch = new JSONObject().put(field, value);
    }

    /** A test's own call: the account's next session checks, as many as times, are answered with code. */
    public static void failSessionChecks(String username, String code, int times) throws Exception {
        Object instance = System.getProperties().get(KEY);
        instance.getClass().getMethod("failChecks", String.class, String.class, int.class).invoke(instance, username, code, times);
    }

    /** A test's own call: the device ticket with this check code expires now. */
    public static void expireTicket(String userCode) throws Exception {
        Object instance = System.getProperties().get(KEY);
        instance.getClass().getMethod("expire", String.class).invoke(instance, userCode);
    }

    public synchronized void failChecks(String username, String code, int times) throws Exception {
        findUser(username).put("fail_code", code).put("fail_times", times);
    }

    public synchronized void expire(String userCode) throws Exception {
        findTicket(new JSONObject().put("user_code", userCode)).put("expires_at", System.currentTimeMillis() / 1000 - 1);
    }

    public synchronized void pay(String orderNo) throws Exception {
        JSONObject order = orders.get(orderNo);
        if (order == null || order.optBoolean("paid")) return;
        order.put("paid", true);
        charge(order.getLong("user_id"), order.getInt("points"), "recharge", "充值 " + order.getString("amount_rmb") + " 元", null);
    }

    public synchronized void release(String packageName, String version, String notes, String policy, String forceUpdateBelow,
                                     byte[] file) throws Exception {
        int id = files.size() + 1;
        files.put(id, file);
        StringBuilder sha = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(file)) sha.append(String.format("%02x", b & 0xff));
        release = new JSONObject().put("package_name", packageName).put("version", version)
                .put("download_url", "https://updates.example/owwapp/app-download.php?id=" + id).put("sha256", sha.toString())
                .put("release_notes", notes).put("update_policy", policy).put("force_update_below", forceUpdateBelow).put("file_size", file.length);
    }

    public synchronized void withdraw() {
        release = null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        synchronized (this) {
            if (down) {
                exchange.close();
                return;
            }
        }
        try {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery() == null ? "" : exchange.getRequestURI().getRawQuery();
            byte[] body = readAll(exchange.getRequestBody());
            if (path.equals("/owwapp/aichat/api.php") && query.startsWith("action=")) {
                api(exchange, query.substring(7), body);
            } else if (path.equals("/app-update.php")) {
                JSONObject reply;
                synchronized (this) {
                    reply = release == null || !query.contains("package=" + release.getString("package_name"))
                            ? new JSONObject().put("available", false)
                            : new JSONObject().put("available", true).put("release", release);
                }
                send(exchange, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/owwapp/app-download.php") || path.equals("/owwapp/aichat/image.php")) {
                byte[] file;
                synchronized (this) {
                    file = (path.endsWith("image.php") ? images : files).get(Integer.parseInt(query.replaceFirst("^id=", "")));
                }
                if (file == null) send(exchange, 404, "text/plain", new byte[0]);
                else send(exchange, 200, path.endsWith("image.php") ? "image/png" : "application/vnd.android.package-archive", file);
            } else {
                send(exchange, 404, "text/plain", new byte[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "application/json", error("server_error", String.valueOf(e), true).toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private void api(HttpExchange exchange, String name, byte[] body) throws Exception {
        int action = -1;
        for (int i = 0; i < NativeProtection.ACTIONS.length; i++) {
            if (NativeProtection.ACTIONS[i].equals(name)) action = i;
        }
        JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
        if (action == 15) {
            chat(exchange, request);
            return;
        }
        JSONObject reply;
        int status = 200;
        try {
            synchronized (this) {
                reply = new JSONObject().put("ok", true).put("data", answer(action, request));
            }
        } catch (ApiError e) {
            status = e.status;
            reply = error(e.code, e.getMessage(), false);
            reply.getJSONObject("error").put("details", e.details);
        }
        send(exchange, status, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject answer(int action, JSONObject request) throws Exception {
        long now = System.currentTimeMillis() / 1000;
        switch (action) {
            case 0: {
                if (startupError != null) {
                    JSONObject policy = policy(request);
                    throw new ApiError(403, startupError, policy.getString("message"), new JSONObject().put("policy", policy));
                }
                JSONObject session = sessions.get(request.optString("access_token"));
                long userId = session == null || session.getLong("access_expires_at") < now ? 0 : session.getLong("user_id");
                JSONObject recharge = new JSONObject().put("payment_ready", true).put("points_per_yuan", 10)
                        .put("minimum_points", 10).put("maximum_points", 1000000).put("discount_threshold_rmb", "20.00").put("discount_rate", "0.9000")
                        .put("packages", new JSONArray().put(pack(100)).put(pack(300)).put(pack(1000)));
                return new JSONObject().put("policy", policy(request)).put("models", new JSONArray()
                                .put(model("standin-chat", "Stand-in Chat", false)).put(model("standin-image", "Stand-in Image", true))
                                .put(displayOnly(model("standin-video", "Stand-in Video", false))))
                        .put("recharge", recharge).put("balance_points", userId == 0 ? 0 : balance(userId)).put("reserved_points", 0)
                        .put("recharge_url", "").put("default_model", userId == 0 ? "standin-chat" : users.get(userId).optString("model", "standin-chat"));
            }
            case 1: {
                String identifier = request.optString("identifier").trim();
                for (JSONObject user : users.values()) {
                    if ((user.getString("username").equalsIgnoreCase(identifier) || user.getString("email").equalsIgnoreCase(identifier) && !identifier.isEmpty())
                            && user.getString("password").equals(request.optString("password"))) {
                        return newSession(user.getLong("user_id"), request);
                    }
                }
                throw new ApiError(403, "invalid_credentials", "账号或密码错误");
            }
            case 2: {
                String username = request.optString("username").trim();
                String email = request.optString("email").trim();
                if (findUser(username) != null) throw new ApiError(409, "username_taken", "该账号已被注册");
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new ApiError(400, "invalid_email", "邮箱格式不正确");
                String code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
                emailCodes.put(email.toLowerCase(Locale.ROOT), code);
                System.out.println("[stand-in server] e-mail code for " + email + ": " + code);
                return new JSONObject().put("masked_email", email.charAt(0) + "***" + email.substring(email.indexOf('@'))).put("retry_after", 60);
            }
            case 3: {
                String username = request.optString("username").trim();
                String email = request.optString("email").trim();
                if (!username.matches("[A-Za-z0-9]{3,32}")) throw new ApiError(400, "invalid_username", "账号需为 3-32 位字母或数字");
                if (findUser(username) != null) throw new ApiError(409, "username_taken", "该账号已被注册");
                if (request.optString("password").length() < 6) throw new ApiError(400, "weak_password", "密码至少 6 位");
                if (!request.optString("password").equals(request.optString("password_confirm"))) throw new ApiError(400, "password_mismatch", "两次输入的密码不一致");
                if (!email.isEmpty() && !request.optString("email_code").equals(emailCodes.get(email.toLowerCase(Locale.ROOT)))) {
                    throw new ApiError(400, "invalid_email_code", "邮箱验证码错误或已过期");
                }
                emailCodes.remove(email.toLowerCase(Locale.ROOT));
                long userId = nextId++;
                users.put(userId, new JSONObject().put("user_id", userId).put("username", username).put("email", email)
                        .put("password", request.optString("password")).put("settings", new JSONObject()).put("revision", 0));
                charge(userId, INITIAL_GRANT, "initial_grant", "新账号赠送积分", null);
                return newSession(userId, request);
            }
            case 4: {
                String ticket = token("t");
                String userCode = token("").substring(0, 8).toUpperCase(Locale.ROOT);
                tickets.put(ticket, new JSONObject().put("status", "pending").put("expires_at", now + 300).put("user_code", userCode));
                return new JSONObject().put("ticket", ticket).put("user_code", userCode)
                        .put("verification_uri_complete", "https://aichat.example/owwapp/link?ticket=" + ticket).put("expires_in", 300).put("poll_interval", 2);
            }
            case 5: {
                JSONObject ticket = tickets.get(request.optString("ticket"));
                if (ticket == null) return new JSONObject().put("status", "failed").put("authenticated", false);
                String status = ticket.getString("status");
                if (status.equals("pending") && ticket.getLong("expires_at") < now) ticket.put("status", status = "expired");
                JSONObject reply = new JSONObject().put("expires_in", Math.max(0, ticket.getLong("expires_at") - now)).put("poll_interval", 2);
                if (status.equals("approved")) {
                    ticket.put("status", "consumed");
                    return newSession(ticket.getLong("user_id"), request).put("status", "authenticated").put("authenticated", true)
                            .put("expires_in", 0).put("poll_interval", 2);
                }
                return reply.put("status", status).put("authenticated", false);
            }
            case 6: {
                JSONObject old = null;
                for (JSONObject session : sessions.values()) {
                    if (session.getString("refresh_token").equals(request.optString("refresh_token"))) old = session;
                }
                if (old == null) throw new ApiError(403, "token_invalid", "登录状态无效，请重新登录");
                sessions.remove(old.getString("access_token"));
                if (old.getLong("refresh_expires_at") < now) throw new ApiError(403, "refresh_expired", "登录已过期，请重新登录");
                if (old.has("ended")) throw new ApiError(403, old.getString("ended"), ended(old.getString("ended")));
                return newSession(old.getLong("user_id"), request);
            }
            case 7: {
                JSONObject session = session(request, now);
                JSONObject checked = users.get(session.getLong("user_id"));
                if (checked.optInt("fail_times") > 0) {
                    checked.put("fail_times", checked.getInt("fail_times") - 1);
                    throw new ApiError(403, checked.getString("fail_code"), ended(checked.getString("fail_code")));
                }
                return new JSONObject().put("user", profile(users.get(session.getLong("user_id")))).put("policy", policy(request));
            }
            case 8:
                sessions.remove(session(request, now).getString("access_token"));
                return new JSONObject();
            case 9: {
                JSONObject session = session(request, now);
                JSONObject ticket = findTicket(request);
                if (ticket == null || !ticket.getString("status").equals("pending") || ticket.getLong("expires_at") < now) {
                    throw new ApiError(400, "ticket_invalid", "二维码已失效，请刷新后重试");
                }
                ticket.put("status", "approved").put("user_id", session.getLong("user_id"));
                return new JSONObject();
            }
            case 10: {
                JSONObject user = users.get(session(request, now).getLong("user_id"));
                if (!String.valueOf(user.getLong("user_id")).equals(request.optString("expected_owner", String.valueOf(user.getLong("user_id"))))) {
                    throw new ApiError(409, "account_changed", "账号已切换");
                }
                JSONObject settings = user.getJSONObject("settings");
                JSONObject patch = request.optJSONObject("patch");
                if ("sync".equals(request.optString("operation")) && patch != null && patch.length() > 0) {
                    for (Iterator<String> keys = patch.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        settings.put(key, patch.get(key));
                    }
                    user.put("revision", user.getLong("revision") + 1);
                }
                return new JSONObject().put("values", settings).put("revision", user.getLong("revision"));
            }
            case 11: {
                JSONObject user = users.get(session(request, now).getLong("user_id"));
                String model = request.optString("model");
                if (!model.equals("standin-chat") && !model.equals("standin-image")) throw new ApiError(404, "model_not_found", "模型不存在");
                user.put("model", model);
                return new JSONObject();
            }
            case 12: {
                long userId = session(request, now).getLong("user_id");
                JSONArray items = new JSONArray();
                List<JSONObject> ledger = ledgers.get(userId);
                for (int i = ledger.size() - 1; i >= 0; i--) items.put(ledger.get(i));
                return new JSONObject().put("items", items).put("balance_points", balance(userId)).put("reserved_points", 0);
            }
            case 13: {
                long userId = session(request, now).getLong("user_id");
                int points = request.optInt("points");
                String method = request.optString("payment_method");
                if (points < 10 || points > 1000000) throw new ApiError(400, "invalid_points", "充值积分超出范围");
                if (!method.equals("alipay") && !method.equals("wxpay")) throw new ApiError(400, "invalid_payment_method", "不支持的支付方式");
                String orderNo = "XKYA" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT).format(new Date())
                        + token("").substring(0, 16).toUpperCase(Locale.ROOT);
                String amount = amount(points);
                orders.put(orderNo, new JSONObject().put("user_id", userId).put("points", points).put("amount_rmb", amount).put("paid", false));
                JSONObject reply = new JSONObject().put("order_no", orderNo).put("qr_payload", "https://aichat.example/owwapp/pay.php?order=" + orderNo + "&method=" + method)
                        .put("points", points).put("amount_rmb", amount).put("payment_method", method).put("balance_before", balance(userId))
                        .put("message", "请扫码支付 " + amount + " 元");
                for (Iterator<String> keys = orderPatch == null ? null : orderPatch.keys(); keys != null && keys.hasNext(); ) {
                    String key = keys.next();
                    reply.put(key, orderPatch.get(key));
                }
                orderPatch = null;
                return reply;
            }
            case 14: {
                long userId = session(request, now).getLong("user_id");
                JSONObject order = orders.get(request.optString("order_no"));
                if (order == null || order.getLong("user_id") != userId) throw new ApiError(404, "order_not_found", "订单不存在");
                return new JSONObject().put("balance_points", balance(userId)).put("reserved_points", 0);
            }
            default:
                throw new ApiError(404, "unknown_action", "未知操作");
        }
    }

    private void chat(HttpExchange exchange, JSONObject request) throws Exception {
        String message = request.optString("message");
        String model = request.optString("model");
        StringBuilder text = new StringBuilder();
        int imageId = 0;
        long userId;
        double cost;
        try {
            synchronized (this) {
                userId = session(request, System.currentTimeMillis() / 1000).getLong("user_id");
                if (!model.equals("standin-chat") && !model.equals("standin-image")) throw new ApiError(404, "model_not_found", "模型不存在");
                text.append("## 回复\n\n");
                text.append("**").append(model).append("** 收到你的消息（").append(message.length()).append(" 个字符，历史 ")
                        .append(request.optJSONArray("history") == null ? 0 : request.optJSONArray("history").length()).append(" 条）：\n\n");
                for (String line : message.split("\n")) text.append("> ").append(line).append('\n');
                Matcher formula = Pattern.compile("\\$\\$(.+?)\\$\\$|\\$([^$\\n]+)\\$|\\\\\\[(.+?)\\\\\\]|\\\\\\((.+?)\\\\\\)", Pattern.DOTALL).matcher(message);
                if (formula.find()) {
                    String latex = formula.group(1) != null ? formula.group(1) : formula.group(2) != null ? formula.group(2)
                            : formula.group(3) != null ? formula.group(3) : formula.group(4);
                    text.append("\n公式：\n\n$$").append(latex.trim()).append("$$\n");
                }
                text.append("\n- 字数：").append(message.codePointCount(0, message.length())).append("\n- 行数：").append(message.split("\n").length).append('\n');
                text.append("\n原文：\n\n```\n").append(message).append("\n```\n");
                cost = Math.round((1 + (message.length() + text.length()) / 100.0) * 100) / 100.0;
                if (model.equals("standin-image")) cost += 5;
                if (balance(userId) < cost) throw new ApiError(402, "insufficient_points", "积分不足，请充值后再试");
                if (model.equals("standin-image")) {
                    imageId = images.size() + 1;
                    images.put(imageId, png(message.hashCode()));
                }
            }
        } catch (ApiError e) {
            send(exchange, e.status, "application/json; charset=utf-8", error(e.code, e.getMessage(), false).toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream; charset=utf-8");
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        String reply = text.toString();
        try {
            for (int i = 0; i < reply.length(); i += 24) {
                String delta = reply.substring(i, Math.min(reply.length(), i + 24));
                event(out, i == 0 ? new JSONObject().put("choices", new JSONArray().put(new JSONObject().put("delta", new JSONObject().put("content", delta))))
                        : new JSONObject().put("type", "response.output_text.delta").put("delta", delta));
                Thread.sleep(40); // a model writes its reply a piece at a time
            }
            if (imageId != 0) {
                event(out, new JSONObject().put("type", "response.output_image.done").put("output", new JSONArray()
                        .put(new JSONObject().put("type", "image").put("url", "https://aichat.example/owwapp/aichat/image.php?id=" + imageId))));
            }
            event(out, new JSONObject().put("type", "response.completed"));
            out.write("data: [DONE]\n\n".getBytes(StandardCharsets.UTF_8));
            out.flush();
            synchronized (this) { // charged once the whole reply is sent, before the stream ends
                JSONObject entry = charge(userId, -cost, "usage", "AI 对话", model);
                entry.put("input_tokens", message.length()).put("output_tokens", text.length()).put("charged_points", cost);
            }
        } catch (IOException stopped) {
            // The app closed the stream ("停止生成"): the reply ends here, uncharged.
        }
    }

    private static void event(OutputStream out, JSONObject data) throws IOException {
        out.write(("data: " + data + "\n\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private JSONObject session(JSONObject request, long now) throws Exception {
        String token = request.optString("access_token");
        if (token.isEmpty()) throw new ApiError(403, "login_required", "请先登录");
        JSONObject session = sessions.get(token);
        if (session == null) throw new ApiError(403, "token_invalid", "登录状态无效，请重新登录");
        if (session.has("ended")) throw new ApiError(403, session.getString("ended"), ended(session.getString("ended")));
        if (session.getLong("access_expires_at") < now) throw new ApiError(403, "access_expired", "登录已过期");
        return session;
    }

    /** A sign-in of the account from another device of the same app replaces that device's sessions. */
    private JSONObject newSession(long userId, JSONObject request) throws Exception {
        long now = System.currentTimeMillis() / 1000;
        String app = request.optString("app_id");
        for (JSONObject other : sessions.values()) {
            if (!app.isEmpty() && other.getLong("user_id") == userId && app.equals(other.optString("app_id"))
                    && !request.optString("device_id").equals(other.optString("device_id"))) other.put("ended", "session_replaced");
        }
        JSONObject session = new JSONObject().put("access_token", token("a")).put("refresh_token", token("r")).put("session_id", token("s"))
                .put("access_expires_at", now + ACCESS_SECONDS).put("refresh_expires_at", now + REFRESH_SECONDS).put("user_id", userId)
                .put("app_id", app).put("device_id", request.optString("device_id"));
        sessions.put(session.getString("access_token"), session);
        return new JSONObject(session.toString()).put("expires_in", ACCESS_SECONDS).put("user", profile(users.get(userId)));
    }

    private static String ended(String code) {
        return code.equals("session_replaced") ? "账号已在另一台设备登录，本设备已退出。"
                : code.equals("session_revoked") ? "登录已被撤销，请重新登录。" : code.equals("access_expired") ? "登录已过期" : "登录状态无效，请重新登录";
    }

    /** The device ticket named by the request: its ticket, or the check code shown beside the QR code. */
    private JSONObject findTicket(JSONObject request) throws Exception {
        for (JSONObject ticket : tickets.values()) {
            if (ticket.getString("user_code").equalsIgnoreCase(request.optString("user_code"))) return ticket;
        }
        return tickets.get(request.optString("ticket"));
    }

    private static JSONObject profile(JSONObject user) throws Exception {
        String email = user.getString("email");
        return new JSONObject().put("user_id", user.getLong("user_id")).put("username", user.getString("username"))
                .put("display_name", user.getString("username")).put("avatar_url", "")
                .put("email_masked", email.isEmpty() ? "" : email.charAt(0) + "***" + email.substring(email.indexOf('@')))
                .put("email_verified", !email.isEmpty());
    }

    private JSONObject policy(JSONObject request) throws Exception {
        String version = request.optString("app_version");
        String latest = release == null ? version : release.getString("version");
        JSONObject policy = new JSONObject().put("allowed", true).put("reason", "").put("status", "active").put("client_version", version)
                .put("minimum_version", "1.0.0").put("latest_version", latest).put("update_available", !latest.equals(version))
                .put("update_required", false).put("update_policy", release == null ? "optional" : release.getString("update_policy"))
                .put("update_url", release == null ? "" : release.getString("download_url"))
                .put("release_notes", release == null ? "" : release.getString("release_notes")).put("message", "");
        for (Iterator<String> keys = startupPolicy == null ? null : startupPolicy.keys(); keys != null && keys.hasNext(); ) {
            String key = keys.next();
            policy.put(key, startupPolicy.get(key));
        }
        return policy;
    }

    private static JSONObject model(String id, String name, boolean image) throws Exception {
        return new JSONObject().put("id", id).put("display_name", name).put("vendor", "Stand-in")
                .put("description", image ? "生成图片的示例模型" : "根据消息计算回复的示例模型")
                .put("capabilities", new JSONObject().put("chat", true).put("selectable", true).put("image_input", false)
                        .put("image_output", image).put("image_generation", image).put("video_generation", false).put("markdown", true));
    }

    /** A catalog entry that is listed but cannot be chosen: a video model with no chat. */
    private static JSONObject displayOnly(JSONObject model) throws Exception {
        model.getJSONObject("capabilities").put("chat", false).put("selectable", false).put("video_generation", true);
        return model.put("description", "只生成视频的示例模型，不能对话");
    }

    private static JSONObject pack(int points) throws Exception {
        return new JSONObject().put("id", "p" + points).put("points", points).put("label", points + " 积分")
                .put("list_amount_rmb", String.format(Locale.ROOT, "%.2f", points / 10.0))
                .put("discount_rate", points / 10.0 >= 20 ? "0.9000" : "1.0000").put("amount_rmb", amount(points));
    }

    private static String amount(int points) {
        double yuan = points / 10.0;
        return String.format(Locale.ROOT, "%.2f", yuan >= 20 ? yuan * 0.9 : yuan);
    }

    private JSONObject findUser(String username) throws Exception {
        for (JSONObject user : users.values()) {
            if (user.getString("username").equalsIgnoreCase(username)) return user;
        }
        return null;
    }

    private double balance(long userId) throws Exception {
        List<JSONObject> ledger = ledgers.get(userId);
        return ledger == null || ledger.isEmpty() ? 0 : ledger.get(ledger.size() - 1).getDouble("balance_after");
    }

    private JSONObject charge(long userId, double delta, String type, String description, String model) throws Exception {
        double after = Math.round((balance(userId) + delta) * 100) / 100.0;
        JSONObject entry = new JSONObject().put("id", nextId++).put("type", type).put("delta_points", delta).put("balance_after", after)
                .put("reserved_after", 0).put("description", description)
                .put("created_at", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date()))
                .put("model", model == null ? "" : model).put("input_tokens", 0).put("cached_input_tokens", 0).put("cache_write_tokens", 0)
                .put("output_tokens", 0).put("charged_points", 0).put("aistation_cost", 0);
        ledgers.computeIfAbsent(userId, id -> new ArrayList<>()).add(entry);
        return entry;
    }

    private String token(String prefix) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder text = new StringBuilder(prefix);
        for (byte b : bytes) text.append(String.format("%02x", b & 0xff));
        return text.toString();
    }

    private static JSONObject error(String code, String message, boolean retryable) {
        try {
            return new JSONObject().put("ok", false).put("error", new JSONObject().put("code", code).put("message", message)
                    .put("retryable", retryable).put("details", new JSONObject()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A 64x64 RGB PNG whose colours come from the seed. */
    private static byte[] png(int seed) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < 64; y++) {
            raw.write(0);
            for (int x = 0; x < 64; x++) {
                raw.write((seed >> 16) + x * 4);
                raw.write((seed >> 8) + y * 4);
                raw.write(seed + (x ^ y) * 4);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (!deflater.finished()) zipped.write(buffer, 0, deflater.deflate(buffer));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", new byte[]{0, 0, 0, 64, 0, 0, 0, 64, 8, 2, 0, 0, 0});
        chunk(png, "IDAT", zipped.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        byte[] typed = new byte[4 + data.length];
        System.arraycopy(type.getBytes(StandardCharsets.US_ASCII), 0, typed, 0, 4);
        System.arraycopy(data, 0, typed, 4, data.length);
        CRC32 crc = new CRC32();
        crc.update(typed);
        png.write(new byte[]{(byte) (data.length >>> 24), (byte) (data.length >>> 16), (byte) (data.length >>> 8), (byte) data.length});
        png.write(typed);
        long value = crc.getValue();
        png.write(new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value});
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) exchange.getResponseBody().write(body);
    }

    /** An error answered in the envelope. */
    private static final class ApiError extends Exception {
        final int status;
        final String code;
        JSONObject details = new JSONObject();

        ApiError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }

        ApiError(int status, String code, String message, JSONObject details) {
            this(status, code, message);
            this.details = details;
        }
    }

    /** Runs the server alone (java -cp ... server.StandInServer) until the process is stopped. */
    public static void main(String[] args) throws Exception {
        start();
        System.out.println("[stand-in server] listening on https://127.0.0.1:443");
        Thread.currentThread().join();
    }
}
