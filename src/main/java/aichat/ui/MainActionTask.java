/*
 * Maps an integer action code to one operation on a MainActivity, mostly screen switches, data
 * reloads, opening login or confirmation dialogs, and starting or resetting recharge. Case 2 is
 * the send path: it checks the session and selected model, turns the trimmed draft into a user
 * message plus an empty assistant reply, resets the streaming state and hands the request to the
 * chat client's executor. Case 1 returns a new UpdateChecker instead of Unit, and any code outside
 * 0 to 28 opens the recharge screen.
 */
package aichat.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.IBinder;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import app.aichat.ChatMessage;
import app.aichat.ChatStreamTask;
import app.update.UpdateChecker;
import kotlin.Unit;
import app.aichat.CallbackHolder;
import kotlin.collections.CollectionsKt;
import com.cyvevel.oww.aichat.MainActivity;
import com.cyvevel.oww.aichat.auth.AuthActivity;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.util.UUID;

public final class MainActionTask implements Function0 {

    public final int type;

    public final MainActivity mainActivity;

    public MainActionTask(final MainActivity activity, final int type) {
        this.type = type;
        this.mainActivity = activity;
    }

    @Override
    public final Object invoke() {
        final var type = this.type;
        // Read up front because several cases navigate to the points or settings screen.
        final var pointsScreen = Screen.POINTS;
        final var settingsScreen = Screen.SETTINGS;
        final var activity = mainActivity;
        switch (type) {
            case 0: {
                activity.checkCloudPolicy(true);
                break;
            }
            case 1: {
                return new UpdateChecker(activity);
            }
            case 2: {
                final var messages = activity.chatMessages;
                final var repository = activity.sessionHolder;
                // The session is loaded again on each send; with no sessionHolder or no stored
                // session the user is sent to AuthActivity instead.
                final var session = repository != null ? repository.store.loadSession() : null;
                if (session != null) {
                    final var selectedModel = activity.findSelectedModel();
                    if (selectedModel == null) {
                        activity.showMessageDialog("请先选择模型");
                    } else if (!selectedModel.selectable) {
                        activity.showMessageDialog("当前模型不支持对话");
                    } else {
                        // A draft that is blank after trimming makes the send a silent no-op: no
                        // dialog, and the draft is kept.
                        final var text = StringsKt.trim(activity.messageDraft).toString();
                        if (!StringsKt.isBlank(text)) {
                            // History is taken before the new prompt is added, so it holds at most
                            // the 20 earlier messages; with 25 messages it holds indices 5 to 24.
                            // toList copies it, so the later adds do not change it.
                            final var history = CollectionsKt.toList(CollectionsKt.takeLast(messages, 20));
                            // A conversation id is created only when none exists yet, so follow-up
                            // sends stay in the same conversation.
                            if (StringsKt.isBlank(activity.currentConversationId)) {
                                activity.currentConversationId = UUID.randomUUID().toString();
                            }
                            activity.messageDraft = "";
                            final var systemService = activity.getSystemService("input_method");
                            // The safe cast leaves the keyboard alone when the service is missing;
                            // a null inputField passes a null window token.
                            final var inputMethodManager = systemService instanceof InputMethodManager ? (InputMethodManager) systemService : null;
                            if (inputMethodManager != null) {
                                View inputField = activity.inputField;
                                IBinder windowToken = null;
                                if (inputField != null) {
                                    windowToken = inputField.getWindowToken();
                                }
                                inputMethodManager.hideSoftInputFromWindow(windowToken, 0);
                            }
                            final var messageId = UUID.randomUUID().toString();
                            Intrinsics.checkNotNullExpressionValue(messageId, "toString(...)");
                            final var prompt = new ChatMessage(messageId, "user", text);
                            final var replyId = UUID.randomUUID().toString();
                            Intrinsics.checkNotNullExpressionValue(replyId, "toString(...)");
                            // The empty assistant message is the reply target, and its id is
                            // stored as activeReplyId.
                            final var reply = new ChatMessage(replyId, "assistant", "");
                            messages.add(prompt);
                            // saveConversation runs after the user message is added but before the
                            // empty reply is.
                            activity.saveConversation();
                            messages.add(reply);
                            // Resetting the buffer, rendered length and pending flag, and removing
                            // any queued render callback, makes the new reply start rendering from
                            // an empty stream.
                            activity.replyInProgress = true;
                            activity.activeReplyId = replyId;
                            activity.streamBuffer = new StringBuilder();
                            activity.renderedLength = 0;
                            activity.streamRenderPending = false;
                            activity.mainHandler.removeCallbacks(activity.streamRenderRunnable);
                            activity.showScreen(Screen.CHAT);
                            final var chatClient = activity.chatClient;
                            if (chatClient != null) {
                                // CallbackHolder is bound to the empty reply message, which is
                                // where streamed text for this request is directed.
                                final var callback = new CallbackHolder(activity, reply);
                                chatClient.executor.execute(new ChatStreamTask(chatClient, session.accessToken, selectedModel.id, text, history, callback));
                            }
                        }
                    }
                } else {
                    activity.startActivity(new Intent(activity, AuthActivity.class));
                }

                break;
            }
            case 3: {
                activity.loadCatalog(true);
                break;
            }
            case 4: {
                activity.pendingModel = "";
                activity.showScreen(Screen.MODELS);
                break;
            }
            case 5: {
                activity.showScreen(activity.returnScreen);
                break;
            }
            // Opens login when there is no session and runs the policy check again while it has not
            // passed. Otherwise it acts only while the update checker is visible.
            case 6: {
                final var repository = activity.sessionHolder;
                final var session = repository != null ? repository.store.loadSession() : null;
                if (session == null) {
                    activity.startActivity(new Intent(activity, AuthActivity.class));
                } else if (activity.policyPassed) {
                    final var updateChecker = activity.updateChecker();
                    if (updateChecker.visible) {
                        // While a check is already running, only userRequested is set, so no
                        // second check is started.
                        if (updateChecker.checking) {
                            updateChecker.userRequested = true;
                        } else {
                            updateChecker.startCheck(true);
                        }
                    }
                } else {
                    activity.checkCloudPolicy(true);
                }
                break;
            }
            case 7: {
                activity.showScreen(settingsScreen);
                break;
            }
            case 8: {
                activity.loadPointDetails();
                break;
            }
            case 9: {
                activity.loadPointDetails();
                break;
            }
            case 10: {
                activity.showScreen(pointsScreen);
                break;
            }
            case 11: {
                activity.startActivity(new Intent(activity, AuthActivity.class));
                break;
            }
            case 12: {
                activity.loadCatalog(true);
                break;
            }
            case 13: {
                activity.startActivity(new Intent(activity, AuthActivity.class));
                break;
            }
            case 14: {
                // Only the positive button acts, through ClearDataClickListener type 2; the
                // negative button passes a null listener and just closes the dialog.
                new AlertDialog.Builder(activity).setMessage("确认删除本机加密对话历史？").setNegativeButton("取消", null).setPositiveButton("删除", new ClearDataClickListener(activity, 2)).show();
                break;
            }
            case 15: {
                activity.showScreen(Screen.PERMISSIONS);
                break;
            }
            case 16: {
                // Both legal screens record SETTINGS as documentReturnScreen before they open.
                activity.documentReturnScreen = settingsScreen;
                activity.showScreen(Screen.PRIVACY_POLICY);
                break;
            }
            case 17: {
                activity.documentReturnScreen = settingsScreen;
                activity.showScreen(Screen.USER_AGREEMENT);
                break;
            }
            case 18: {
                activity.showScreen(Screen.ABOUT);
                break;
            }
            case 19: {
                // Any running chat stream is cancelled before logout, and ScreenFactory type 12 is
                // handed to logout.
                final var chatClient = activity.chatClient;
                if (chatClient != null) {
                    chatClient.cancel();
                }

                final var repository = activity.sessionHolder;
                if (repository != null) {
                    repository.logout(new ScreenFactory(activity, 12));
                }
                break;
            }
            case 20: {
                // Confirmation goes through ClearDataClickListener type 3.
                new AlertDialog.Builder(activity).setMessage("撤回后将删除账号令牌、对话历史、安装标识和协议状态。").setNegativeButton("取消", null).setPositiveButton("确认撤回", new ClearDataClickListener(activity, 3)).show();
                break;
            }
            case 21: {
                activity.showScreen(activity.returnScreen);
                break;
            }
            case 22: {
                activity.showScreen(settingsScreen);
                break;
            }
            case 23: {
                activity.showScreen(Screen.HOME);
                break;
            }
            case 24: {
                activity.showScreen(Screen.TOOLS);
                break;
            }
            case 25:
                // Clears the in-flight recharge flag before returning to the points screen.
                activity.rechargeInFlight = false;
                activity.showScreen(pointsScreen);
                break;
            case 26: {
                activity.requestRecharge("wxpay");
                break;
            }
            case 27: {
                activity.showScreen(pointsScreen);
                break;
            }
            case 28: {
                // Resets the poll counter to zero before a non-forced balance refresh.
                activity.balancePollCount = 0;
                activity.refreshBalance(false);
                break;
            }
            default: {
                // Removes any queued balance refresh and clears the pending order, completion flag
                // and message, so the recharge screen opens without earlier order state.
                activity.mainHandler.removeCallbacks(activity.balanceRefreshRunnable);
                activity.pendingOrder = null;
                activity.rechargeCompleted = false;
                activity.rechargeMessage = "";
                activity.showScreen(Screen.RECHARGE);
                break;
            }
        }
        return Unit.INSTANCE;
    }

}
