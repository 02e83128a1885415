/*
 * Implements two unrelated callbacks, chosen by how the object is invoked. The two-argument invoke
 * decodes one server-sent stream event from its event name and data string into a
 * DecodedStreamEvent. It records any error in a shared ObjectRef, posts text and media URLs to the
 * UI handler, and sets the completion flag on the literal [DONE] data. The one-argument invoke
 * takes a Result: kind 0 handles a recharge balance poll on MainActivity, and any other kind
 * handles the reply to a registration-code request on AuthActivity. What target, key and
 * callbackData hold therefore depends on which invoke and kind are used.
 */
package aichat.ui;

import android.os.SystemClock;
import android.text.TextUtils;
import android.widget.TextView;

import app.aichat.AiChatException;
import app.aichat.AiRechargeBalance;
import app.aichat.AiRechargeOrder;
import app.aichat.AiChatBootstrap;
import app.aichat.ChatUiTask;
import app.aichat.DecodedStreamEvent;
import app.auth.AuthMode;
import app.auth.AuthSession;
import app.auth.CodeCountdownTask;
import app.auth.RegistrationEmailResult;
import kotlin.collections.CollectionsKt;
import core.ChatUtils;
import core.Failure;
import core.Result;
import kotlin.Unit;
import app.net.Cancellable;
import data.AuthRepository;
import kotlin.jvm.internal.Ref;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import app.net.CallbackHolder;
import com.cyvevel.oww.aichat.MainActivity;
import com.cyvevel.oww.aichat.auth.AuthActivity;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ResponseHandler implements Function1, Function2 {
    public final Object callbackData;
    public final int kind;
    public final Object key;
    public final Object target;

    public ResponseHandler(Object target, Object key, Object callbackData, int kind) {
        this.kind = kind;
        this.target = target;
        this.key = key;
        this.callbackData = callbackData;
    }

    @Override
    public Object invoke(Object eventArg, Object dataArg) {
        try {
            DecodedStreamEvent event;
            // In the stream callback, target is the shared failure slot, key bundles the UI reply
            // holder with its bridge, and callbackData is the completion flag.
            Ref.ObjectRef failureRef = (Ref.ObjectRef) this.target;
            CallbackHolder callbackHolder = (CallbackHolder) this.key;
            app.aichat.CallbackHolder uiHolder = (app.aichat.CallbackHolder) callbackHolder.reply;
            Cancellable bridge = (Cancellable) callbackHolder.bridge;
            Ref.BooleanRef completedRef = (Ref.BooleanRef) this.callbackData;
            String eventName = (String) eventArg;
            String data = (String) dataArg;
            Intrinsics.checkNotNullParameter(eventName, "eventName");
            boolean isErrorEvent = eventName.equals("error");
            // The [DONE] marker ends the stream and carries no JSON to parse.
            if (data.equals("[DONE]")) {
                event = new DecodedStreamEvent(null, null, null, null, true, 15);
            } else {
                // A parse failure is captured as a Failure and then turned into null, so data that
                // is not JSON becomes an empty event rather than an exception.
                Object parsed;
                try {
                    parsed = new JSONObject(data);
                } catch (Throwable e) {
                    parsed = new Failure(e);
                }
                if (parsed instanceof Failure) {
                    parsed = null;
                }
                JSONObject json = (JSONObject) parsed;
                if (json == null) {
                    event = new DecodedStreamEvent(null, null, null, null, false, 31);
                } else {
                    JSONObject errorJson = json.optJSONObject("error");
                    // An error is recognised either by a nested error object or by the event name
                    // alone; a missing code or message falls back to a default.
                    if (errorJson != null || isErrorEvent) {
                        // An "error" event without a nested error object carries the fields itself
                        JSONObject errorObject = errorJson != null ? errorJson : json;
                        String code = errorObject.optString("code", "stream_failed");
                        Intrinsics.checkNotNullExpressionValue(code, "optString(...)");
                        String message = errorObject.optString("message", "AI 请求失败");
                        Intrinsics.checkNotNullExpressionValue(message, "optString(...)");
                        event = new DecodedStreamEvent(null, null, code, message, false, 19);
                    } else {
                        String type = json.optString("type");
                        // Typed events are matched first: text deltas, finished image outputs and
                        // the completed marker. Anything else is tried as a choices-style chunk.
                        if (Intrinsics.areEqual(type, "response.output_text.delta")) {
                            String delta = json.optString("delta");
                            Intrinsics.checkNotNullExpressionValue(delta, "optString(...)");
                            event = new DecodedStreamEvent(delta, null, null, null, false, 30);
                        } else if (ChatUtils.setOfItems(new String[]{"response.output_image.done", "response.image_generation_call.completed"}).contains(type)) {
                            event = ChatUtils.toMessageContent(json);
                        } else if (Intrinsics.areEqual(type, "response.completed")) {
                            event = new DecodedStreamEvent(null, null, null, null, true, 15);
                        } else {
                            // Only the first choice is read, using its delta or, if that is
                            // absent, its full message.
                            JSONArray choices = json.optJSONArray("choices");
                            if (choices == null) {
                                choices = new JSONArray();
                            }
                            JSONObject choice = choices.optJSONObject(0);
                            if (choice != null) {
                                JSONObject deltaJson = choice.optJSONObject("delta");
                                if (deltaJson == null && (deltaJson = choice.optJSONObject("message")) == null) {
                                    deltaJson = new JSONObject();
                                }
                                // content is decoded on its own, and again from a copy of the
                                // object with content removed, so text and media found elsewhere
                                // in the delta are kept. Text is joined with content first, and
                                // URLs are de-duplicated, so a URL present in both parts is posted
                                // once.
                                DecodedStreamEvent content = ChatUtils.toMessageContent(deltaJson.opt("content"));
                                JSONObject rest = new JSONObject(deltaJson.toString());
                                rest.remove("content");
                                DecodedStreamEvent restContent = ChatUtils.toMessageContent(rest);
                                String text = content.text.concat(restContent.text);
                                List mediaUrls = CollectionsKt.distinct(CollectionsKt.plus(content.mediaUrls, restContent.mediaUrls));
                                String finishReason = choice.optString("finish_reason");
                                Intrinsics.checkNotNullExpressionValue(finishReason, "optString(...)");
                                // Any non-empty finish_reason marks the event as done.
                                event = new DecodedStreamEvent(text, mediaUrls, null, null, !TextUtils.isEmpty(finishReason), 12);
                            } else {
                                event = ChatUtils.toMessageContent(json);
                            }
                        }
                    }
                }
            }
            String errorMessage = event.errorMessage;
            String text = event.text;
            // Only an error message records a failure, and an empty code falls back to
            // stream_failed. A later error replaces an earlier one in the shared slot.
            if (!TextUtils.isEmpty(errorMessage)) {
                String errorCode = event.errorCode;
                if (TextUtils.isEmpty(errorCode)) {
                    errorCode = "stream_failed";
                }
                failureRef.element = new AiChatException(errorCode, errorMessage);
            }
            // Each text piece and each URL becomes its own ChatUiTask on the bridge's handler,
            // mode 0 for text and 1 for a URL, posted in arrival order.
            if (text.length() > 0) {
                bridge.handler.post(new ChatUiTask(uiHolder, text, 0));
            }
            Iterator it = event.mediaUrls.iterator();
            while (it.hasNext()) {
                String url = (String) it.next();
                Intrinsics.checkNotNullParameter(url, "url");
                bridge.handler.post(new ChatUiTask(uiHolder, url, 1));
            }
            // Only the literal [DONE] sets completedRef; done flags decoded from
            // response.completed or finish_reason do not set it here.
            if (((String) dataArg).equals("[DONE]")) {
                completedRef.element = true;
            }
            return Unit.INSTANCE;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public Object invoke(Object obj) {
        AuthSession authSession;
        String currentSessionId;
        switch (this.kind) {
            case 0:
                MainActivity mainActivity = (MainActivity) this.target;
                String sessionId = (String) this.key;
                AiRechargeOrder order = (AiRechargeOrder) this.callbackData;
                Result result = (Result) obj;
                // Cleared first so that another refresh can be scheduled whatever the outcome.
                mainActivity.balanceRefreshing = false;
                AuthRepository authRepository = mainActivity.sessionHolder;
                if (authRepository == null || (authSession = authRepository.store.loadSession()) == null) {
                    currentSessionId = null;
                } else {
                    currentSessionId = authSession.sessionId;
                }
                // The reply is ignored if the session changed or the user left the recharge screen
                // while it was in flight.
                if (Intrinsics.areEqual(currentSessionId, sessionId) && mainActivity.currentScreen == Screen.RECHARGE) {
                    Object value = result.value;
                    if (!(value instanceof Failure)) {
                        AiRechargeBalance balance = (AiRechargeBalance) value;
                        AiChatBootstrap catalog = mainActivity.catalog;
                        // The catalog copy takes the new balance and reserved points; with no
                        // catalog loaded it stays null.
                        mainActivity.catalog = catalog != null ? AiChatBootstrap.copy(catalog, balance.balancePoints, balance.reservedPoints, 60) : null;
                        mainActivity.refreshHeader();
                        TextView balanceView = mainActivity.rechargeBalanceView;
                        if (balanceView != null) {
                            balanceView.setText(String.format(Locale.US, "服务器余额 %s 积分", Arrays.copyOf(new Object[]{MainActivity.formatPoints(balance.balancePoints)}, 1)));
                        }
                        // The recharge counts as credited once the balance reaches the earlier
                        // balance plus the ordered points, within a 0.0005 tolerance. For example,
                        // with 100 before and 50 ordered, 149.9996 passes and 149.999 does not.
                        if (0.0005d + balance.balancePoints >= order.balanceBefore + order.points) {
                            // On completion, point details are cleared and the periodic refresh is
                            // cancelled before the recharge screen is redrawn.
                            mainActivity.rechargeCompleted = true;
                            mainActivity.pointDetails = null;
                            mainActivity.mainHandler.removeCallbacks(mainActivity.balanceRefreshRunnable);
                            mainActivity.showScreen(Screen.RECHARGE);
                        } else {
                            TextView hintView = mainActivity.rechargeHintView;
                            if (hintView != null) {
                                hintView.setText(String.format(Locale.US, "当前余额 %s，等待更新", Arrays.copyOf(new Object[]{MainActivity.formatPoints(balance.balancePoints)}, 1)));
                            }
                            // A balance that is still too low and a failed refresh both count one
                            // more poll and retry after 3000 ms.
                            mainActivity.balancePollCount++;
                            mainActivity.scheduleBalanceRefresh(3000L);
                        }
                    }
                    Throwable error = Result.exceptionOrNull(value);
                    // Errors that handleApiError reports as dealt with neither change the hint nor
                    // schedule another poll.
                    if (error != null && !mainActivity.handleApiError(error)) {
                        TextView hintView = mainActivity.rechargeHintView;
                        if (hintView != null) {
                            hintView.setText("余额刷新失败，请稍后重试");
                        }
                        mainActivity.balancePollCount++;
                        mainActivity.scheduleBalanceRefresh(3000L);
                    }
                }
                return Unit.INSTANCE;
            default:
                AuthActivity authActivity = (AuthActivity) this.target;
                TextView messageView = (TextView) this.key;
                TextView sendButton = (TextView) this.callbackData;
                Result result2 = (Result) obj;
                // The result is applied only while the register page is still open; on any other
                // page it is dropped.
                if (authActivity.page == AuthMode.REGISTER) {
                    Object value = result2.value;
                    if (!(value instanceof Failure)) {
                        RegistrationEmailResult emailResult = (RegistrationEmailResult) value;
                        messageView.setText("验证码已发送至 " + emailResult.maskedEmail + "。");
                        messageView.setTextColor(AuthActivity.COLOR_SUCCESS);
                        int retryAfterSeconds = emailResult.retryAfterSeconds;
                        // Any running countdown posted under the shared token is cancelled before
                        // a new one starts.
                        authActivity.handler.removeCallbacksAndMessages(AuthActivity.cooldownToken);
                        long uptimeMillis = SystemClock.uptimeMillis();
                        // retryAfterSeconds is passed through coerceInRange with bounds 1 and 600,
                        // multiplied by 1000 and added to the current uptime to give the countdown
                        // deadline.
                        long deadline = ChatUtils.coerceInRange(retryAfterSeconds, 1, 600) * 1000L + uptimeMillis;
                        new CodeCountdownTask(authActivity, deadline, sendButton).run();
                    }
                    Throwable error = Result.exceptionOrNull(value);
                    if (error != null) {
                        // On failure the send button is re-enabled and made fully opaque so the
                        // user can request a code again.
                        sendButton.setEnabled(true);
                        sendButton.setAlpha(1.0f);
                        messageView.setText(AuthActivity.errorMessage(error));
                        messageView.setTextColor(AuthActivity.COLOR_ERROR);
                    }
                }
                return Unit.INSTANCE;
        }
    }

    // Rethrows checked JSON exceptions without wrapping them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
