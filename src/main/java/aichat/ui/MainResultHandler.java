/*
 * Handles the Result of an asynchronous request for the main activity, chosen by kind: kind 0
 * receives point details and any other kind receives a recharge order. Each kind first clears its
 * busy flag. It then drops the result unless the stored session's id still equals the sessionId
 * captured when the request began. On success the handler updates activity state and redraws the
 * affected screen. A failure goes to handleApiError, and if that does not take it, the handler
 * turns it into a message on the same screen.
 */
package aichat.ui;

import app.aichat.AiChatBootstrap;
import app.aichat.AiPointsDetails;
import app.aichat.AiRechargeOrder;
import app.auth.AuthSession;
import com.cyvevel.oww.aichat.MainActivity;
import core.Failure;
import core.Result;
import data.AuthRepository;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class MainResultHandler implements Function1 {
    public final int kind;
    public final MainActivity activity;
    public final String sessionId;

    public MainResultHandler(MainActivity mainActivity, String sessionId, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
        this.sessionId = sessionId;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                Result result = (Result) obj;
                final MainActivity mainActivity = this.activity;
                // The flag is cleared before the session check, so it resets even when a stale
                // result is thrown away.
                mainActivity.pointsFetching = false;
                AuthRepository authRepository = mainActivity.sessionHolder;
                AuthSession session = authRepository != null ? authRepository.store.loadSession() : null;
                String currentId = session != null ? session.sessionId : null;
                String expectedId = this.sessionId;
                // Intrinsics.areEqual is null-safe. If the handler was built with id "a" and the
                // user has since signed in as "b", the result is dropped. If both ids are null (no
                // session then or now), the result is still applied.
                boolean sameSession = Intrinsics.areEqual(currentId, expectedId);
                Unit unit = Unit.INSTANCE;
                if (sameSession) {
                    Object value = result.value;
                    // Any value that is not a core.Failure is treated as the payload and cast. A
                    // different type here throws ClassCastException.
                    if (!(value instanceof Failure)) {
                        mainActivity.pointDetails = (AiPointsDetails) value;
                        // pointDetails is stored whatever screen is showing. The point details
                        // screen is redrawn only when it is the current one.
                        if (mainActivity.currentScreen == Screen.POINT_DETAILS) {
                            mainActivity.showScreen(Screen.POINT_DETAILS);
                        }
                    }
                    // exceptionOrNull gives null for a successful value, so at most one of the two
                    // branches runs for any result.
                    Throwable error = Result.exceptionOrNull(value);
                    // When handleApiError returns true, the error counts as handled and no message
                    // is stored here.
                    if (error != null && !mainActivity.handleApiError(error)) {
                        mainActivity.pointDetailsMessage = MainActivity.errorMessage(error);
                        if (mainActivity.currentScreen == Screen.POINT_DETAILS) {
                            mainActivity.showScreen(Screen.POINT_DETAILS);
                        }
                    }
                }
                return unit;
            default:
                Result result2 = (Result) obj;
                final MainActivity mainActivity2 = this.activity;
                // The ordering matches kind 0: the in-flight flag is cleared even if the result is
                // then ignored.
                mainActivity2.rechargeInFlight = false;
                AuthRepository authRepository2 = mainActivity2.sessionHolder;
                AuthSession session2 = authRepository2 != null ? authRepository2.store.loadSession() : null;
                String currentId2 = session2 != null ? session2.sessionId : null;
                String expectedId2 = this.sessionId;
                boolean sameSession2 = Intrinsics.areEqual(currentId2, expectedId2);
                Unit unit2 = Unit.INSTANCE;
                // Unlike kind 0, this branch also requires the recharge screen to be showing. If
                // the user has left it, the order and any error are discarded rather than stored.
                if (sameSession2 && mainActivity2.currentScreen == Screen.RECHARGE) {
                    Object value2 = result2.value;
                    if (!(value2 instanceof Failure)) {
                        AiRechargeOrder order = (AiRechargeOrder) value2;
                        mainActivity2.pendingOrder = order;
                        // A new order resets the completed flag, balancePollCount and message, so state
                        // from an earlier order is not shown with it.
                        mainActivity2.rechargeCompleted = false;
                        mainActivity2.balancePollCount = 0;
                        mainActivity2.rechargeMessage = "";
                        AiChatBootstrap catalog = mainActivity2.catalog;
                        // The catalog is replaced by a copy built with the order's balanceBefore;
                        // if no catalog is loaded, it stays null. The screen is redrawn before the
                        // balance refresh is scheduled.
                        mainActivity2.catalog = catalog != null ? AiChatBootstrap.copy(catalog, order.balanceBefore, 0.0d, 62) : null;
                        mainActivity2.showScreen(Screen.RECHARGE);
                        // A balance refresh is queued, with the argument 1500, only when an order
                        // arrives; failures redraw the screen without one.
                        mainActivity2.scheduleBalanceRefresh(1500L);
                    }
                    Throwable error2 = Result.exceptionOrNull(value2);
                    if (error2 != null && !mainActivity2.handleApiError(error2)) {
                        mainActivity2.rechargeMessage = MainActivity.errorMessage(error2);
                        mainActivity2.showScreen(Screen.RECHARGE);
                    }
                }
                return unit2;
        }
    }
}
