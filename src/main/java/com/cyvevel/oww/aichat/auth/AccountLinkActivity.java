/*
 * Shows a confirm screen on which an allowed calling app asks to use this app's signed-in account.
 * onCreate first checks the caller against the allow-list and requires a ticket extra, then loads
 * the stored session. Only with all of these does it build a black column holding the request
 * text, the account name, a hidden status line, and approve and cancel buttons. Approval runs
 * ActionTask with the caller and ticket, while cancel and the back key both run
 * AccountLinkCancelAction.
 */
package com.cyvevel.oww.aichat.auth;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import aichat.ui.ActionTask;
import aichat.ui.ClickDispatcher;
import app.auth.AccountLinkCancelAction;
import app.auth.AuthSession;
import data.AuthRepository;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Lets a sibling app sign in with this app's session: the user approves the sibling's device
 * ticket. Results: RESULT_OK approved, RESULT_CANCELED cancelled, RESULT_CANCELED with
 * link_unavailable when this app holds no session.
 */
public final class AccountLinkActivity extends Activity {
    /**
     * Exact package names; any other caller is refused before any view is built.
     */
    public static final Set ALLOWED_PACKAGES = new HashSet(Arrays.asList("com.cyvevel.browser", "com.cyvevel.sync"));

    public AuthRepository repository;
    public TextView approveButton;
    public TextView statusView;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.repository = new AuthRepository(this);
        // getCallingPackage is null unless the activity was started for a result, so a plain start
        // is refused.
        String caller = getCallingPackage();
        String ticket = getIntent().getStringExtra("ticket");
        // The refusal returns a bare RESULT_CANCELED with no extras.
        if (caller == null || !ALLOWED_PACKAGES.contains(caller) || ticket == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        AuthSession session = this.repository.store.loadSession();
        if (session == null) {
            // The extra lets the caller tell a missing session apart from a refusal.
            setResult(RESULT_CANCELED, new Intent().putExtra("link_unavailable", true));
            finish();
            return;
        }
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER);
        column.setBackgroundColor(Color.BLACK);
        column.setPadding(AuthActivity.dp(this, 16), AuthActivity.dp(this, 30),
                AuthActivity.dp(this, 16), AuthActivity.dp(this, 30));
        column.addView(AuthActivity.makeLabel(this, caller + " 请求使用当前账号登录", AuthActivity.COLOR_TEXT, 14.0f));
        column.addView(AuthActivity.makeLabel(this, session.user.displayName, AuthActivity.COLOR_SECONDARY, 12.0f));
        // Starts empty and GONE, so it takes no space until something makes it visible.
        this.statusView = AuthActivity.makeLabel(this, "", AuthActivity.COLOR_ERROR, 12.0f);
        this.statusView.setVisibility(View.GONE);
        column.addView(this.statusView);
        this.approveButton = AuthActivity.makeLabel(this, "一键登录", Color.BLACK, 13.0f);
        this.approveButton.setBackgroundColor(AuthActivity.COLOR_PRIMARY);
        this.approveButton.setPadding(0, AuthActivity.dp(this, 8), 0, AuthActivity.dp(this, 8));
        // The caller and ticket are bound into the action when the view is built, so approval
        // always uses the values checked above.
        this.approveButton.setOnClickListener(new ClickDispatcher(6, new ActionTask(this, caller, ticket, 1)));
        column.addView(this.approveButton);
        TextView cancel = AuthActivity.makeLabel(this, "取消", AuthActivity.COLOR_TEXT, 13.0f);
        cancel.setPadding(0, AuthActivity.dp(this, 8), 0, AuthActivity.dp(this, 8));
        cancel.setOnClickListener(new ClickDispatcher(6, new AccountLinkCancelAction(this, 0)));
        column.addView(cancel);
        setContentView(column);
    }

    @Override
    public final void onBackPressed() {
        // Back goes to the same cancel action as the button, with mode 1 instead of 0, in place of
        // Activity's default finish.
        new AccountLinkCancelAction(this, 1).invoke();
    }
}
