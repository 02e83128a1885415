/*
 * Wraps a single HTTPS JSON endpoint for the chat service: loading models and recharge rules,
 * reading the points ledger, creating payment orders and streaming chat replies. Each public call
 * starts from buildRequest, which adds app identity, a persistent install device id, device
 * details and the access token. The request then goes through post or, for chat, a streaming read
 * fed line by line into EventParser. Responses are mapped into immutable data objects, and
 * failures surface as AiChatException. The shared connection field holds whichever request is in
 * flight, so concurrent calls on one instance overwrite each other's value.
 */
package app.aichat

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.provider.Settings
import app.auth.ProtectedLoader
import app.net.CallbackHolder
import app.events.EventParser
import core.ChatUtils
import aichat.ui.ResponseHandler
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import java.util.regex.Pattern
import javax.net.ssl.HttpsURLConnection
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

/**
 * Suppresses the lint warning on hardware identifiers, which the ANDROID_ID read in fetchConfig
 * would otherwise raise.
 */
@SuppressLint("HardwareIds")
class AiChatClient(val context: Context) {
    @Volatile
    var connection: HttpsURLConnection? = null

    /**
     * Builds the base body shared by every call. The result is whatever ChatUtils.addSigningInfo
     * returns for the assembled object, so callers chain extra fields onto that return value.
     */
    fun buildRequest(token: String): JSONObject {
        val request = JSONObject()
            .put("app_id", "com.example.oww.aichat")
            .put("startup_key_id", "YOUR_STARTUP_KEY_ID")
            .put("startup_key", ProtectedLoader.getStartupCredential(context))
            .put("app_version", "1.0.24")
            .put("app_build", "25")
        val preferences = context.getSharedPreferences("oww_device_identity", Context.MODE_PRIVATE)
        // A stored id shorter than 16 characters counts as missing. A fresh "oww-" plus UUID value
        // (40 characters) replaces it and is written synchronously with commit, so later calls
        // reuse the same id.
        val deviceId = preferences.getString("install_device_id", null)?.takeIf { it.length >= 16 }
            ?: ("oww-" + UUID.randomUUID()).also { preferences.edit().putString("install_device_id", it).commit() }
        request
            .put("device_id", deviceId)
            .put("device_label", listOf(Build.MANUFACTURER, Build.MODEL).filter(String::isNotBlank).joinToString(" "))
            .put("platform", "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
            .put("access_token", token)
        return ChatUtils.addSigningInfo(context, request)
    }

    /**
     * Performs the startup call and returns the model list, recharge rules and balances in one
     * bootstrap object.
     */
    @Throws(AiChatException::class)
    fun fetchConfig(token: String): AiChatBootstrap {
        val request = buildRequest(token)
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
        // The grant identifier is a hex SHA-256 of the app id and the Android ID.
        val digest = MessageDigest.getInstance("SHA-256").digest(
            "com.example.oww.aichat|initial-grant-v1|$androidId".toByteArray(Charsets.UTF_8)
        )
        // Each byte is masked to 0..255 and printed as two lowercase hex digits, so byte -1
        // becomes "ff" and byte 10 becomes "0a", giving a 64-character string.
        request.put("grant_device_id", digest.joinToString("") { "%02x".format(it.toInt() and 0xff) })
        val data = post(0, request)
        // Missing arrays or non-object entries are skipped rather than failing, so a sparse
        // response yields a shorter or empty list.
        val modelsJson = data.optJSONArray("models") ?: JSONArray()
        val models = ChatUtils.newListBuilder<AiChatModel>()
        for (index in 0 until modelsJson.length()) {
            val item = modelsJson.optJSONObject(index) ?: continue
            val capabilities = item.optJSONObject("capabilities") ?: JSONObject()
            // A blank display_name falls back to the id, and "selectable" defaults to the "chat"
            // flag, which itself defaults to true. Entries whose id is blank are dropped.
            AiChatModel(
                item.optString("id"),
                item.optString("display_name").ifBlank { item.optString("id") },
                item.optString("vendor"),
                item.optString("description"),
                capabilities.optBoolean("chat", true),
                capabilities.optBoolean("selectable", capabilities.optBoolean("chat", true)),
                capabilities.optBoolean("image_input"),
                capabilities.optBoolean("image_output"),
                capabilities.optBoolean("image_generation"),
                capabilities.optBoolean("video_generation"),
                capabilities.optBoolean("markdown", true)
            ).takeIf { it.id.isNotBlank() }?.let { models += it }
        }
        val modelList = ChatUtils.sealList(models)
        val recharge = data.optJSONObject("recharge") ?: JSONObject()
        val packagesJson = recharge.optJSONArray("packages") ?: JSONArray()
        val packages = ChatUtils.newListBuilder<AiRechargePackage>()
        for (index in 0 until packagesJson.length()) {
            val item = packagesJson.optJSONObject(index) ?: continue
            val id = item.optString("id")
            val points = item.optInt("points")
            // Packages without an id or with zero or negative points are left out. A blank label
            // is replaced by one built from the points count.
            if (id.isNotBlank() && points > 0)
                packages += AiRechargePackage(
                    id,
                    points,
                    item.optString("label").ifBlank { "$points 积分" },
                    item.optString("list_amount_rmb"),
                    item.optString("discount_rate"),
                    item.optString("amount_rmb")
                )
        }
        // Absent fields fall back to these defaults, for example 10 points per yuan and a range of
        // 10 to 1,000,000 points.
        val rules = AiRechargeCatalog(
            recharge.optBoolean("payment_ready"),
            recharge.optInt("points_per_yuan", 10),
            recharge.optInt("minimum_points", 10),
            recharge.optInt("maximum_points", 1_000_000),
            recharge.optString("discount_threshold_rmb", "20.00"),
            recharge.optString("discount_rate", "0.9000"),
            ChatUtils.sealList(packages)
        )
        return AiChatBootstrap(
            data.optDouble("balance_points"),
            data.optDouble("reserved_points"),
            data.optString("recharge_url"),
            rules,
            data.optString("default_model"),
            modelList
        )
    }

    /**
     * Returns the current balance, reserved points and ledger entries. Numeric fields missing from
     * an entry come back as optLong and optDouble defaults.
     */
    @Throws(AiChatException::class)
    fun fetchLedger(token: String): AiPointsDetails {
        val data = post(12, buildRequest(token))
        val itemsJson = data.optJSONArray("items") ?: JSONArray()
        val balance = data.optDouble("balance_points")
        val reserved = data.optDouble("reserved_points")
        val details = ChatUtils.newListBuilder<AiPointsDetailItem>()
        for (index in 0 until itemsJson.length()) {
            val item = itemsJson.optJSONObject(index) ?: continue
            details += AiPointsDetailItem(
                item.optLong("id"),
                item.optString("type"),
                item.optDouble("delta_points"),
                item.optDouble("balance_after"),
                item.optDouble("reserved_after"),
                item.optString("description"),
                item.optString("created_at"),
                item.optString("model"),
                item.optLong("input_tokens"),
                item.optLong("cached_input_tokens"),
                item.optLong("cache_write_tokens"),
                item.optLong("output_tokens"),
                item.optDouble("charged_points"),
                item.optDouble("aistation_cost", 0.0)
            )
        }
        return AiPointsDetails(balance, reserved, ChatUtils.sealList(details))
    }

    /**
     * Requests a payment order and checks the reply before returning it. An order number or QR
     * payload that fails validation throws instead of returning a partial order.
     */
    @Throws(AiChatException::class)
    fun createPayment(token: String, method: String, points: Int): AiRechargeOrder {
        val request = buildRequest(token)
            .put("points", points)
            .put("payment_method", method)
        val data = post(13, request)
        val orderNo = data.optString("order_no")
        val qrPayload = data.optString("qr_payload")
        // The payload must be 1 to 4096 characters and start with one of three URL schemes,
        // compared without regard to case.
        val validQr = qrPayload.length in 1..4096 &&
            listOf("https://", "weixin://", "alipays://").any { prefix -> qrPayload.startsWith(prefix, ignoreCase = true) }
        // A valid order number is the literal prefix, 14 digits and 16 uppercase hex characters,
        // 34 characters in total. The whole string must match.
        if (!Pattern.compile("XKYA[0-9]{14}[A-F0-9]{16}").matcher(orderNo).matches() || !validQr) {
            throw AiChatException("invalid_payment_response", "支付服务响应异常")
        }
        return AiRechargeOrder(
            orderNo,
            data.optInt("points"),
            data.optString("amount_rmb"),
            data.optString("payment_method"),
            qrPayload,
            data.optDouble("balance_before"),
            data.optString("message")
        )
    }

    /**
     * Sends one chat turn and streams the server-sent events into callback through
     * ResponseHandler. It returns normally only if the handler marked the stream as completed.
     */
    @Throws(AiChatException::class)
    fun streamChat(
        token: String,
        model: String,
        message: String,
        history: List<ChatMessage>,
        callback: CallbackHolder
    ) {
        // Only the last 20 history messages are sent, which bounds the body; writeBody still
        // rejects anything over its size limit.
        val request = buildRequest(token)
            .put("model", model)
            .put("message", message)
            .put("history", JSONArray(history.takeLast(20).map { item ->
                JSONObject().put("role", item.role).put("content", item.content)
            }))
            .put("attachments", JSONArray(
                mutableListOf<String>()
                    .take(4)
                    .map { url ->
                        JSONObject()
                            .put("type", "image_url")
                            .put("url", url)
                    }
            ))
        // openConnection runs before the try block, so its IllegalArgumentException reaches the
        // caller unwrapped. The 650,000 ms read timeout replaces the 20,000 ms default to allow
        // long pauses between events.
        val connection = openConnection(15).apply {
            readTimeout = 650_000
            setRequestProperty("Accept", "text/event-stream")
        }
        this.connection = connection
        try {
            writeBody(connection, request)
            val status = connection.responseCode
            // Any non-2xx status, including redirects because openConnection disables following
            // them, turns into an exception parsed from the error body.
            if (status !in 200..299) throw parseError(readBody(connection.errorStream), status)
            if (connection.contentType.orEmpty().lowercase(Locale.ROOT).startsWith("text/event-stream").not()) {
                throw AiChatException("invalid_stream", "AI 服务未返回流式响应")
            }

            // The handler records completion and the first failure in these shared holders instead
            // of throwing from inside the parser.
            val completed = Ref.BooleanRef()
            val failure = Ref.ObjectRef<AiChatException?>()
            val handler = ResponseHandler(failure, callback, completed, 0)
            val eventParser = EventParser(handler)
            BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8)).useLines { lines ->
                lines.forEach { line ->
                    eventParser.feedLine(line)
                    // Failure is checked after every line, so reading stops at the first reported
                    // error instead of draining the rest of the stream.
                    failure.element?.let { throw it }
                }
                // flush lets the parser dispatch an event still buffered when the stream ends
                // without a trailing blank line.
                eventParser.flush()
            }
            failure.element?.let { throw it }
            // A stream that closes cleanly but never delivered a completion event is still treated
            // as a failure.
            if (completed.element.not()) {
                throw AiChatException("stream_interrupted", "AI 输出中断，本次不应扣分")
            }
        } catch (error: AiChatException) {
            throw error
        } catch (error: Exception) {
            throw AiChatException("network_unavailable", "AI 连接中断，请检查网络后重试", error)
        } finally {
            // The field is cleared before disconnect, and both run on success and on every failure
            // path.
            this.connection = null
            connection.disconnect()
        }
    }

    fun openConnection(action: Int): HttpsURLConnection {
        // The action number is resolved through ProtectedLoader and accepted only as 2 to 32
        // lowercase letters or hyphens, because it is placed unescaped in the query string.
        val path = ProtectedLoader.getAction(context, action).takeIf { "[a-z-]{2,32}".toRegex().matches(it) }
            ?: throw IllegalArgumentException("Failed requirement.")
        val connection = URL("https://aichat.example/owwapp/aichat/api.php?action=$path").openConnection() as HttpsURLConnection
        connection.requestMethod = "POST"
        connection.connectTimeout = 8_000
        connection.readTimeout = 20_000
        // With redirects off, a 3xx reply stays visible as a status outside 200..299 and is
        // reported as an error.
        connection.instanceFollowRedirects = false
        connection.useCaches = false
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        connection.setRequestProperty("Cache-Control", "no-store")
        connection.setRequestProperty("User-Agent", "Example-AiChat/1.0.24 Android/${Build.VERSION.SDK_INT}")
        return connection
    }

    /**
     * Sends a JSON request and returns the "data" object of the reply envelope, or an empty object
     * when "data" is absent.
     */
    @Throws(AiChatException::class)
    fun post(action: Int, request: JSONObject): JSONObject {
        val connection = openConnection(action)
        this.connection = connection
        try {
            writeBody(connection, request)
            val status = connection.responseCode
            // On an error status the body is read from errorStream, so the server's error envelope
            // can still be parsed.
            val text = readBody(if (status in 200..299) connection.inputStream else connection.errorStream)
            // A body that is not JSON fails as an invalid response even when the status was an
            // error, before parseError is reached.
            val envelope = runCatching { JSONObject(text) }.getOrNull()
                ?: throw AiChatException("invalid_server_response", "AI 服务响应异常")
            // A 2xx reply is rejected unless the envelope has "ok" set to true, and optBoolean
            // treats a missing or non-boolean value as false.
            if (status !in 200..299 || !envelope.optBoolean("ok")) throw parseError(text, status)
            return envelope.optJSONObject("data") ?: JSONObject()
        } catch (error: AiChatException) {
            throw error
        } catch (error: Exception) {
            throw AiChatException("network_unavailable", "无法连接 AI 服务，请检查网络", error)
        } finally {
            this.connection = null
            connection.disconnect()
        }
    }

    companion object {
        @Throws(AiChatException::class)
        fun readBody(stream: InputStream?): String {
            if (stream == null) return ""
            val builder = StringBuilder()
            BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { reader ->
                val buffer = CharArray(4_096)
                while (true) {
                    val count = reader.read(buffer)
                    if (count < 0) break
                    // The limit is checked before each append, so a body may reach exactly
                    // 1,048,576 characters. With 1,046,000 already read, a full 4,096-character
                    // chunk gives 1,050,096 and throws.
                    if (builder.length + count > 1_048_576) {
                        throw AiChatException("response_too_large", "AI 服务响应过大")
                    }
                    builder.append(buffer, 0, count)
                }
            }
            return builder.toString()
        }

        @Throws(AiChatException::class)
        fun writeBody(connection: HttpsURLConnection, request: JSONObject) {
            val body = request.toString().toByteArray(Charsets.UTF_8)
            // The limit applies to encoded bytes, not characters: 1,000,000 three-byte characters
            // produce 3,000,000 bytes and are rejected.
            if (body.size > 2_097_152) {
                throw AiChatException("request_too_large", "对话内容过大，请精简后重试")
            }
            // Fixed-length mode sends the exact byte count as the content length and must be set
            // before the output stream is opened.
            connection.setFixedLengthStreamingMode(body.size)
            connection.outputStream.use { output ->
                output.write(body)
            }
        }

        /**
         * Reads code and message from a nested "error" object, or from the top level when there is
         * none. Unparseable text falls back to the default code and message.
         */
        fun parseError(text: String, status: Int): AiChatException {
            val envelope = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
            val error = envelope.optJSONObject("error") ?: envelope
            val code = error.optString("code", "request_failed")
            val message = error.optString("message", "AI 服务请求失败")
            error.optBoolean("retryable", status >= 500)
            return AiChatException(code, message)
        }
    }

}
