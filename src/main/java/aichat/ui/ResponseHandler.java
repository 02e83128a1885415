package aichat.ui;

import android.os.Handler;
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
import app.auth.SecureStore;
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

import java.io.Serializable;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as a stream event handler and as a result callback. In handleResult, kind 0 polls the
 * recharge balance and any other kind handles a registration code request. The meaning of target,
 * key and callbackData depends on which path uses them.
 */
public final class ResponseHandler implements Function1, Function2 {
    public final Object callbackData;
    public final int kind;
    public final Object key;
    public final Object target;

    public ResponseHandler(Object obj, Object obj2, Object obj3, int i) {
        this.kind = i;
        this.target = obj;
        this.key = obj2;
        this.callbackData = obj3;
    }

    @Override
    public Object invoke(Object obj, Object serializable) {
        try {
            DecodedStreamEvent decodedStreamEvent;
            Ref.ObjectRef markdownPattern = (Ref.ObjectRef) this.target;
            CallbackHolder callbackHolder = (CallbackHolder) this.key;
            app.aichat.CallbackHolder callbackHolder2 = (app.aichat.CallbackHolder) callbackHolder.reply;
            Cancellable cancellable = (Cancellable) callbackHolder.bridge;
            Ref.BooleanRef streamState = (Ref.BooleanRef) this.callbackData;
            String eventName = (String) obj;
            String str = (String) serializable;
            Intrinsics.checkNotNullParameter(eventName, "eventName");
            // An event named "error" is treated as an error even without a nested error object.
            boolean equals = eventName.equals("error");
            if (str.equals("[DONE]")) {
                decodedStreamEvent = new DecodedStreamEvent((String) null, (List) null, (String) null, (String) null, true, 15);
            } else {
                Object parsed;
                // Data that is not JSON gives an empty event instead of throwing, so one bad line
                // does not end the stream.
                try {
                    parsed = new JSONObject(str);
                } catch (Throwable e) {
                    parsed = new Failure(e);
                }
                if (parsed instanceof Failure) {
                    parsed = null;
                }
                JSONObject jSONObject = (JSONObject) parsed;
                if (jSONObject == null) {
                    decodedStreamEvent = new DecodedStreamEvent((String) null, (List) null, (String) null, (String) null, false, 31);
                } else {
                    JSONObject optJSONObject = jSONObject.optJSONObject("error");
                    if (optJSONObject != null || equals) {
                        // An "error" event without a nested error object carries the fields itself
                        JSONObject errorObject = optJSONObject != null ? optJSONObject : jSONObject;
                        String code = errorObject.optString("code", "stream_failed");
                        Intrinsics.checkNotNullExpressionValue(code, "optString(...)");
                        String message = errorObject.optString("message", "AI 请求失败");
                        Intrinsics.checkNotNullExpressionValue(message, "optString(...)");
                        decodedStreamEvent = new DecodedStreamEvent((String) null, (List) null, code, message, false, 19);
                    } else {
                        String optString = jSONObject.optString("type");
                        // Typed events are checked first. Chunks without a known type fall through
                        // to the choices format.
                        if (Intrinsics.areEqual(optString, "response.output_text.delta")) {
                            String optString2 = jSONObject.optString("delta");
                            Intrinsics.checkNotNullExpressionValue(optString2, "optString(...)");
                            decodedStreamEvent = new DecodedStreamEvent(optString2, (List) null, (String) null, (String) null, false, 30);
                        } else if (ChatUtils.setOfItems(new String[]{"response.output_image.done", "response.image_generation_call.completed"}).contains(optString)) {
                            decodedStreamEvent = ChatUtils.toMessageContent(jSONObject);
                        } else if (Intrinsics.areEqual(optString, "response.completed")) {
                            decodedStreamEvent = new DecodedStreamEvent((String) null, (List) null, (String) null, (String) null, true, 15);
                        } else {
                            JSONArray optJSONArray = jSONObject.optJSONArray("choices");
                            if (optJSONArray == null) {
                                optJSONArray = new JSONArray();
                            }
                            // Only the first choice is read. The delta is used when present,
                            // otherwise the full message.
                            JSONObject optJSONObject2 = optJSONArray.optJSONObject(0);
                            if (optJSONObject2 != null) {
                                JSONObject optJSONObject3 = optJSONObject2.optJSONObject("delta");
                                if (optJSONObject3 == null && (optJSONObject3 = optJSONObject2.optJSONObject("message")) == null) {
                                    optJSONObject3 = new JSONObject();
                                }
                                // Content and the other delta fields are decoded separately and
                                // then joined, with duplicate media URLs removed. A non-empty
                                // finish_reason marks the chunk as final.
                                DecodedStreamEvent messageContent = ChatUtils.toMessageContent(optJSONObject3.opt("content"));
                                JSONObject jSONObject2 = new JSONObject(optJSONObject3.toString());
                                jSONObject2.remove("content");
                                DecodedStreamEvent messageContent2 = ChatUtils.toMessageContent(jSONObject2);
                                String str2 = messageContent.text.concat(messageContent2.text);
                                List distinct = CollectionsKt.distinct(CollectionsKt.plus(messageContent.mediaUrls, messageContent2.mediaUrls));
                                String optString3 = optJSONObject2.optString("finish_reason");
                                Intrinsics.checkNotNullExpressionValue(optString3, "optString(...)");
                                decodedStreamEvent = new DecodedStreamEvent(str2, distinct, (String) null, (String) null, !TextUtils.isEmpty(optString3), 12);
                            } else {
                                decodedStreamEvent = ChatUtils.toMessageContent(jSONObject);
                            }
                        }
                    }
                }
            }
            String str3 = decodedStreamEvent.errorMessage;
            String str4 = decodedStreamEvent.text;
            if (!TextUtils.isEmpty(str3)) {
                String str5 = decodedStreamEvent.errorCode;
                // An error without a code is stored under "stream_failed". Any text in the same
                // event is still posted.
                if (TextUtils.isEmpty(str5)) {
                    str5 = "stream_failed";
                }
                markdownPattern.element = new AiChatException(str5, str3);
            }
            if (str4.length() > 0) {
                ((Handler) cancellable.handler).post(new ChatUiTask(callbackHolder2, str4, 0));
            }
            Iterator it = decodedStreamEvent.mediaUrls.iterator();
            while (it.hasNext()) {
                String str6 = (String) it.next();
                Intrinsics.checkNotNullParameter(str6, "url");
                ((Handler) cancellable.handler).post(new ChatUiTask(callbackHolder2, str6, 1));
            }
            // Only the literal sentinel sets done. A "response.completed" event decodes as done
            // but does not set it here.
            if (((String) serializable).equals("[DONE]")) {
                streamState.element = true;
            }
            return Unit.INSTANCE;
        } catch (Throwable thrown) {
            // Rethrown unchanged, without wrapping.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public Object invoke(Object obj) {
        AuthSession authSession;
        String str;
        switch (this.kind) {
            case 0:
                MainActivity mainActivity = (MainActivity) this.target;
                String str2 = (String) this.key;
                AiRechargeOrder aiRechargeOrder = (AiRechargeOrder) this.callbackData;
                Result result = (Result) obj;
                mainActivity.balanceRefreshing = false;
                AuthRepository authRepository = mainActivity.sessionHolder;
                if (authRepository == null || (authSession = ((SecureStore) authRepository.store).loadSession()) == null) {
                    str = null;
                } else {
                    str = authSession.sessionId;
                }
                // Ignored if the session changed or the user left the recharge screen while the
                // request ran.
                if (Intrinsics.areEqual(str, str2) && mainActivity.currentScreen == Screen.RECHARGE) {
                    Object obj2 = result.value;
                    if (!(obj2 instanceof Failure)) {
                        AiRechargeBalance aiRechargeBalance = (AiRechargeBalance) obj2;
                        AiChatBootstrap aiChatBootstrap = mainActivity.catalog;
                        mainActivity.catalog = aiChatBootstrap != null ? AiChatBootstrap.copy(aiChatBootstrap, aiRechargeBalance.balancePoints, aiRechargeBalance.reservedPoints, 60) : null;
                        mainActivity.refreshHeader();
                        TextView textView = mainActivity.headerView;
                        if (textView != null) {
                            textView.setText(String.format(Locale.US, "服务器余额 %s 积分", Arrays.copyOf(new Object[]{MainActivity.formatPoints(aiRechargeBalance.balancePoints)}, 1)));
                        }
                        // The 0.0005 tolerance absorbs floating-point error. Example: before 10.0
                        // plus 5.0 points needs 15.0, and a balance of 14.9996 counts as credited.
                        if (0.0005d + aiRechargeBalance.balancePoints >= aiRechargeOrder.balanceBefore + aiRechargeOrder.points) {
                            mainActivity.rechargeChecking = true;
                            mainActivity.lastSnapshot = null;
                            mainActivity.mainHandler.removeCallbacks(mainActivity.refreshRunnable);
                            mainActivity.showScreen(Screen.RECHARGE);
                        } else {
                            TextView textView2 = mainActivity.rechargeHintView;
                            if (textView2 != null) {
                                textView2.setText(String.format(Locale.US, "当前余额 %s，等待更新", Arrays.copyOf(new Object[]{MainActivity.formatPoints(aiRechargeBalance.balancePoints)}, 1)));
                            }
                            // Not credited yet, so the attempt count goes up and the balance is
                            // polled again in 3 s. An unhandled failure does the same.
                            mainActivity.countdown++;
                            mainActivity.scheduleBalanceRefresh(3000L);
                        }
                    }
                    Throwable error = Result.exceptionOrNull(obj2);
                    if (error != null && !mainActivity.handleApiError(error)) {
                        TextView textView3 = mainActivity.rechargeHintView;
                        if (textView3 != null) {
                            textView3.setText("余额刷新失败，请稍后重试");
                        }
                        mainActivity.countdown++;
                        mainActivity.scheduleBalanceRefresh(3000L);
                    }
                }
                return Unit.INSTANCE;
            default:
                AuthActivity authActivity = (AuthActivity) this.target;
                TextView textView4 = (TextView) this.key;
                TextView textView5 = (TextView) this.callbackData;
                Result result2 = (Result) obj;
                // The result is applied only while the register page is still shown.
                if (authActivity.page == AuthMode.REGISTER) {
                    Object obj3 = result2.value;
                    if (!(obj3 instanceof Failure)) {
                        RegistrationEmailResult registrationEmailResult = (RegistrationEmailResult) obj3;
                        textView4.setText("验证码已发送至 " + registrationEmailResult.maskedEmail + "。");
                        textView4.setTextColor(AuthActivity.colorSuccess);
                        int retryAfterSeconds = registrationEmailResult.retryAfterSeconds;
                        // Any earlier countdown is cancelled through its token before a new one
                        // starts.
                        authActivity.handler.removeCallbacksAndMessages(AuthActivity.cooldownToken);
                        long uptimeMillis = SystemClock.uptimeMillis();
                        // The wait is clamped to 1–600 s on the uptime clock. Example: 900 s gives
                        // a deadline 600 000 ms from now, and 0 gives 1 000 ms.
                        long deadline = ChatUtils.coerceInRange(retryAfterSeconds, 1, 600) * 1000L + uptimeMillis;
                        new CodeCountdownTask(authActivity, deadline, textView5).run();
                    }
                    Throwable error2 = Result.exceptionOrNull(obj3);
                    if (error2 != null) {
                        // On failure the send button is enabled again so the user can retry.
                        textView5.setEnabled(true);
                        textView5.setAlpha(1.0f);
                        textView4.setText(AuthActivity.errorMessage(error2));
                        textView4.setTextColor(AuthActivity.colorError);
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
