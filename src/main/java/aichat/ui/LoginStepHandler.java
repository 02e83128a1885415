/*
 * Carries the results of asynchronous login calls back into the login screens, choosing the branch
 * by the state number fixed at construction. The QR flow uses two states: state 2 receives a new
 * device code, stores its ticket and interval on the activity, draws the QR screen and starts
 * polling; state 1 then handles each poll result for that ticket, finishing on success or marking
 * the code expired. The remaining state does the same for a one-tap request and reschedules
 * through the activity's handler. As a Mapper it also supplies the signed-in user id, gated by
 * privacy consent.
 */
package aichat.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvevel.oww.aichat.MainActivity;
import com.cyvevel.oww.aichat.auth.AuthActivity;

import app.auth.AuthApiException;
import app.auth.AuthMode;
import app.auth.AuthScreenAction;
import app.auth.AuthSession;
import app.auth.DeviceCode;
import app.auth.DevicePollResult;
import app.auth.DispatchTask;
import app.settings.sync.Mapper;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import core.ChatUtils;
import core.Failure;
import core.Result;
import data.AuthRepository;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

// Shared login callback: state 1 handles QR poll results, state 2 shows a fresh QR code,
// any other state handles one-tap login poll results.
public final class LoginStepHandler implements Mapper, Function1 {
    /**
     * Branch selector read only by invoke; getUserId ignores it.
     */
    public final int state;
    /**
     * Cast to AuthActivity in invoke or to MainActivity in getUserId, so it must be the right
     * subclass for the way the instance is used.
     */
    public final Activity activity;
    public final Object argument;

    /**
     * The activity and argument must match the state, or the casts fail. State 1 takes an
     * AuthActivity and a String QR session id. State 2 takes an AuthActivity and the TextView for
     * errors. Any other state takes an AuthActivity and a Ref.ObjectRef holder. getUserId instead
     * expects a MainActivity and an AuthRepository.
     */
    public LoginStepHandler(Activity activity, Object argument, int state) {
        this.state = state;
        this.activity = activity;
        this.argument = argument;
    }

    /**
     * Returns the session user's numeric id as a decimal string, e.g. userId 42 gives "42"; it
     * returns an empty string when the main policy check has not passed, consent is missing or
     * recorded under a different version, or no session is stored.
     */
    @Override
    public String getUserId() {
        MainActivity mainActivity = (MainActivity) activity;
        AuthRepository repository = (AuthRepository) argument;
        if (mainActivity.policyPassed) {
            // Mode 0 is Context.MODE_PRIVATE, so the consent flags come from this app's own
            // private preferences file.
            SharedPreferences prefs = mainActivity.getSharedPreferences("watch_app_privacy_prefs", 0);
            Intrinsics.checkNotNullExpressionValue(prefs, "getSharedPreferences(...)");
            // The user id is only handed out once the current privacy terms have been accepted.
            if (prefs.getBoolean("key_privacy_agreed", false) && Intrinsics.areEqual(prefs.getString("key_consent_version", null), "2026-09-26-aichat-v4")) {
                AuthSession session = repository.store.loadSession();
                String value = session != null ? Long.valueOf(session.user.userId).toString() : null;
                if (value != null) {
                    return value;
                }
            }
        }
        return "";
    }

    @Override
    public Object invoke(Object input) {
        int state = this.state;
        AuthMode qrMode = AuthMode.QR;
        Object arg = this.argument;
        AuthApiException authException = null;
        Activity activity = this.activity;
        switch (state) {
            case 1:
                AuthActivity authActivity = (AuthActivity) activity;
                String ticket = (String) arg;
                Result result = (Result) input;
                int warningColor = AuthActivity.COLOR_WARNING;
                // Results are acted on only while the QR page is shown and the ticket still
                // matches, so a poll for an earlier or cleared QR code is ignored after a refresh
                // or expiry.
                if (authActivity.page == qrMode && Intrinsics.areEqual(authActivity.qrTicket, ticket)) {
                    Object value = result.value;
                    if (!(value instanceof Failure)) {
                        DevicePollResult devicePollResult = (DevicePollResult) value;
                        switch (devicePollResult.status) {
                            // Success just closes the activity, and nothing further is polled.
                            case "authenticated":
                                authActivity.finish();
                                break;
                            case "consumed", "cancelled", "expired", "failed":
                                // Clearing the ticket makes any later poll result for this code
                                // fail the guard above; the status label is found through the tag
                                // set when the QR screen was built.
                                authActivity.qrTicket = null;
                                TextView statusView = (TextView) authActivity.getWindow().getDecorView().findViewWithTag("oww-poll-status");
                                if (statusView != null) {
                                    statusView.setText("二维码已失效，请刷新。");
                                    statusView.setTextColor(warningColor);
                                }
                                break;
                            default:
                                // Any other status, such as still waiting, schedules the next poll
                                // after the server-supplied interval.
                                authActivity.schedulePoll(devicePollResult.pollIntervalSeconds);
                                break;
                        }
                    }
                    // Polling continues after a failure only for a retryable AuthApiException,
                    // which is shown in the warning color and retried after 3 seconds; any other
                    // error is shown in the error color and stops polling.
                    Throwable exception = Result.exceptionOrNull(value);
                    if (exception != null) {
                        if (exception instanceof AuthApiException) {
                            authException = (AuthApiException) exception;
                        }
                        TextView statusView = (TextView) authActivity.getWindow().getDecorView().findViewWithTag("oww-poll-status");
                        if (statusView != null) {
                            statusView.setText(AuthActivity.errorMessage(exception));
                            statusView.setTextColor(authException != null && authException.retryable ? warningColor : AuthActivity.COLOR_ERROR);
                        }
                        if (authException != null && authException.retryable) {
                            authActivity.schedulePoll(3);
                        }
                    }
                }
                return Unit.INSTANCE;
            case 2:
                AuthActivity qrActivity = (AuthActivity) activity;
                TextView errorView = (TextView) arg;
                Result codeResult = (Result) input;
                // The code is applied only if the QR page is still selected, so a reply that
                // arrives after leaving the page does nothing.
                if (qrActivity.page == qrMode) {
                    Object codeValue = codeResult.value;
                    if (!(codeValue instanceof Failure)) {
                        DeviceCode deviceCode = (DeviceCode) codeValue;
                        qrActivity.page = qrMode;
                        // The ticket and interval are stored before the screen is built because
                        // state 1 compares each poll result's ticket with qrTicket.
                        qrActivity.qrTicket = deviceCode.ticket;
                        qrActivity.pollIntervalSeconds = deviceCode.pollIntervalSeconds;
                        LinearLayout linearLayout = new LinearLayout(qrActivity);
                        linearLayout.setOrientation(1);
                        linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
                        TextView titleView = new TextView(qrActivity);
                        titleView.setText("手机扫描登录");
                        titleView.setTextSize(17.0f);
                        titleView.setTextColor(AuthActivity.COLOR_TEXT);
                        titleView.setGravity(Gravity.CENTER);
                        titleView.setIncludeFontPadding(false);
                        titleView.setTypeface(titleView.getTypeface(), Typeface.BOLD);
                        linearLayout.addView(titleView, AuthActivity.makeLayoutParams(qrActivity, ViewGroup.LayoutParams.WRAP_CONTENT, 21, 0, 0, 12));
                        ImageView qrCodeView = new ImageView(qrActivity);
                        String qrData = deviceCode.verificationUriComplete;
                        // The matrix is encoded at qrSize for both width and height, the same size
                        // as the bitmap, with a margin hint of 1 and UTF-8 text, so each BitMatrix
                        // entry becomes exactly one bitmap pixel.
                        int qrSize = qrActivity.dp(82);
                        Pair[] hints = new Pair[2];
                        hints[0] = new Pair(EncodeHintType.MARGIN, 1);
                        hints[1] = new Pair(EncodeHintType.CHARACTER_SET, "UTF-8");
                        BitMatrix bitMatrix = ChatUtils.encodeQrCode(qrData, qrSize, qrSize, MapsKt.mapOf(hints));
                        Bitmap qrBitmap = Bitmap.createBitmap(qrSize, qrSize, Bitmap.Config.ARGB_8888);
                        Intrinsics.checkNotNullExpressionValue(qrBitmap, "createBitmap(...)");
                        // Pixels are set one at a time, black where the matrix bit is set and
                        // white elsewhere; e.g. if qrSize is 164, the loops make 164 × 164 = 26896
                        // setPixel calls.
                        for (int y = 0; y < qrSize; y++) {
                            for (int x = 0; x < qrSize; x++) {
                                qrBitmap.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                            }
                        }
                        qrCodeView.setImageBitmap(qrBitmap);
                        qrCodeView.setContentDescription("手机扫码登录二维码");
                        qrCodeView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        qrCodeView.setPadding(qrActivity.dp(4), qrActivity.dp(4), qrActivity.dp(4), qrActivity.dp(4));
                        qrCodeView.setBackground(qrActivity.roundedBackground(Color.WHITE, 8.0f));
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(qrActivity.dp(88), qrActivity.dp(88));
                        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                        linearLayout.addView(qrCodeView, layoutParams);
                        linearLayout.addView(qrActivity.makeLabel("校验码 ".concat(deviceCode.userCode), AuthActivity.COLOR_TEXT, 13.0f));
                        View pollStatusView = qrActivity.makeLabel("等待手机确认授权…", AuthActivity.COLOR_SECONDARY, 11.5f);
                        // State 1 uses this tag to find the label for expiry and poll errors, so
                        // the tag here and the lookups there must match.
                        pollStatusView.setTag("oww-poll-status");
                        linearLayout.addView(pollStatusView);
                        LinearLayout buttonLayout = new LinearLayout(qrActivity);
                        buttonLayout.setOrientation(0);
                        buttonLayout.setGravity(Gravity.CENTER);
                        View refreshButton = qrActivity.makeButton("刷新", false, new AuthScreenAction(qrActivity, 7));
                        refreshButton.setContentDescription("刷新二维码");
                        // Zero width with weight 1 on both buttons gives the refresh and back
                        // buttons equal halves of the row.
                        LinearLayout.LayoutParams refreshParams = new LinearLayout.LayoutParams(0, qrActivity.dp(30), 1.0f);
                        refreshParams.setMarginEnd(qrActivity.dp(2));
                        refreshButton.setLayoutParams(refreshParams);
                        View backButton = qrActivity.makeButton("返回", false, new AuthScreenAction(qrActivity, 8));
                        backButton.setContentDescription("返回账号页");
                        LinearLayout.LayoutParams backParams = new LinearLayout.LayoutParams(0, qrActivity.dp(30), 1.0f);
                        backParams.setMarginStart(qrActivity.dp(2));
                        backButton.setLayoutParams(backParams);
                        buttonLayout.addView(refreshButton);
                        buttonLayout.addView(backButton);
                        buttonLayout.setLayoutParams(AuthActivity.makeLayoutParams(qrActivity, qrActivity.dp(116), 32, 2, 0, 8));
                        linearLayout.addView(buttonLayout);
                        // Polling starts only while the activity is resumed; otherwise no poll is
                        // scheduled here.
                        qrActivity.showScreen(linearLayout, true);
                        if (qrActivity.resumed) {
                            qrActivity.schedulePoll(deviceCode.pollIntervalSeconds);
                        }
                    }
                    // If fetching the code failed, the error is written into the passed-in
                    // TextView and no QR screen is drawn.
                    Throwable codeError = Result.exceptionOrNull(codeValue);
                    if (codeError != null) {
                        errorView.setText(AuthActivity.errorMessage(codeError));
                        errorView.setTextColor(AuthActivity.COLOR_ERROR);
                    }
                }
                return Unit.INSTANCE;
            default:
                AuthActivity oneTapActivity = (AuthActivity) activity;
                // The holder must already contain the poll task, or reaching the waiting case
                // throws an uninitialized-property error.
                Ref.ObjectRef pollRef = (Ref.ObjectRef) arg;
                Result oneTapResult = (Result) input;
                Object oneTapValue = oneTapResult.value;
                if (!(oneTapValue instanceof Failure)) {
                    DevicePollResult pollResult = (DevicePollResult) oneTapValue;
                    switch (pollResult.status) {
                        case "authenticated":
                            // oneTapRequest is cleared on success, on an ended request and on
                            // failure alike; only the waiting case keeps it.
                            oneTapActivity.oneTapRequest = null;
                            oneTapActivity.finish();
                            break;
                        case "consumed", "cancelled", "expired", "failed":
                            oneTapActivity.oneTapRequest = null;
                            oneTapActivity.showOneTapFallback("一键登录请求已失效，请选择其他登录方式。");
                            break;
                        default:
                            Object poll = pollRef.element;
                            if (poll == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("poll");
                                throw null;
                            }
                            // The timeout token tags the post so it can be removed along with
                            // other posts that share the token; e.g. an interval of 0 posts 1000
                            // ms ahead and an interval of 5 posts 5000 ms ahead.
                            int interval = pollResult.pollIntervalSeconds;
                            // Poll again after the server-given interval, at least one second.
                            oneTapActivity.handler.postAtTime(new DispatchTask(0, (Function0) poll), AuthActivity.timeoutToken,
                                    SystemClock.uptimeMillis() + (interval >= 1 ? interval : 1) * 1000L);
                            break;
                    }
                }
                // Any failure, retryable or not, abandons one-tap and shows the fallback options,
                // unlike the QR flow, which retries retryable errors.
                if (Result.exceptionOrNull(oneTapValue) != null) {
                    oneTapActivity.oneTapRequest = null;
                    oneTapActivity.showOneTapFallback("一键登录暂时不可用，请选择其他登录方式。");
                }
                return Unit.INSTANCE;
        }
    }
}
