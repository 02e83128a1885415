/*
 * Runs one navigation action on MainActivity as a no-argument callback. The action code fixed at
 * construction chooses among screen changes, catalog reloads, recharge setup, closing the task and
 * opening the sign-in activity. Several codes share a behaviour: 0, 2 and 4 all open the points
 * screen, and 1, 3 and 8 all reload the catalog with the flag set. Every code returns Unit except
 * 19, which returns the scaled touch slop as an Integer, so callers using 19 must read the return
 * value.
 */
package aichat.ui;

import android.content.Intent;
import android.view.ViewConfiguration;

import app.aichat.AiChatBootstrap;
import app.aichat.AiRechargePackage;
import kotlin.collections.EmptyList;
import kotlin.Unit;
import app.net.Cancellable;
import data.AuthRepository;
import kotlin.jvm.functions.Function0;
import com.cyvevel.oww.aichat.MainActivity;
import com.cyvevel.oww.aichat.auth.AuthActivity;

import java.util.List;

public final class NavigationAction implements Function0 {
    public final MainActivity activity;
    public final int action;

    public NavigationAction(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        int action = this.action;
        // Screens used by more than one branch are read once here.
        Screen consentScreen = Screen.CONSENT;
        Screen modelsScreen = Screen.MODELS;
        Screen toolsScreen = Screen.TOOLS;
        Screen pointsScreen = Screen.POINTS;
        MainActivity mainActivity = this.activity;
        switch (action) {
            case 0:
                mainActivity.showScreen(pointsScreen);
                return Unit.INSTANCE;
            case 1:
                mainActivity.loadCatalog(true);
                return Unit.INSTANCE;
            case 2:
                mainActivity.showScreen(pointsScreen);
                return Unit.INSTANCE;
            case 3:
                mainActivity.loadCatalog(true);
                return Unit.INSTANCE;
            case 4:
                mainActivity.showScreen(pointsScreen);
                return Unit.INSTANCE;
            case 5:
                mainActivity.requestRecharge("alipay");
                return Unit.INSTANCE;
            case 6:
                // Acts as a stop-or-compose toggle. While a reply is in progress it cancels the
                // chat client, if one exists; otherwise it opens the compose screen.
                if (mainActivity.replyInProgress) {
                    Cancellable cancellable = mainActivity.chatClient;
                    if (cancellable != null) {
                        cancellable.cancel();
                    }
                } else {
                    mainActivity.showScreen(Screen.COMPOSE);
                }
                return Unit.INSTANCE;
            case 7:
                // Model selection is ignored while a reply is in progress; CHAT is passed as the
                // screen to come back to.
                if (!mainActivity.replyInProgress) {
                    mainActivity.openWithReturn(modelsScreen, Screen.CHAT);
                }
                return Unit.INSTANCE;
            case 8:
                mainActivity.loadCatalog(true);
                return Unit.INSTANCE;
            case 9:
                // Shows the details screen first, then starts loading its data.
                mainActivity.showScreen(Screen.POINT_DETAILS);
                mainActivity.loadPointDetails();
                return Unit.INSTANCE;
            case 10:
                AuthRepository repository = mainActivity.sessionHolder;
                // Without a stored session, the user is sent to AuthActivity and the recharge
                // consentScreen is not shown.
                if ((repository != null ? repository.store.loadSession() : null) == null) {
                    mainActivity.showMessageDialog("请先登录账号");
                    mainActivity.startActivity(new Intent(mainActivity, AuthActivity.class));
                } else {
                    AiChatBootstrap catalog = mainActivity.catalog;
                    // A missing catalog falls back to an empty package list, which leaves
                    // rechargeAmount at 0. Otherwise the first package's points are preselected,
                    // so a first package of 100 points sets rechargeAmount to 100.
                    List packages = catalog != null ? catalog.recharge.packages : null;
                    if (packages == null) {
                        packages = EmptyList.INSTANCE;
                    }
                    AiRechargePackage firstPackage = (AiRechargePackage) (packages.isEmpty() ? null : packages.get(0));
                    mainActivity.rechargeAmount = firstPackage != null ? firstPackage.points : 0;
                    // Order and polling state are reset so the recharge consentScreen starts fresh each
                    // time.
                    mainActivity.pendingOrder = null;
                    mainActivity.rechargeInFlight = false;
                    mainActivity.balanceRefreshing = false;
                    mainActivity.rechargeCompleted = false;
                    mainActivity.balancePollCount = 0;
                    mainActivity.rechargeMessage = "";
                    mainActivity.showScreen(Screen.RECHARGE);
                }
                return Unit.INSTANCE;
            case 11:
                mainActivity.showScreen(mainActivity.returnScreen);
                return Unit.INSTANCE;
            case 12:
                // Stores consent as the return target so that the default branch can bring the
                // user back from the agreement or policy document.
                mainActivity.documentReturnScreen = consentScreen;
                mainActivity.showScreen(Screen.USER_AGREEMENT);
                return Unit.INSTANCE;
            case 13:
                mainActivity.documentReturnScreen = consentScreen;
                mainActivity.showScreen(Screen.PRIVACY_POLICY);
                return Unit.INSTANCE;
            case 14:
                mainActivity.finishAndRemoveTask();
                return Unit.INSTANCE;
            case 15:
                mainActivity.startActivity(new Intent(mainActivity, AuthActivity.class));
                return Unit.INSTANCE;
            case 16:
                mainActivity.openWithReturn(modelsScreen, toolsScreen);
                return Unit.INSTANCE;
            case 17:
                mainActivity.openWithReturn(pointsScreen, toolsScreen);
                return Unit.INSTANCE;
            case 18:
                mainActivity.openWithReturn(Screen.SETTINGS, toolsScreen);
                return Unit.INSTANCE;
            case 19:
                // The only branch with a non-Unit result; the value is in pixels for this
                // activity's display.
                return Integer.valueOf(ViewConfiguration.get(mainActivity).getScaledTouchSlop());
            default:
                // Returns to the consentScreen stored by codes 12 and 13.
                mainActivity.showScreen(mainActivity.documentReturnScreen);
                return Unit.INSTANCE;
        }
    }
}
