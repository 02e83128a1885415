/*
 * Builds each screen of the chat app into a LinearLayout it is given, and handles a few background
 * results; one class does all of it, with the integer actionId choosing the branch inside invoke.
 * Screen branches read shared state kept on MainActivity, such as the session store, model
 * catalog, point details, recharge order and selection fields. They attach click handlers
 * (MainActionTask, NavigationAction, MainClickListener and others), each carrying its own numeric
 * code back into the activity. Id 8 consumes a session-check Result, id 12 does a local logout,
 * and every id without its own case reports a failed Result. Each call only appends new views and
 * never removes existing ones.
 */
package aichat.ui;

import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.aichat.AiChatBootstrap;
import app.aichat.AiChatModel;
import app.aichat.AiPointsDetailItem;
import app.aichat.AiPointsDetails;
import app.aichat.AiRechargeCatalog;
import app.aichat.AiRechargeOrder;
import app.aichat.AiRechargePackage;
import app.aichat.ChainedComparator;
import app.aichat.ChatConversation;
import app.aichat.ChatMessage;
import app.aichat.ModelGroup;
import app.aichat.DescendingComparator;
import app.aichat.ModelUtils;
import app.auth.AuthApiException;
import app.auth.AuthSession;
import app.auth.CloudPolicy;
import app.auth.UserProfile;
import app.settings.sync.Renderer;
import core.ChatUtils;
import core.Failure;
import core.Result;

import com.google.zxing.common.BitMatrix;
import com.cyvevel.oww.aichat.MainActivity;
import com.cyvevel.oww.star.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IndexedValue;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

/**
 * Serves as a Kotlin one-argument function and as a Renderer. As a function it dispatches on
 * actionId; as a Renderer it only asks the activity to restore its selection, whatever the
 * actionId.
 */
public final class ScreenFactory implements Function1, Renderer {
    /**
     * Picks the branch taken in invoke. 0 is the model picker, 1 the points summary, 2 the points
     * history, 3 recharge, 4 settings, 5 permissions, 6 about, 7 home, 8 the session-check result,
     * 9 consent, 11 tools and 12 logout. Any other value, including 10, falls to the Result error
     * handler.
     */
    public final int actionId;
    /**
     * Owns all shared state and view helpers. Every branch reads or mutates its fields directly
     * and creates Android views with it, so calls belong on the thread that owns those views.
     */
    public final MainActivity activity;

    public ScreenFactory(MainActivity activity, int actionId) {
        this.actionId = actionId;
        this.activity = activity;
    }

    /**
     * Fills the settings screen. It adds a font card with a live preview and four size choices,
     * then rows that send MainActionTask codes 13 to 18. Below them come buttons with codes 19, 20
     * and 21; the one with code 19 appears only while a session exists.
     */
    private Object buildSettings(Object arg) {
        LinearLayout layout = (LinearLayout) arg;
        MainActivity activity = this.activity;
        // A null sessionHolder counts the same as no stored session. That one value switches the
        // heading subtitle, the account row texts and whether the code 19 button is built.
        AuthSession session = activity.sessionHolder != null
                ? activity.sessionHolder.store.loadSession() : null;
        activity.addHeading(layout, "\u8bbe\u7f6e", session != null ? session.user.displayName : "\u672a\u767b\u5f55");
        LinearLayout fontCard = new LinearLayout(activity);
        fontCard.setOrientation(1);
        fontCard.setPadding(activity.dp(14), activity.dp(11), activity.dp(14), activity.dp(12));
        fontCard.setBackground(activity.roundedBackground(MainActivity.COLOR_SURFACE_DARK, 20.0F));
        // The current chat text size sets both the preview text's size and which of the four
        // choices is marked selected.
        float fontSize = activity.currentTextSize();
        LinearLayout fontHeader = new LinearLayout(activity);
        fontHeader.setOrientation(0);
        fontHeader.setGravity(Gravity.CENTER_VERTICAL);
        fontHeader.addView(MainActivity.createDefaultText(activity, "\u5bf9\u8bdd\u5b57\u53f7", 14.0F,
                MainActivity.COLOR_TEXT_PRIMARY, 16), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F));
        fontHeader.addView(activity.createText(MainActivity.textSizeLabel(fontSize), 11.0F,
                MainActivity.COLOR_ACCENT_BLUE, true, Gravity.END));
        fontCard.addView(fontHeader, activity.bottomGapParams(8));
        fontCard.addView(MainActivity.createDefaultText(activity, "Aa  \u5bf9\u8bdd\u6587\u5b57\u9884\u89c8", fontSize,
                MainActivity.COLOR_TEXT_SECONDARY, 24), activity.bottomGapParams(9));
        LinearLayout sizeRow = new LinearLayout(activity);
        boolean round = sizeRow.getResources().getConfiguration().isScreenRound();
        // Round screens show the size choices side by side, others stack them
        sizeRow.setOrientation(round ? 0 : 1);
        sizeRow.setGravity(Gravity.CENTER);
        float[] sizeSteps = MainActivity.FONT_SIZE_STEPS;
        // Exactly four steps are read, so FONT_SIZE_STEPS must hold at least four entries. The
        // literal 3 used in the margin checks below stands for the last of these four.
        for (int index = 0; index < 4; index++) {
            float step = sizeSteps[index];
            // Sizes are floats, so they are matched with a 0.1 tolerance rather than strict
            // equality. A stored 15.03 still selects a 15.0 step, while 15.2 would select none,
            // leaving every choice unhighlighted.
            boolean selected = Math.abs(fontSize - step) < 0.1F;
            // Each choice gets its own ChatTextSizeSaver bound to that step's value. The selected
            // flag is passed to the factory and also set on the view, so both the pill styling and
            // the view's selected state agree.
            TextView option = MainActivity.createPillButton(activity, MainActivity.textSizeLabel(step), selected,
                    new ChatTextSizeSaver(activity, step), 8);
            option.setSelected(selected);
            option.setPadding(activity.dp(4), 0, activity.dp(4), 0);
            LinearLayout.LayoutParams params;
            // In the stacked layout each choice spans the full width at 40dp. Indexes 0 to 2 get a
            // 6dp gap below, and index 3 does not, so no gap trails the column.
            if (!round) {
                params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(40));
                if (index < 3) {
                    params.bottomMargin = activity.dp(6);
                }
            } else {
                // In the side-by-side layout the four choices share the width by weight 1 and get
                // 2dp only on inner sides. Index 0 has only an end margin and index 3 only a start
                // margin, so neighbours end up 4dp apart and the outer edges stay flush.
                params = new LinearLayout.LayoutParams(0, activity.dp(34), 1.0F);
                if (index > 0) {
                    params.setMarginStart(activity.dp(2));
                }
                if (index < 3) {
                    params.setMarginEnd(activity.dp(2));
                }
            }
            sizeRow.addView(option, params);
        }
        fontCard.addView(sizeRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.addView(fontCard, activity.bottomGapParams(6));
        // Both the logged-out and logged-in texts lead to the same MainActionTask code 13. Only
        // the labels here depend on the session.
        String accountTitle = session == null ? "\u767b\u5f55 / \u6ce8\u518c" : "\u8d26\u53f7\u4e0e\u767b\u5f55";
        String accountSubtitle = session == null ? "\u8fde\u63a5 NOVA \u7edf\u4e00\u8d26\u53f7"
                : "\u4f1a\u8bdd\u4e0e\u8d26\u53f7\u5b89\u5168";
        int blue = MainActivity.COLOR_ACCENT_BLUE;
        layout.addView(activity.createIconRow(R.drawable.ic_tool_account, accountTitle, accountSubtitle, blue,
                new MainActionTask(activity, 13)), activity.bottomGapParams(6));
        layout.addView(activity.createBadgeRow("\u232b", "\u6e05\u7a7a\u672c\u5730\u5bf9\u8bdd",
                "\u5220\u9664\u672c\u673a\u52a0\u5bc6\u5386\u53f2", MainActivity.COLOR_ACCENT_ORANGE,
                new MainActionTask(activity, 14)), activity.bottomGapParams(6));
        int green = MainActivity.COLOR_ACCENT_GREEN;
        layout.addView(activity.createBadgeRow("\u2713", "\u6743\u9650\u4e0e\u6570\u636e",
                "\u4ec5 INTERNET \u00b7 \u65e0\u5371\u9669\u6743\u9650", green, new MainActionTask(activity, 15)),
                activity.bottomGapParams(6));
        layout.addView(activity.createBadgeRow("\u25a3", "\u9690\u79c1\u653f\u7b56",
                "\u6570\u636e\u5904\u7406\u4e0e\u7528\u6237\u6743\u5229", blue, new MainActionTask(activity, 16)),
                activity.bottomGapParams(6));
        layout.addView(activity.createBadgeRow("\u2261", "\u7528\u6237\u534f\u8bae",
                "\u670d\u52a1\u3001\u79ef\u5206\u4e0e\u4f7f\u7528\u89c4\u5219", green, new MainActionTask(activity, 17)),
                activity.bottomGapParams(6));
        layout.addView(activity.createBadgeRow("i", "\u5173\u4e8e\u4e0e\u7248\u672c", "1.0.24 (25)", blue,
                new MainActionTask(activity, 18)), activity.bottomGapParams(6));
        // The code 19 button is added only with a session. Without one, the code 20 and code 21
        // buttons move up to take its place.
        if (session != null) {
            layout.addView(MainActivity.createPillButton(activity, "\u9000\u51fa\u5f53\u524d\u8d26\u53f7", false,
                    new MainActionTask(activity, 19), 14), activity.createRowParams(44, 8));
        }
        // The code 20 button is built in both session states. It uses a taller 52dp row, unlike
        // the 44dp buttons around it.
        layout.addView(MainActivity.createPillButton(activity,
                "\u64a4\u56de\u540c\u610f\u5e76\u6e05\u9664\u672c\u5730\u6570\u636e", false,
                new MainActionTask(activity, 20), 6), activity.createRowParams(52, 8));
        layout.addView(MainActivity.createPillButton(activity, "\u8fd4\u56de", false, new MainActionTask(activity, 21),
                14), activity.createRowParams(44, 5));
        return Unit.INSTANCE;
    }

    /**
     * Fills the home screen. It adds two action buttons and, only when logged in, a line naming
     * the selected model. Then it adds a list header with a count and one tappable row per stored
     * conversation, with rows likewise shown only when logged in.
     */
    private Object buildHome(Object arg) {
        LinearLayout layout = (LinearLayout) arg;
        MainActivity activity = this.activity;
        activity.addHeading(layout, "\u8155\u4e0a\u661f\u8bed", "\u661f\u6cb3\u65c5\u4eba \u00b7 QQ\u7fa4 100000000");
        ArrayList<ChatConversation> conversations = activity.historyList;
        AuthSession session;
        if (activity.sessionHolder != null) {
            session = activity.sessionHolder.store.loadSession();
        } else {
            session = null;
        }
        LinearLayout actions = new LinearLayout(activity);
        actions.setOrientation(0);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        // Both buttons use MainNavigationAction with the session read above: index 0 for this one
        // and index 1 for the next. The session is captured when the screen is built, not looked
        // up again when a button is tapped.
        TextView modelButton = MainActivity.createPillButton(activity, "\u6a21\u578b", false,
                new MainNavigationAction(session, activity, 0), 10);
        ViewGroup.MarginLayoutParams modelParams = new LinearLayout.LayoutParams(0, activity.dp(40), 1.0F);
        modelParams.setMarginEnd(activity.dp(5));
        actions.addView(modelButton, modelParams);
        // The second button is always drawn highlighted. Its label switches between a login prompt
        // and a new-chat label depending on whether a session was found.
        TextView chatButton = MainActivity.createPillButton(activity,
                session == null ? "\u767b\u5f55" : "\u65b0\u5bf9\u8bdd", true, new MainNavigationAction(session, activity, 1), 8);
        ViewGroup.MarginLayoutParams chatParams = new LinearLayout.LayoutParams(0, activity.dp(40), 1.0F);
        chatParams.setMarginStart(activity.dp(5));
        actions.addView(chatButton, chatParams);
        layout.addView(actions, activity.bottomGapParams(10));
        // The model line appears only with a session. When findSelectedModel returns null, a
        // prompt text is shown instead of a model name, limited to one line with an ending
        // ellipsis.
        if (session != null) {
            AiChatModel selectedModel = activity.findSelectedModel();
            TextView modelLabel = MainActivity.createDefaultText(activity,
                    selectedModel != null ? selectedModel.displayName : "\u8bf7\u9009\u62e9\u53ef\u5bf9\u8bdd\u6a21\u578b",
                    10.5F, MainActivity.COLOR_TEXT_SECONDARY, 8);
            modelLabel.setMaxLines(1);
            modelLabel.setEllipsize(TextUtils.TruncateAt.END);
            layout.addView(modelLabel, activity.bottomGapParams(6));
        }
        LinearLayout listHeader = new LinearLayout(activity);
        listHeader.setOrientation(0);
        listHeader.setGravity(Gravity.CENTER_VERTICAL);
        TextView listTitle = MainActivity.createDefaultText(activity, "\u5bf9\u8bdd", 15.0F,
                MainActivity.COLOR_TEXT_PRIMARY, 16);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, activity.dp(34), 1.0F);
        titleParams.gravity = Gravity.CENTER_VERTICAL;
        listHeader.addView(listTitle, titleParams);
        // There are three cases. No session shows a login prompt, an empty history list shows an
        // empty label, and otherwise the list size is followed by a unit; for example, three
        // conversations produce "3" plus the unit text.
        String countText = session == null ? "\u8bf7\u767b\u5f55"
                : conversations.isEmpty() ? "\u6682\u65e0" : conversations.size() + " \u6761";
        listHeader.addView(activity.createText(countText, 11.0F, MainActivity.COLOR_ACCENT_GREEN, true, Gravity.CENTER),
                new LinearLayout.LayoutParams(activity.dp(54), activity.dp(34)));
        layout.addView(listHeader, activity.bottomGapParams(3));
        if (session != null) {
            // Conversation rows are built only with a session, in the order given by
            // RecordComparator rather than list order.
            for (ChatConversation conversation : (List<ChatConversation>) CollectionsKt.sortedWith(conversations,
                    new RecordComparator(0))) {
                LinearLayout row = new LinearLayout(activity);
                row.setOrientation(0);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(activity.dp(14), activity.dp(9), activity.dp(12), activity.dp(9));
                row.setBackground(activity.roundedBackground(MainActivity.COLOR_SURFACE_DARK, 22.0F));
                TextView icon = activity.createText("\u2726", 18.0F, MainActivity.COLOR_ACCENT_BLUE, true, Gravity.CENTER);
                ViewGroup.MarginLayoutParams iconParams = new LinearLayout.LayoutParams(activity.dp(38), activity.dp(38));
                iconParams.setMarginEnd(activity.dp(8));
                row.addView(icon, iconParams);
                LinearLayout texts = new LinearLayout(activity);
                texts.setOrientation(1);
                TextView title = MainActivity.createDefaultText(activity, conversation.title, 13.5F,
                        MainActivity.COLOR_TEXT_PRIMARY, 16);
                title.setMaxLines(1);
                title.setEllipsize(TextUtils.TruncateAt.END);
                texts.addView(title);
                // Preview the newest message that has text
                List<ChatMessage> messages = conversation.messages;
                // The list iterator starts past the last element and walks backwards. An empty
                // message list, or one where every message is blank, leaves lastText null.
                ListIterator<ChatMessage> iterator = messages.listIterator(messages.size());
                ChatMessage lastText = null;
                while (iterator.hasPrevious()) {
                    ChatMessage message = iterator.previous();
                    if (!StringsKt.isBlank(message.content)) {
                        lastText = message;
                        break;
                    }
                }
                String content;
                String preview;
                // Runs of whitespace, including newlines, collapse to single spaces and the ends
                // are trimmed. For example, "Hi\n\n  there " becomes "Hi there". A null content is
                // treated like a missing message.
                if (lastText != null && (content = lastText.content) != null) {
                    Pattern pattern = Pattern.compile("\\s+");
                    String collapsed = pattern.matcher(content).replaceAll(" ");
                    preview = StringsKt.trim((CharSequence) collapsed).toString();
                } else {
                    preview = null;
                }
                // A missing message or null content becomes an empty string. That way the blank
                // check below handles every no-text case in one place.
                if (preview == null) {
                    preview = "";
                }
                // A blank preview is replaced by a fixed placeholder label. Otherwise, text longer
                // than 28 characters keeps its first 28 and gets an ellipsis character, so a
                // 40-character preview shows 29 characters; text of 28 or fewer characters stays
                // whole.
                if (StringsKt.isBlank(preview)) {
                    preview = "\u56fe\u7247\u5bf9\u8bdd";
                } else if (preview.length() > 28) {
                    preview = StringsKt.take(preview, 28).concat("\u2026");
                }
                TextView previewView = MainActivity.createDefaultText(activity, preview, 10.5F,
                        MainActivity.COLOR_TEXT_SECONDARY, 24);
                previewView.setMaxLines(1);
                previewView.setEllipsize(TextUtils.TruncateAt.END);
                texts.addView(previewView);
                row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F));
                row.addView(activity.createText("\u203a", 22.0F, MainActivity.COLOR_TEXT_MUTED, true, Gravity.CENTER),
                        new LinearLayout.LayoutParams(activity.dp(28), activity.dp(38)));
                // Rows are made clickable and focusable so they respond to taps and keyboard
                // focus. A tap goes to MainClickListener in mode 0, a long press goes to
                // ConversationDeleteListener, and both receive the same conversation object.
                row.setClickable(true);
                row.setFocusable(true);
                // The accessibility description is a fixed prefix followed by the conversation
                // title, so screen readers name the row being opened.
                row.setContentDescription("\u6253\u5f00\u5bf9\u8bdd\uff1a" + conversation.title);
                row.setOnClickListener(new MainClickListener(activity, conversation, 0));
                row.setOnLongClickListener(new ConversationDeleteListener(activity, conversation));
                layout.addView(row, activity.bottomGapParams(6));
            }
        }
        return Unit.INSTANCE;
    }

    /**
     * Handles the Result of a background session check. On success it applies the returned policy
     * and, when the user id differs from the cached account, swaps in that account's history. On
     * failure it maps the error to a blocked state or clears local data for terminal auth codes.
     * In both cases it then re-arms one delayed follow-up on the main handler.
     */
    private Object onSessionChecked(Object arg) {
        MainActivity activity = this.activity;
        // The in-flight flag is cleared before any other work, so it is already false when the
        // follow-up check is scheduled at the end.
        activity.sessionCheckInFlight = false;
        ArrayList<ChatConversation> history = activity.historyList;
        // The Result value is either a Failure wrapper or, on success, a Pair of UserProfile and
        // CloudPolicy. The casts below depend on that shape.
        Object value = ((Result) arg).value;
        if (!(value instanceof Failure)) {
            Pair<?, ?> pair = (Pair<?, ?>) value;
            UserProfile profile = (UserProfile) pair.getFirst();
            // The server policy passes through enforceMinimumVersion first, so the adjusted
            // policy, not the raw one, decides between unblocking and applyBlockedState.
            CloudPolicy policy = ChatUtils.enforceMinimumVersion((CloudPolicy) pair.getSecond());
            // Only a policy that is allowed and needs no update unblocks the app: the stored
            // blocking policy is dropped and any open blocking dialog is dismissed. Every other
            // combination goes to applyBlockedState, and history is then left as it is.
            if (!policy.updateRequired && policy.allowed) {
                activity.blockingPolicy = null;
                Dialog dialog = activity.blockingDialog;
                if (dialog != null) {
                    dialog.dismiss();
                }
                activity.blockingDialog = null;
                // History is reloaded only when the profile's user id differs from the cached
                // accountId. The same user keeps the current history list, conversation id and
                // open messages untouched.
                long previousAccount = activity.accountId;
                long userId = profile.userId;
                if (previousAccount != userId) {
                    activity.accountId = userId;
                    // Clearing the list and filling it again keeps the same list object, so
                    // anything else holding historyList sees the new account's entries. The
                    // current conversation id is reset to an empty string and the open messages
                    // are cleared, so nothing from the previous account stays on screen.
                    history.clear();
                    CollectionsKt.addAll(history, activity.historyStore.loadHistory(profile.userId));
                    activity.currentConversationId = "";
                    activity.chatMessages.clear();
                }
                // loadCatalog(false) runs on every successful check whose policy is allowed, not
                // only when the account changes.
                activity.loadCatalog(false);
            } else {
                activity.applyBlockedState(policy);
            }
        }
        // On success error is null and this whole block is skipped; it only acts on a Failure.
        Throwable error = value instanceof Failure ? ((Failure) value).exception : null;
        if (error != null) {
            // A policy violation takes precedence. Only errors that do not map to a policy are
            // then checked as AuthApiException codes.
            CloudPolicy blocked = ChatUtils.toPolicyViolation(error);
            if (blocked != null) {
                activity.applyBlockedState(blocked);
            } else if (error instanceof AuthApiException) {
                // These codes mean the session cannot be recovered
                Set<String> terminalCodes = SetsKt.setOf("session_replaced", "session_revoked", "refresh_expired",
                        "token_invalid", "account_blocked");
                AuthApiException authError = (AuthApiException) error;
                // Only these five codes clear local data. An AuthApiException with any other code,
                // and any other exception type, changes nothing here.
                if (terminalCodes.contains(authError.code)) {
                    // Local history is wiped first, then the account state is refreshed, and
                    // finally the exception's own message is shown in a dialog.
                    activity.historyStore.clear();
                    activity.updateAccountState();
                    activity.showMessageDialog(authError.message);
                }
            }
        }
        Handler handler = activity.mainHandler;
        Object token = MainActivity.MAIN_HANDLER_TOKEN;
        // Callbacks previously posted with this token are dropped before a new one may be posted.
        // Without this, repeated checks would stack several delayed runs.
        handler.removeCallbacksAndMessages(token);
        // The next run, MainActivityRunnable with code 6, is posted for 300000 ms from now, which
        // is five minutes. It is posted only when the activity is resumed and policyPassed is set;
        // otherwise no follow-up stays queued under this token.
        if (activity.resumed && activity.policyPassed) {
            handler.postAtTime(new MainActivityRunnable(activity, 6), token, SystemClock.uptimeMillis() + 300000L);
        }
        return Unit.INSTANCE;
    }

    /**
     * Fills the first-run consent screen. It adds an explanatory card, an agreement checkbox, two
     * document buttons (NavigationAction 12 and 13), an accept button and a decline button
     * (NavigationAction 14).
     */
    private Object buildConsent(Object arg) {
        LinearLayout layout = (LinearLayout) arg;
        MainActivity activity = this.activity;
        activity.addHeading(layout, "\u8155\u4e0a\u661f\u8bed", "AI Station \u00b7 \u8155\u4e0a\u5bf9\u8bdd");
        layout.addView(activity.createHeaderRow("\u2726", "\u9996\u6b21\u4f7f\u7528",
                "\u8bf7\u5148\u9605\u8bfb\u7528\u6237\u534f\u8bae\u4e0e\u9690\u79c1\u653f\u7b56\u3002\u540c\u610f\u540e\u4ec5\u4f7f\u7528\u7f51\u7edc\u5b8c\u6210\u8d26\u53f7\u3001\u6a21\u578b\u3001\u6d41\u5f0f\u5bf9\u8bdd\u548c\u79ef\u5206\u670d\u52a1\uff1b\u4ee4\u724c\u4e0e\u5386\u53f2\u5728\u672c\u673a\u52a0\u5bc6\u4fdd\u5b58\uff0c\u65e0\u5371\u9669\u6743\u9650\u3002",
                MainActivity.COLOR_ACCENT_BLUE, MainActivity.COLOR_BG_NAVY), activity.bottomGapParams(10));
        // The box starts unchecked on every build, so a rebuilt screen forgets any earlier tick.
        CheckBox agreeBox = new CheckBox(activity);
        agreeBox.setChecked(false);
        agreeBox.setText("\u6211\u5df2\u5206\u522b\u9605\u8bfb\u5e76\u540c\u610f\u300a\u7528\u6237\u534f\u8bae\u300b\u548c\u300a\u9690\u79c1\u653f\u7b56\u300b");
        agreeBox.setTextSize(12.5F);
        agreeBox.setTextColor(MainActivity.COLOR_TEXT_PRIMARY);
        agreeBox.setButtonTintList(ColorStateList.valueOf(MainActivity.COLOR_ACCENT_GREEN));
        agreeBox.setPadding(activity.dp(10), activity.dp(8), activity.dp(10), activity.dp(8));
        agreeBox.setBackground(activity.roundedBackground(MainActivity.COLOR_SURFACE_DARK, 20.0F));
        layout.addView(agreeBox, activity.bottomGapParams(8));
        LinearLayout documents = new LinearLayout(activity);
        documents.setOrientation(0);
        TextView termsButton = MainActivity.createPillButton(activity, "\u7528\u6237\u534f\u8bae", false,
                new NavigationAction(activity, 12), 14);
        ViewGroup.MarginLayoutParams termsParams = new LinearLayout.LayoutParams(0, activity.dp(44), 1.0F);
        termsParams.setMarginEnd(activity.dp(4));
        documents.addView(termsButton, termsParams);
        TextView privacyButton = MainActivity.createPillButton(activity, "\u9690\u79c1\u653f\u7b56", false,
                new NavigationAction(activity, 13), 14);
        ViewGroup.MarginLayoutParams privacyParams = new LinearLayout.LayoutParams(0, activity.dp(44), 1.0F);
        privacyParams.setMarginStart(activity.dp(4));
        documents.addView(privacyButton, privacyParams);
        layout.addView(documents, activity.bottomGapParams(7));
        // The accept button is highlighted. Its SwitchCallable is given the checkbox view itself
        // rather than its checked value at build time.
        layout.addView(MainActivity.createPillButton(activity, "\u540c\u610f\u5e76\u7ee7\u7eed", true,
                new SwitchCallable(agreeBox, activity), 12), activity.createRowParams(50, 7));
        layout.addView(MainActivity.createPillButton(activity, "\u4e0d\u540c\u610f\u5e76\u9000\u51fa", false,
                new NavigationAction(activity, 14), 6), activity.createRowParams(48, 5));
        return Unit.INSTANCE;
    }

    /**
     * Fills the tools hub with four rows dispatching NavigationAction codes 15 to 18. The first
     * row's title is the user's display name when logged in, and the model row shows the selected
     * model's name when one is found.
     */
    private Object buildTools(Object arg) {
        LinearLayout layout = (LinearLayout) arg;
        MainActivity activity = this.activity;
        AuthSession session;
        if (activity.sessionHolder != null) {
            session = activity.sessionHolder.store.loadSession();
        } else {
            session = null;
        }
        activity.addHeading(layout, "\u5de5\u5177", "\u6a21\u578b\u3001\u79ef\u5206\u4e0e\u5e94\u7528\u8bbe\u7f6e");
        String accountTitle = session == null ? "\u767b\u5f55 / \u6ce8\u518c" : session.user.displayName;
        String accountSubtitle = session == null ? "\u8fde\u63a5 NOVA \u7edf\u4e00\u8d26\u53f7"
                : "\u8d26\u53f7\u4e0e\u767b\u5f55\u5b89\u5168";
        int blue = MainActivity.COLOR_ACCENT_BLUE;
        layout.addView(activity.createIconRow(R.drawable.ic_tool_account, accountTitle, accountSubtitle, blue,
                new NavigationAction(activity, 15)), activity.bottomGapParams(7));
        AiChatModel selectedModel = activity.findSelectedModel();
        layout.addView(activity.createIconRow(R.drawable.ic_tool_model, "\u9009\u62e9\u6a21\u578b",
                selectedModel != null ? selectedModel.displayName : "AI Station \u53ef\u7528\u6a21\u578b",
                MainActivity.COLOR_ACCENT_GREEN, new NavigationAction(activity, 16)), activity.bottomGapParams(7));
        AiChatBootstrap catalog = activity.catalog;
        String pointsSubtitle;
        // Without a loaded catalog, a generic description is shown. Once the catalog exists, the
        // subtitle embeds the balance formatted by formatPoints.
        if (catalog == null) {
            pointsSubtitle = "\u4f59\u989d\u3001\u660e\u7ec6\u4e0e\u5145\u503c";
        } else {
            pointsSubtitle = "\u53ef\u7528 " + MainActivity.formatPoints(catalog.balancePoints) + " \u79ef\u5206";
        }
        layout.addView(activity.createIconRow(R.drawable.ic_tool_points, "AI \u79ef\u5206", pointsSubtitle,
                MainActivity.COLOR_ACCENT_ORANGE, new NavigationAction(activity, 17)), activity.bottomGapParams(7));
        layout.addView(activity.createBadgeRow("\u2699", "\u8bbe\u7f6e\u4e0e\u5173\u4e8e",
                "\u9690\u79c1\u3001\u6743\u9650\u3001\u5386\u53f2\u4e0e\u7248\u672c", blue,
                new NavigationAction(activity, 18)), activity.bottomGapParams(7));
        return Unit.INSTANCE;
    }

    /**
     * Renderer callback. It only delegates to restoreSelection and ignores actionId.
     */
    @Override
    public void report() {
        activity.restoreSelection();
    }

    @Override
    public Object invoke(Object arg) {
        MainActivity activity = this.activity;
        // Shared placeholder for a point value that is missing. Cases 1 and 3 replace it only with
        // a non-null formatted number; case 2 may assign the catalog's formatted value directly.
        String missing = "-";
        switch (actionId) {
            // Model picker with two levels. When no group label equals activity.pendingModel, it
            // lists vendor groups; when one matches, it lists that group's models as cards, some
            // selectable and some not.
            case 0: {
                LinearLayout layout = (LinearLayout) arg;
                int surfaceColor = MainActivity.COLOR_SURFACE_DARK;
                AiChatBootstrap catalog = activity.catalog;
                List<AiChatModel> models;
                if (catalog != null) {
                    models = catalog.models;
                } else {
                    models = null;
                }
                // A missing catalog or a null model list is treated as empty. The heading then
                // counts 0 items and the empty state is shown.
                if (models == null) {
                    models = CollectionsKt.emptyList();
                }
                activity.addHeading(layout, "\u9009\u62e9\u6a21\u578b",
                        "AI Station \u516c\u5f00\u6a21\u578b \u00b7 " + models.size() + " \u9879");
                // The empty state is added but the branch carries on, so the hint and the back
                // button still appear below it. When the error text is blank, a generic retry line
                // is used instead.
                if (models.isEmpty()) {
                    String loadError = activity.catalogError;
                    layout.addView(activity.createEmptyState("\u6682\u65e0\u53ef\u7528\u6a21\u578b",
                            StringsKt.isBlank(loadError) ? "\u8bf7\u7a0d\u540e\u91cd\u8bd5" : loadError, "\u5237\u65b0",
                            new MainActionTask(activity, 3)));
                }
                // Group the models by vendor, keeping the order in which vendors first appear
                LinkedHashMap<String, List<IndexedValue<AiChatModel>>> byVendor = new LinkedHashMap<>();
                // withIndex pairs each model with its position in the catalog. Because buckets are
                // filled in that order, models keep their catalog order inside each vendor bucket
                // before sorting.
                for (IndexedValue<AiChatModel> entry : CollectionsKt.toList(CollectionsKt.withIndex(models))) {
                    String vendor = ModelUtils.vendorOf(entry.getValue());
                    List<IndexedValue<AiChatModel>> bucket = byVendor.get(vendor);
                    if (bucket == null) {
                        bucket = new ArrayList<>();
                        byVendor.put(vendor, bucket);
                    }
                    bucket.add(entry);
                }
                // Every bucket is non-empty, because one is created only when a model is added to
                // it. That makes the first() calls below safe, and the group label taken from the
                // first sorted model is the bucket's own vendor key.
                ArrayList<ModelGroup> groups = new ArrayList<>(byVendor.size());
                for (List<IndexedValue<AiChatModel>> bucket : byVendor.values()) {
                    ArrayList<AiChatModel> bucketModels = new ArrayList<>(bucket.size());
                    for (IndexedValue<AiChatModel> entry : bucket) {
                        bucketModels.add(entry.getValue());
                    }
                    // Sorting re-indexes the bucket from 0 and orders it with the nested
                    // ChainedComparator. The models are then unwrapped into a plain list for the
                    // group.
                    List<IndexedValue<AiChatModel>> sorted = (List<IndexedValue<AiChatModel>>) CollectionsKt.sortedWith(
                            CollectionsKt.withIndex(bucketModels),
                            new ChainedComparator(new ChainedComparator(new ChainedComparator(new DescendingComparator(1), 2), 4), 3));
                    ArrayList<AiChatModel> ordered = new ArrayList<>(sorted.size());
                    for (IndexedValue<AiChatModel> entry : sorted) {
                        ordered.add(entry.getValue());
                    }
                    groups.add(new ModelGroup(ModelUtils.vendorOf(CollectionsKt.first(ordered)), ordered));
                }
                // Groups are put in order with their own comparator chain. This happens before
                // both the pendingModel lookup and the rendering of the group list.
                List<ModelGroup> sortedGroups = (List<ModelGroup>) CollectionsKt.sortedWith(groups,
                        new ChainedComparator(new ChainedComparator(new DescendingComparator(0), 0), 1));
                ModelGroup openGroup = null;
                for (ModelGroup group : sortedGroups) {
                    // pendingModel is compared with group labels through Objects.equals, so a null
                    // or unmatched value simply shows the group list. The first matching group
                    // wins.
                    if (Objects.equals(group.label, activity.pendingModel)) {
                        openGroup = group;
                        break;
                    }
                }
                if (openGroup == null) {
                    TextView hint = MainActivity.createDefaultText(activity, "\u5148\u9009\u62e9\u5927\u6a21\u578b", 12.0F,
                            MainActivity.COLOR_TEXT_SECONDARY, 24);
                    hint.setPadding(activity.dp(4), activity.dp(2), activity.dp(4), activity.dp(8));
                    layout.addView(hint, activity.bottomGapParams(1));
                    for (ModelGroup group : sortedGroups) {
                        LinearLayout row = new LinearLayout(activity);
                        row.setOrientation(0);
                        row.setGravity(Gravity.CENTER_VERTICAL);
                        row.setPadding(activity.dp(14), activity.dp(12), activity.dp(12), activity.dp(12));
                        row.setBackground(activity.roundedBackground(surfaceColor, 20.0F));
                        LinearLayout texts = new LinearLayout(activity);
                        texts.setOrientation(1);
                        String label = group.label;
                        ArrayList<AiChatModel> groupModels = group.models;
                        texts.addView(MainActivity.createDefaultText(activity, label, 15.0F,
                                MainActivity.COLOR_TEXT_PRIMARY, 16), activity.bottomGapParams(4));
                        // The second line shows the group's model count and the name of its first
                        // model, which reflects the sorted order.
                        texts.addView(MainActivity.createDefaultText(activity,
                                groupModels.size() + " \u4e2a\u6a21\u578b \u00b7 \u6700\u65b0 "
                                        + CollectionsKt.first(groupModels).displayName,
                                11.5F, MainActivity.COLOR_ACCENT_BLUE, 24));
                        row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F));
                        row.addView(activity.createText("\u203a", 24.0F, MainActivity.COLOR_TEXT_MUTED, true, Gravity.CENTER),
                                new LinearLayout.LayoutParams(activity.dp(28), activity.dp(44)));
                        row.setClickable(true);
                        row.setFocusable(true);
                        row.setContentDescription("\u6253\u5f00 " + group.label + " \u6a21\u578b\u7ec4");
                        // Tapping a group row goes to MainClickListener in mode 1 with the
                        // ModelGroup.
                        row.setOnClickListener(new MainClickListener(activity, group, 1));
                        layout.addView(row, activity.bottomGapParams(6));
                    }
                } else {
                    TextView groupTitle = MainActivity.createDefaultText(activity,
                            openGroup.label + " \u00b7 \u9009\u62e9\u5177\u4f53\u6a21\u578b", 13.0F,
                            MainActivity.COLOR_ACCENT_BLUE, 16);
                    groupTitle.setPadding(activity.dp(4), activity.dp(6), activity.dp(4), activity.dp(3));
                    layout.addView(groupTitle, activity.bottomGapParams(2));
                    ArrayList<AiChatModel> groupModels = openGroup.models;
                    int size = groupModels.size();
                    // The same three-part test appears three times below: model selectable and its
                    // id equal to activity.selectedModel. It decides the green background, the
                    // check mark and the green feature line. A non-selectable model whose id
                    // matches still shows as unselected.
                    for (int index = 0; index < size; index++) {
                        AiChatModel model = groupModels.get(index);
                        LinearLayout card = new LinearLayout(activity);
                        card.setOrientation(1);
                        card.setPadding(activity.dp(14), activity.dp(12), activity.dp(14), activity.dp(12));
                        boolean selectable = model.selectable;
                        String description = model.description;
                        String name = model.displayName;
                        String id = model.id;
                        card.setBackground(activity.roundedBackground(
                                selectable && id.equals(activity.selectedModel) ? MainActivity.COLOR_BG_GREEN_DARK
                                        : surfaceColor, 20.0F));
                        LinearLayout titleRow = new LinearLayout(activity);
                        titleRow.setOrientation(0);
                        titleRow.setGravity(Gravity.CENTER_VERTICAL);
                        titleRow.addView(MainActivity.createDefaultText(activity, name, 14.5F,
                                MainActivity.COLOR_TEXT_PRIMARY, 16), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F));
                        if (selectable && id.equals(activity.selectedModel)) {
                            titleRow.addView(activity.createText("\u2713", 18.0F, MainActivity.COLOR_ACCENT_GREEN, true,
                                    Gravity.END));
                        }
                        card.addView(titleRow);
                        String vendor = model.vendor;
                        // Each flag appends its own segment starting with a separator, and the
                        // segments follow the vendor text. A selectable model with no flags set
                        // shows the vendor alone.
                        StringBuilder features = new StringBuilder();
                        if (model.chat) {
                            features.append(" \u00b7 \u5bf9\u8bdd");
                        }
                        if (model.imageOutput) {
                            features.append(" \u00b7 \u56fe\u7247\u8f93\u51fa");
                        }
                        if (model.imageGeneration) {
                            features.append(" \u00b7 \u56fe\u7247\u751f\u6210");
                        }
                        if (model.videoGeneration) {
                            features.append(" \u00b7 \u89c6\u9891\u751f\u6210");
                        }
                        if (model.markdown) {
                            features.append(" \u00b7 Markdown");
                        }
                        // A non-selectable model gets an extra segment, is drawn at 0.72 alpha,
                        // and is neither clickable nor focusable. It gets no click listener, so
                        // only selectable cards reach MainClickListener mode 2.
                        if (!selectable) {
                            features.append(" \u00b7 \u4ec5\u5c55\u793a");
                        }
                        String featureText = features.toString();
                        card.addView(MainActivity.createDefaultText(activity, vendor.concat(featureText), 11.0F,
                                selectable && id.equals(activity.selectedModel) ? MainActivity.COLOR_ACCENT_GREEN
                                        : MainActivity.COLOR_ACCENT_BLUE, 24), activity.bottomGapParams(5));
                        // Blank descriptions are skipped entirely, so such cards end after the
                        // feature line.
                        if (!StringsKt.isBlank(description)) {
                            card.addView(MainActivity.createDefaultText(activity, description, 11.5F,
                                    MainActivity.COLOR_TEXT_SECONDARY, 24), activity.bottomGapParams(5));
                        }
                        card.setClickable(selectable);
                        card.setFocusable(selectable);
                        card.setAlpha(selectable ? 1.0F : 0.72F);
                        card.setContentDescription(selectable ? "\u9009\u62e9 ".concat(name)
                                : name.concat(" \u4e0d\u652f\u6301\u5bf9\u8bdd"));
                        if (selectable) {
                            card.setOnClickListener(new MainClickListener(activity, model, 2));
                        }
                        layout.addView(card, activity.bottomGapParams(5));
                    }
                    // The button back to the group list, MainActionTask 4, exists only while a
                    // group is open. The general back button, code 5, is always added.
                    layout.addView(MainActivity.createPillButton(activity, "\u2039 \u8fd4\u56de\u5927\u6a21\u578b", false,
                            new MainActionTask(activity, 4), 14), activity.createRowParams(44, 6));
                }
                layout.addView(MainActivity.createPillButton(activity, "\u8fd4\u56de", false,
                        new MainActionTask(activity, 5), 14), activity.createRowParams(44, 16));
                break;
            }
            // Points summary. It adds balance and reserved stat cards from the catalog, a billing
            // explanation row, and four buttons with NavigationAction codes 8 to 11; only the
            // details button is highlighted.
            case 1: {
                LinearLayout layout = (LinearLayout) arg;
                AiChatBootstrap catalog = activity.catalog;
                activity.addHeading(layout, "AI \u79ef\u5206",
                        "\u8d26\u53f7\u72ec\u7acb\u94b1\u5305 \u00b7 \u5b9e\u65f6\u7ed3\u7b97");
                LinearLayout stats = new LinearLayout(activity);
                stats.setOrientation(0);
                String balanceText;
                // A missing catalog, or a formatPoints result of null, shows a dash. The reserved
                // card below uses the shared placeholder the same way.
                if (catalog == null || (balanceText = MainActivity.formatPoints(catalog.balancePoints)) == null) {
                    balanceText = "-";
                }
                LinearLayout balanceCard = activity.createStatCard("\u53ef\u7528\u79ef\u5206", balanceText,
                        MainActivity.COLOR_ACCENT_GREEN);
                ViewGroup.MarginLayoutParams balanceParams = new LinearLayout.LayoutParams(0, activity.dp(92), 1.0F);
                balanceParams.setMarginEnd(activity.dp(4));
                stats.addView(balanceCard, balanceParams);
                if (catalog != null) {
                    String heldText = MainActivity.formatPoints(catalog.reservedPoints);
                    if (heldText != null) {
                        missing = heldText;
                    }
                }
                LinearLayout heldCard = activity.createStatCard("\u9884\u6388\u6743\u4e2d", missing,
                        MainActivity.COLOR_ACCENT_BLUE);
                ViewGroup.MarginLayoutParams heldParams = new LinearLayout.LayoutParams(0, activity.dp(92), 1.0F);
                heldParams.setMarginStart(activity.dp(4));
                stats.addView(heldCard, heldParams);
                layout.addView(stats, activity.bottomGapParams(8));
                layout.addView(activity.createListRow(R.drawable.ic_tool_points, "\u900f\u660e\u8ba1\u8d39",
                        "\u6263\u8d39\u7531\u670d\u52a1\u5668\u6309 AI Station \u5b9e\u9645 Token \u7528\u91cf\u7ed3\u7b97\u3002\n\u624b\u8868\u53ea\u5b9e\u65f6\u52a0\u8f7d\u670d\u52a1\u5668\u8fd4\u56de\u7684\u4f59\u989d\u548c\u9884\u6388\u6743\u72b6\u6001\uff1b\u5931\u8d25\u3001\u8d85\u65f6\u6216\u65ad\u6d41\u4f1a\u91ca\u653e\u9884\u6388\u6743\u3002",
                        MainActivity.COLOR_ACCENT_ORANGE, MainActivity.COLOR_BG_AMBER_DARK), activity.bottomGapParams(10));
                layout.addView(MainActivity.createPillButton(activity, "\u5237\u65b0\u79ef\u5206", false,
                        new NavigationAction(activity, 8), 14), activity.createRowParams(44, 5));
                layout.addView(MainActivity.createPillButton(activity, "\u79ef\u5206\u660e\u7ec6", true,
                        new NavigationAction(activity, 9), 12), activity.createRowParams(48, 5));
                layout.addView(MainActivity.createPillButton(activity, "\u5145\u503c\u79ef\u5206", false,
                        new NavigationAction(activity, 10), 14), activity.createRowParams(44, 5));
                layout.addView(MainActivity.createPillButton(activity, "\u8fd4\u56de", false,
                        new NavigationAction(activity, 11), 14), activity.createRowParams(44, 13));
                break;
            }
            // Points history. It shows the balance and reserved cards, then exactly one of:
            // loading, error, item list or empty. Refresh (code 9) and back (code 10) buttons
            // always come last.
            case 2: {
                LinearLayout layout = (LinearLayout) arg;
                int green = MainActivity.COLOR_ACCENT_GREEN;
                AiPointsDetails details = activity.pointDetails;
                activity.addHeading(layout, "\u79ef\u5206\u660e\u7ec6", "\u62b5\u6263\u79ef\u5206\u4e0e Token \u7528\u91cf");
                LinearLayout stats = new LinearLayout(activity);
                stats.setOrientation(0);
                String balanceText;
                // The balance prefers the fetched details when they format to non-null. Otherwise
                // it uses the catalog's figure, or a dash when there is no catalog.
                if (details == null || (balanceText = MainActivity.formatPoints(details.balancePoints)) == null) {
                    AiChatBootstrap catalog = activity.catalog;
                    if (catalog != null) {
                        balanceText = MainActivity.formatPoints(catalog.balancePoints);
                    } else {
                        balanceText = "-";
                    }
                }
                LinearLayout balanceCard = activity.createStatCard("\u5f53\u524d\u79ef\u5206", balanceText, green);
                ViewGroup.MarginLayoutParams balanceParams = new LinearLayout.LayoutParams(0, activity.dp(82), 1.0F);
                balanceParams.setMarginEnd(activity.dp(4));
                stats.addView(balanceCard, balanceParams);
                String heldText;
                // Reserved points follow the same order: details first, then the catalog. The
                // placeholder stays a dash only when neither source is available.
                if (details != null && (heldText = MainActivity.formatPoints(details.reservedPoints)) != null) {
                    missing = heldText;
                } else {
                    AiChatBootstrap catalog = activity.catalog;
                    if (catalog != null) {
                        missing = MainActivity.formatPoints(catalog.reservedPoints);
                    }
                }
                LinearLayout heldCard = activity.createStatCard("\u9884\u6388\u6743\u4e2d", missing,
                        MainActivity.COLOR_ACCENT_BLUE);
                ViewGroup.MarginLayoutParams heldParams = new LinearLayout.LayoutParams(0, activity.dp(82), 1.0F);
                heldParams.setMarginStart(activity.dp(4));
                stats.addView(heldCard, heldParams);
                layout.addView(stats, activity.bottomGapParams(8));
                // The loading card appears only while no details are held. Once details exist, a
                // refresh in progress still shows the earlier list.
                if (activity.pointsFetching && details == null) {
                    layout.addView(MainActivity.createInfoCard(activity, "\u6b63\u5728\u52a0\u8f7d\u660e\u7ec6",
                            "\u8bf7\u7a0d\u5019", 12));
                } else if (!StringsKt.isBlank(activity.pointDetailsMessage) && details == null) {
                    layout.addView(activity.createEmptyState("\u660e\u7ec6\u52a0\u8f7d\u5931\u8d25", activity.pointDetailsMessage,
                            "\u91cd\u8bd5", new MainActionTask(activity, 8)));
                } else {
                    // Null details, a null item list or an empty one all fall through to the
                    // empty-records card.
                    List<AiPointsDetailItem> items = details != null ? details.items : null;
                    if (items != null && !items.isEmpty()) {
                        for (AiPointsDetailItem item : items) {
                            LinearLayout card = new LinearLayout(activity);
                            card.setOrientation(1);
                            card.setPadding(activity.dp(14), activity.dp(11), activity.dp(14), activity.dp(11));
                            card.setBackground(activity.roundedBackground(MainActivity.COLOR_SURFACE_DARK, 20.0F));
                            LinearLayout titleRow = new LinearLayout(activity);
                            titleRow.setOrientation(0);
                            titleRow.setGravity(Gravity.CENTER_VERTICAL);
                            String type = item.type;
                            String note = item.model;
                            double amount = item.deltaPoints;
                            String typeLabel;
                            // Six known type codes map to fixed labels. Any other code uses the
                            // item's own description, or a generic label when that is blank.
                            switch (type) {
                                case "recharge":
                                    typeLabel = "\u79ef\u5206\u5145\u503c";
                                    break;
                                case "admin_debit":
                                    typeLabel = "\u79ef\u5206\u8c03\u6574";
                                    break;
                                case "daily_grant":
                                    typeLabel = "\u6d3b\u52a8\u8d60\u9001";
                                    break;
                                case "usage":
                                    typeLabel = "AI \u5bf9\u8bdd\u62b5\u6263";
                                    break;
                                case "initial_grant":
                                    typeLabel = "\u9996\u6b21\u767b\u5f55\u8d60\u9001";
                                    break;
                                case "policy_adjustment":
                                    typeLabel = "\u79ef\u5206\u89c4\u5219\u8c03\u6574";
                                    break;
                                default:
                                    typeLabel = item.description;
                                    if (StringsKt.isBlank(typeLabel)) {
                                        typeLabel = "\u79ef\u5206\u53d8\u52a8";
                                    }
                                    break;
                            }
                            titleRow.addView(MainActivity.createDefaultText(activity, typeLabel, 13.0F,
                                    MainActivity.COLOR_TEXT_PRIMARY, 16), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F));
                            // Positive amounts get an explicit plus sign, negatives keep whatever
                            // sign formatPoints gives them, and only negatives turn orange. For
                            // example, 12.5 shows as "+" and the formatted 12.5 in green, -3 as
                            // the formatted -3 in orange, and 0 unsigned in green.
                            titleRow.addView(activity.createText((amount > 0.0 ? "+" + MainActivity.formatPoints(amount)
                                    : MainActivity.formatPoints(amount)) + " \u79ef\u5206", 12.0F,
                                    amount < 0.0 ? MainActivity.COLOR_ACCENT_ORANGE : green, true, Gravity.END));
                            card.addView(titleRow);
                            if (!StringsKt.isBlank(note)) {
                                card.addView(MainActivity.createDefaultText(activity, note, 10.5F,
                                        MainActivity.COLOR_ACCENT_BLUE, 24), activity.bottomGapParams(4));
                            }
                            // Token counts and the cost line are added only for entries whose type
                            // is exactly "usage".
                            if (type.equals("usage")) {
                                TextView tokens = MainActivity.createDefaultText(activity,
                                        "\u8f93\u5165 " + item.inputTokens + " \u00b7 \u7f13\u5b58\u547d\u4e2d "
                                                + item.cachedInputTokens + " \u00b7 \u7f13\u5b58\u5199\u5165 "
                                                + item.cacheWriteTokens + " \u00b7 \u8f93\u51fa " + item.outputTokens
                                                + " Token", 10.5F, MainActivity.COLOR_TEXT_SECONDARY, 24);
                                tokens.setLineSpacing(activity.dp(2), 1.0F);
                                card.addView(tokens, activity.bottomGapParams(4));
                            }
                            if (type.equals("usage")) {
                                card.addView(MainActivity.createDefaultText(activity,
                                        "AI Station \u5b9e\u9645\u8d39\u7528 \uffe5"
                                                + String.format(Locale.US, "%.8f", item.aistationCost)
                                                + " \u00b7 \u6700\u7ec8\u6263\u9664 "
                                                + MainActivity.formatPoints(item.chargedPoints) + " \u79ef\u5206",
                                        10.5F, MainActivity.COLOR_ACCENT_BLUE, 24), activity.bottomGapParams(4));
                            }
                            // Every entry ends with the balance after the change and the createdAt
                            // value as given, in muted small text.
                            card.addView(MainActivity.createDefaultText(activity,
                                    "\u4f59\u989d " + MainActivity.formatPoints(item.balanceAfter) + " \u00b7 "
                                            + item.createdAt, 10.0F, MainActivity.COLOR_TEXT_MUTED, 24));
                            layout.addView(card, activity.bottomGapParams(6));
                        }
                    } else {
                        layout.addView(MainActivity.createInfoCard(activity, "\u6682\u65e0\u79ef\u5206\u8bb0\u5f55",
                                "\u5b8c\u6210\u5bf9\u8bdd\u6216\u5145\u503c\u540e\u5c06\u5728\u8fd9\u91cc\u5c55\u793a", 12));
                    }
                }
                layout.addView(MainActivity.createPillButton(activity, "\u5237\u65b0\u660e\u7ec6", false,
                        new MainActionTask(activity, 9), 14), activity.createRowParams(44, 6));
                layout.addView(MainActivity.createPillButton(activity, "\u8fd4\u56de", false,
                        new MainActionTask(activity, 10), 14), activity.createRowParams(44, 13));
                break;
            }
            // Recharge screen with three states in this order of precedence: a request in flight,
            // an existing order (QR code or completion), or package selection. The heading follows
            // the order state independently of the in-flight flag.
            case 3: {
                LinearLayout layout = (LinearLayout) arg;
                AiChatBootstrap catalog = activity.catalog;
                AiRechargeCatalog rechargeCatalog;
                if (catalog != null) {
                    rechargeCatalog = catalog.recharge;
                } else {
                    rechargeCatalog = null;
                }
                AiRechargeOrder order = activity.pendingOrder;
                activity.addHeading(layout,
                        order == null ? "\u5145\u503c\u79ef\u5206"
                                : activity.rechargeCompleted ? "\u5145\u503c\u5b8c\u6210" : "\u652f\u4ed8\u4e8c\u7ef4\u7801",
                        "\u4f59\u989d\u7531\u670d\u52a1\u5668\u786e\u8ba4");
                if (catalog != null) {
                    String balanceText = MainActivity.formatPoints(catalog.balancePoints);
                    if (balanceText != null) {
                        missing = balanceText;
                    }
                }
                TextView balanceView = activity.createText("\u670d\u52a1\u5668\u4f59\u989d " + missing + " \u79ef\u5206",
                        14.0F, MainActivity.COLOR_ACCENT_GREEN, true, Gravity.CENTER);
                balanceView.setPadding(activity.dp(12), 0, activity.dp(12), 0);
                balanceView.setBackground(activity.roundedBackground(MainActivity.COLOR_BG_GREEN_DARK, 22.0F));
                // The balance view is stored on the activity, replacing any view kept from an
                // earlier build. The status view further down is stored the same way.
                activity.rechargeBalanceView = balanceView;
                layout.addView(balanceView, activity.createRowParams(46, 9));
                // An in-flight request takes precedence over any stored order. Only a back button
                // (code 25) is offered meanwhile.
                if (activity.rechargeInFlight) {
                    layout.addView(MainActivity.createInfoCard(activity, "\u6b63\u5728\u83b7\u53d6\u652f\u4ed8\u7801",
                            "\u8bf7\u7a0d\u5019", 12), activity.bottomGapParams(10));
                    layout.addView(MainActivity.createPillButton(activity, "\u8fd4\u56de\u79ef\u5206", false,
                            new MainActionTask(activity, 25), 14), activity.createRowParams(44, 12));
                } else if (order != null) {
                    String payMethod;
                    // Only the exact code "wxpay" selects the first label. Every other payment
                    // method value gets the second.
                    if (order.paymentMethod.equals("wxpay")) {
                        payMethod = "\u5fae\u4fe1\u652f\u4ed8";
                    } else {
                        payMethod = "\u652f\u4ed8\u5b9d";
                    }
                    layout.addView(activity.createHeaderRow("\u00a5",
                            order.points + " \u79ef\u5206 \u00b7 \u00a5" + order.amountRmb, payMethod,
                            MainActivity.COLOR_ACCENT_BLUE, MainActivity.COLOR_BG_NAVY), activity.bottomGapParams(8));
                    // The QR code is drawn only while the payment is still pending; a completed
                    // order shows just the summary and status.
                    if (!activity.rechargeCompleted) {
                        Bitmap qrBitmap;
                        try {
                            String content = order.qrPayload;
                            // The side is 172dp converted to pixels. If dp(172) returned 344, the
                            // pixel array would hold 344 × 344 = 118336 ints, one per module
                            // sample.
                            int size = activity.dp(172);
                            BitMatrix matrix = ChatUtils.encodeQrCode(content, size, size, null);
                            int[] pixels = new int[size * size];
                            for (int y = 0; y < size; y++) {
                                for (int x = 0; x < size; x++) {
                                    // matrix.get takes the column and then the row, while the
                                    // pixel array is row-major. So cell (x, y) lands at index y *
                                    // size + x, black when set and white otherwise.
                                    pixels[y * size + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                                }
                            }
                            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                            bitmap.setPixels(pixels, 0, size, 0, 0, size, size);
                            qrBitmap = bitmap;
                        } catch (Throwable e) {
                            qrBitmap = null;
                        }
                        if (qrBitmap == null) {
                            layout.addView(MainActivity.createInfoCard(activity,
                                    "\u652f\u4ed8\u7801\u751f\u6210\u5931\u8d25",
                                    "\u8bf7\u91cd\u65b0\u9009\u62e9\u79ef\u5206\u89c4\u683c", 12), activity.bottomGapParams(8));
                        } else {
                            ImageView qrView = new ImageView(activity);
                            qrView.setImageBitmap(qrBitmap);
                            qrView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            qrView.setPadding(activity.dp(6), activity.dp(6), activity.dp(6), activity.dp(6));
                            qrView.setBackgroundColor(Color.WHITE);
                            qrView.setContentDescription(payMethod.concat(" \u4e8c\u7ef4\u7801"));
                            // The view is 184dp, 12dp larger than the 172dp bitmap, which leaves
                            // room for the 6dp white padding on each side. FIT_CENTER keeps the
                            // code square.
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(activity.dp(184),
                                    activity.dp(184));
                            params.gravity = Gravity.CENTER_HORIZONTAL;
                            params.bottomMargin = activity.dp(8);
                            layout.addView(qrView, params);
                        }
                    }
                    boolean completed = activity.rechargeCompleted;
                    TextView statusView = activity.createText(completed
                                    ? "\u4f59\u989d\u5df2\u66f4\u65b0\uff0c\u79ef\u5206\u5230\u8d26"
                                    : "\u7b49\u5f85\u626b\u7801\u652f\u4ed8\uff0c\u6b63\u5728\u5237\u65b0\u4f59\u989d",
                            12.0F, completed ? MainActivity.COLOR_ACCENT_GREEN : MainActivity.COLOR_ACCENT_BLUE, true, Gravity.CENTER);
                    statusView.setPadding(activity.dp(8), activity.dp(5), activity.dp(8), activity.dp(8));
                    activity.rechargeHintView = statusView;
                    layout.addView(statusView, activity.bottomGapParams(5));
                    // The manual refresh button (MainActionTask 28) appears only while payment is
                    // pending. The re-choose button (29) and the back button always follow.
                    if (!activity.rechargeCompleted) {
                        layout.addView(MainActivity.createPillButton(activity,
                                "\u5237\u65b0\u670d\u52a1\u5668\u4f59\u989d", true, new MainActionTask(activity, 28), 12),
                                activity.createRowParams(46, 5));
                    }
                    layout.addView(MainActivity.createPillButton(activity, "\u91cd\u65b0\u9009\u62e9\u89c4\u683c", false,
                            new MainActionTask(activity, 29), 14), activity.createRowParams(44, 5));
                    layout.addView(MainActivity.createPillButton(activity, "\u8fd4\u56de\u79ef\u5206", false,
                            new NavigationAction(activity, 0), 14), activity.createRowParams(44, 13));
                } else {
                    List<AiRechargePackage> packages;
                    // Three outcomes: packages exist and payment is ready, giving selection;
                    // packages exist but payment is not ready, giving an unavailable state; or
                    // there is no catalog or no packages, giving the empty state at the end.
                    if (rechargeCatalog != null && !(packages = rechargeCatalog.packages).isEmpty()) {
                        if (!rechargeCatalog.paymentReady) {
                            layout.addView(activity.createEmptyState("\u5145\u503c\u670d\u52a1\u6682\u4e0d\u53ef\u7528",
                                    "\u8bf7\u7a0d\u540e\u91cd\u8bd5", "\u5237\u65b0", new NavigationAction(activity, 3)),
                                    activity.bottomGapParams(10));
                            layout.addView(MainActivity.createPillButton(activity, "\u8fd4\u56de\u79ef\u5206", false,
                                    new NavigationAction(activity, 4), 14), activity.createRowParams(44, 13));
                        } else {
                            // Fall back to the first package when the remembered choice is no longer offered
                            boolean offered = false;
                            for (AiRechargePackage option : packages) {
                                if (option.points == activity.rechargeAmount) {
                                    offered = true;
                                    break;
                                }
                            }
                            // For example, a remembered 500 with packages of 100 and 300 resets
                            // rechargeAmount to 100. The reset is written to the activity, so it
                            // persists after this build.
                            if (!offered) {
                                activity.rechargeAmount = CollectionsKt.first(packages).points;
                            }
                            layout.addView(MainActivity.createDefaultText(activity, "\u9009\u62e9\u79ef\u5206\u89c4\u683c",
                                    13.0F, MainActivity.COLOR_TEXT_PRIMARY, 16), activity.bottomGapParams(7));
                            // chunked(2) lays packages out two per row. An odd count leaves a last
                            // row whose single button fills the width; five packages give rows of
                            // 2, 2 and 1.
                            List<List<AiRechargePackage>> rows = CollectionsKt.chunked(packages, 2);
                            for (List<AiRechargePackage> rowPackages : rows) {
                                LinearLayout row = new LinearLayout(activity);
                                row.setOrientation(0);
                                for (int index = 0; index < rowPackages.size(); index++) {
                                    AiRechargePackage option = rowPackages.get(index);
                                    int points = option.points;
                                    View optionButton = MainActivity.createPillButton(activity,
                                            points + "\u5206 \u00b7 \u00a5" + option.amountRmb,
                                            activity.rechargeAmount == points,
                                            new SwitchCallable(activity, option, 1), 8);
                                    optionButton.setContentDescription("\u9009\u62e9 " + points + " \u79ef\u5206");
                                    ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(0,
                                            activity.dp(44), 1.0F);
                                    // Only inner gaps are added: 4dp start on all but the first
                                    // button of a row, and 4dp end on all but the last. A
                                    // one-button row gets no margins.
                                    if (index > 0) {
                                        params.setMarginStart(activity.dp(4));
                                    }
                                    if (index < CollectionsKt.getLastIndex(rowPackages)) {
                                        params.setMarginEnd(activity.dp(4));
                                    }
                                    row.addView(optionButton, params);
                                }
                                layout.addView(row, activity.createRowParams(44, 5));
                            }
                            AiRechargePackage selected = null;
                            for (AiRechargePackage option : packages) {
                                if (option.points == activity.rechargeAmount) {
                                    selected = option;
                                    break;
                                }
                            }
                            // The fallback above guarantees that rechargeAmount matches one
                            // of the packages, so a match is expected here.
                            if (selected == null) {
                                throw new NoSuchElementException("Collection contains no element matching the predicate.");
                            }
                            layout.addView(activity.createListRow(R.drawable.ic_recharge_package, selected.label,
                                    "\u5b9e\u4ed8 \u00a5" + selected.amountRmb
                                            + (selected.discountRate.equals("0.9000") ? " \u00b7 \u4e5d\u6298" : ""),
                                    MainActivity.COLOR_ACCENT_ORANGE, MainActivity.COLOR_BG_AMBER_DARK),
                                    activity.bottomGapParams(8));
                            // Any non-blank recharge message is shown in orange above the payment
                            // buttons.
                            if (!StringsKt.isBlank(activity.rechargeMessage)) {
                                TextView messageView = MainActivity.createDefaultText(activity, activity.rechargeMessage,
                                        11.5F, MainActivity.COLOR_ACCENT_ORANGE, 8);
                                messageView.setPadding(activity.dp(10), activity.dp(7), activity.dp(10), activity.dp(7));
                                layout.addView(messageView, activity.bottomGapParams(6));
                            }
                            LinearLayout payRow = new LinearLayout(activity);
                            payRow.setOrientation(0);
                            // The two payment buttons use different handler types. The first,
                            // highlighted, uses NavigationAction 5; the second uses MainActionTask
                            // 26.
                            TextView alipayButton = MainActivity.createPillButton(activity, "\u652f\u4ed8\u5b9d", true,
                                    new NavigationAction(activity, 5), 8);
                            ViewGroup.MarginLayoutParams alipayParams = new LinearLayout.LayoutParams(0, activity.dp(46),
                                    1.0F);
                            alipayParams.setMarginEnd(activity.dp(4));
                            payRow.addView(alipayButton, alipayParams);
                            TextView wechatButton = MainActivity.createPillButton(activity, "\u5fae\u4fe1\u652f\u4ed8",
                                    false, new MainActionTask(activity, 26), 10);
                            ViewGroup.MarginLayoutParams wechatParams = new LinearLayout.LayoutParams(0, activity.dp(46),
                                    1.0F);
                            wechatParams.setMarginStart(activity.dp(4));
                            payRow.addView(wechatButton, wechatParams);
                            layout.addView(payRow, activity.createRowParams(46, 6));
                            layout.addView(MainActivity.createPillButton(activity, "\u8fd4\u56de\u79ef\u5206", false,
                                    new MainActionTask(activity, 27), 14), activity.createRowParams(44, 13));
                        }
                    } else {
                        // With no catalog or no packages, a refresh (NavigationAction 1) and a
                        // back button (NavigationAction 2) are offered.
                        layout.addView(activity.createEmptyState("\u6682\u65e0\u5145\u503c\u89c4\u683c",
                                "\u8bf7\u5237\u65b0\u79ef\u5206\u540e\u91cd\u8bd5", "\u5237\u65b0",
                                new NavigationAction(activity, 1)), activity.bottomGapParams(10));
                        layout.addView(MainActivity.createPillButton(activity, "\u8fd4\u56de\u79ef\u5206", false,
                                new NavigationAction(activity, 2), 14), activity.createRowParams(44, 13));
                    }
                }
                // Returns directly instead of breaking out, with the same Unit result as the other
                // cases.
                return Unit.INSTANCE;
            }
            case 4:
                return buildSettings(arg);
            // Permissions screen: one static text card and a back-to-settings button sending
            // MainActionTask 22.
            case 5: {
                LinearLayout layout = (LinearLayout) arg;
                activity.addHeading(layout, "\u6743\u9650\u4e0e\u6570\u636e", "\u6700\u5c0f\u5fc5\u8981\u539f\u5219");
                layout.addView(activity.createHeaderRow("\u2713", "\u6743\u9650\u6e05\u5355",
                        "\u666e\u901a\u6743\u9650\uff1aINTERNET\u3001REQUEST_INSTALL_PACKAGES\uff08\u987b\u7ecf\u7cfb\u7edf\u9010\u6b21\u786e\u8ba4\uff09\n\u7f51\u7edc\u76ee\u7684\uff1a\u8d26\u53f7\u767b\u5f55\u3001\u626b\u7801\u6388\u6743\u3001\u524d\u53f0\u4f1a\u8bdd\u5fc3\u8df3\u3001\u5b98\u7f51\u7248\u672c\u68c0\u67e5\u548c\u66f4\u65b0\u5305\u4e0b\u8f7d\u3001AI \u6a21\u578b\u4e0e\u6d41\u5f0f\u5bf9\u8bdd\u3001HTTPS \u56fe\u7247\u5c55\u793a\u3001\u79ef\u5206\u4f59\u989d\u3001\u5145\u503c\u8ba2\u5355\u4e0e\u7ed3\u7b97\n\u5371\u9669\u6743\u9650\uff1a\u65e0\n\u5b89\u88c5\uff1a\u4ec5\u53d1\u73b0\u65b0\u7248\u672c\u540e\u8bf7\u6c42\u7cfb\u7edf\u5b89\u88c5\u786e\u8ba4\uff1b\u5378\u8f7d\u3001\u540e\u53f0\u670d\u52a1\u3001\u81ea\u542f\u52a8\u4e0e\u4fdd\u6d3b\uff1a\u65e0\n\u5e7f\u544a\u3001\u7edf\u8ba1\u3001\u63a8\u9001\u3001\u652f\u4ed8 SDK\uff1a\u65e0\n\u7b2c\u4e09\u65b9\u7ec4\u4ef6\uff1aZXing Core\uff0c\u4ec5\u672c\u673a\u751f\u6210\u767b\u5f55\u6388\u6743\u4e8c\u7ef4\u7801\u548c\u652f\u4ed8\u4e8c\u7ef4\u7801\uff1bJLaTeXMath Android\uff0c\u4ec5\u672c\u673a\u6e32\u67d3\u6570\u5b66\u516c\u5f0f\u3002\u4e24\u8005\u5747\u4e0d\u8054\u7f51\u3001\u4e0d\u91c7\u96c6\u6570\u636e\n\n\u672c\u5730\u6570\u636e\uff1a\u534f\u8bae\u72b6\u6001\uff1bKeystore \u52a0\u5bc6\u7684\u8d26\u53f7\u4ee4\u724c\u548c\u5bf9\u8bdd\u5386\u53f2\uff1b\u968f\u673a\u5b89\u88c5\u6807\u8bc6\uff1b\u6240\u9009\u6a21\u578b\u4e0e\u66f4\u65b0\u63d0\u793a\u3002\u5e94\u7528\u8303\u56f4\u8bbe\u5907\u6821\u9a8c\u503c\u5728\u8bf7\u6c42\u65f6\u5373\u65f6\u5355\u5411\u54c8\u5e0c\uff0c\u4e0d\u5355\u72ec\u843d\u76d8\u3002\n\u670d\u52a1\u7aef\u6570\u636e\uff1a\u8d26\u53f7\u548c\u4f1a\u8bdd\u54c8\u5e0c\uff1b\u52a0\u5bc6\u6258\u7ba1 Key\uff1b\u5bf9\u8bdd\u8bf7\u6c42\u4e0e\u7528\u91cf\uff1b\u79ef\u5206\u4f59\u989d\u3001\u9884\u6388\u6743\u3001\u5145\u503c\u8ba2\u5355\u548c\u6d41\u6c34\uff1b\u767b\u5f55\u3001\u98ce\u9669\u4e0e\u7ba1\u7406\u5458\u5ba1\u8ba1\u3002\n\u5220\u9664\u65b9\u5f0f\uff1a\u9000\u51fa\u8d26\u53f7\u3001\u6e05\u7a7a\u5bf9\u8bdd\u3001\u64a4\u56de\u540c\u610f\u3001\u7cfb\u7edf\u6e05\u9664\u6570\u636e\u6216\u5378\u8f7d\uff1b\u670d\u52a1\u7aef\u6743\u5229\u8bf7\u6c42\u901a\u8fc7\u9690\u79c1\u653f\u7b56\u8054\u7cfb\u65b9\u5f0f\u63d0\u51fa\u3002",
                        MainActivity.COLOR_ACCENT_GREEN, MainActivity.COLOR_BG_GREEN_DARK), activity.bottomGapParams(10));
                layout.addView(MainActivity.createPillButton(activity, "\u8fd4\u56de\u8bbe\u7f6e", false,
                        new MainActionTask(activity, 22), 14), activity.createRowParams(44, 8));
                break;
            }
            // About screen: a static description card, a button with MainActionTask 6 and a
            // back-to-settings button with code 7.
            case 6: {
                LinearLayout layout = (LinearLayout) arg;
                activity.addHeading(layout, "\u8155\u4e0a\u661f\u8bed", "1.0.24 (25)");
                layout.addView(activity.createHeaderRow("\u2726", "AI Station \u9a71\u52a8",
                        "\u9762\u5411\u5706\u5f62\u624b\u8868\u7684 AI \u5bf9\u8bdd\u5e94\u7528\u3002\u6a21\u578b\u8f93\u51fa\u53ef\u80fd\u4e0d\u51c6\u786e\uff0c\u4e0d\u5e94\u66ff\u4ee3\u533b\u7597\u3001\u6cd5\u5f8b\u6216\u91d1\u878d\u4e13\u4e1a\u610f\u89c1\u3002",
                        MainActivity.COLOR_ACCENT_BLUE, MainActivity.COLOR_BG_NAVY), activity.bottomGapParams(15));
                layout.addView(MainActivity.createPillButton(activity, "\u68c0\u67e5\u66f4\u65b0", false,
                        new MainActionTask(activity, 6), 14), activity.createRowParams(44, 5));
                layout.addView(MainActivity.createPillButton(activity, "\u8fd4\u56de\u8bbe\u7f6e", false,
                        new MainActionTask(activity, 7), 14), activity.createRowParams(44, 5));
                break;
            }
            case 7:
                return buildHome(arg);
            case 8:
                return onSessionChecked(arg);
            case 9:
                return buildConsent(arg);
            case 11:
                return buildTools(arg);
            // Local logout. It clears stored history, sets lastAccountKey to the fixed marker
            // "__logged_out__", refreshes account state and shows the home screen. The argument is
            // ignored.
            case 12: {
                activity.historyStore.clear();
                activity.lastAccountKey = "__logged_out__";
                activity.updateAccountState();
                activity.showScreen(Screen.HOME);
                break;
            }
            // Any id without a case, including 10, treats arg as a Result. A failure goes to
            // handleApiError first, and a dialog with errorMessage appears only when that returns
            // false; a successful Result does nothing.
            default: {
                Object value = ((Result) arg).value;
                Throwable error = value instanceof Failure ? ((Failure) value).exception : null;
                if (error != null && !activity.handleApiError(error)) {
                    activity.showMessageDialog(MainActivity.errorMessage(error));
                }
                return Unit.INSTANCE;
            }
        }
        return Unit.INSTANCE;
    }
}
