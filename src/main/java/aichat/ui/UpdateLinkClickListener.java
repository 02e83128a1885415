/*
 * Handles a click tied to an update dialog. It reads the policy's update URL, checks for HTTPS
 * with a non-blank host, confirms that some app can open the link and starts that browsable view
 * intent. Kind 0 runs from the main activity and reports each rejection through its message
 * dialog; other kinds run from the auth activity and fail without a message of their own. In both,
 * when nothing was opened, the dialog text gains an unavailability note and the positive button
 * becomes a retry button.
 */
package aichat.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.cyvevel.oww.aichat.MainActivity;
import com.cyvevel.oww.aichat.auth.AuthActivity;

import app.auth.CloudPolicy;
import core.Failure;
import core.Result;
import kotlin.text.StringsKt;

// Opens the update page in a browser; only non-blank HTTPS addresses are accepted.
public final class UpdateLinkClickListener implements View.OnClickListener {
    /**
     * Kind 0 expects a MainActivity; every other value expects an AuthActivity.
     */
    public final int kind;
    public final Activity activity;
    public final CloudPolicy policy;
    public final AlertDialog dialog;
    /**
     * Base dialog text; the note is appended to this value rather than to the dialog's current
     * text, so repeated failed clicks do not stack notes.
     */
    public final String message;

    public UpdateLinkClickListener(int kind, Activity activity, AlertDialog dialog, String message, CloudPolicy policy) {
        this.kind = kind;
        this.activity = activity;
        this.policy = policy;
        this.dialog = dialog;
        this.message = message;
    }

    @Override
    public final void onClick(View view) {
        int kind = this.kind;
        AlertDialog dialog = this.dialog;
        CloudPolicy policy = this.policy;
        String baseMessage = this.message;
        boolean opened = false;
        Activity activity = this.activity;
        switch (kind) {
            case 0:
                MainActivity mainActivity = (MainActivity) activity;
                String updateUrl = policy.updateUrl;
                Object parsed;
                try {
                    // A throw while parsing is turned into a Failure and then treated the same as
                    // a missing URI.
                    parsed = Uri.parse(updateUrl);
                } catch (Throwable error) {
                    parsed = new Failure(error);
                }
                Uri uri = (Uri) (parsed instanceof Failure ? null : parsed);
                // The scheme check ignores case, so an uppercase HTTPS scheme passes, while http
                // or a missing scheme is rejected.
                if (uri == null || !StringsKt.equals(uri.getScheme(), "https", true)) {
                    mainActivity.showMessageDialog("更新地址暂不可用");
                } else {
                    String host = uri.getHost();
                    if (host == null || StringsKt.isBlank(host)) {
                        mainActivity.showMessageDialog("更新地址暂不可用");
                    } else {
                        Intent viewIntent = new Intent("android.intent.action.VIEW", uri);
                        viewIntent.addCategory("android.intent.category.BROWSABLE");
                        // A null from resolveActivity means no installed activity handles the
                        // browsable view intent, so startActivity is not attempted.
                        if (viewIntent.resolveActivity(mainActivity.getPackageManager()) == null) {
                            mainActivity.showMessageDialog("未找到可打开 HTTPS 页面的应用");
                        } else {
                            Object launched;
                            try {
                                mainActivity.startActivity(viewIntent);
                                launched = Boolean.TRUE;
                            } catch (Throwable error) {
                                launched = new Failure(error);
                            }
                            // A throw from startActivity, such as ActivityNotFoundException, shows
                            // the same message and counts as not opened.
                            if (Result.exceptionOrNull(launched) != null) {
                                mainActivity.showMessageDialog("未找到可打开 HTTPS 页面的应用");
                                launched = Boolean.FALSE;
                            }
                            opened = ((Boolean) launched).booleanValue();
                        }
                    }
                }
                // On any failure the note is appended to the base message and the positive button
                // is relabelled as a retry.
                if (!opened) {
                    dialog.setMessage(baseMessage.concat("\n\n更新地址不可用，请联系运营者或从手机访问官方更新页。"));
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setText("重试更新");
                    break;
                }
                break;
            default:
                AuthActivity authActivity = (AuthActivity) activity;
                String linkUrl = policy.updateUrl;
                Object parsedLink;
                try {
                    parsedLink = Uri.parse(linkUrl);
                } catch (Throwable error) {
                    parsedLink = new Failure(error);
                }
                Uri link = (Uri) (parsedLink instanceof Failure ? null : parsedLink);
                // Same checks as kind 0, but each rejection just leaves opened false without
                // showing a message of its own.
                if (link != null && StringsKt.equals(link.getScheme(), "https", true)) {
                    String linkHost = link.getHost();
                    if (linkHost != null && !StringsKt.isBlank(linkHost)) {
                        Intent browseIntent = new Intent("android.intent.action.VIEW", link);
                        browseIntent.addCategory("android.intent.category.BROWSABLE");
                        if (browseIntent.resolveActivity(authActivity.getPackageManager()) != null) {
                            Object started;
                            try {
                                authActivity.startActivity(browseIntent);
                                started = Boolean.TRUE;
                            } catch (Throwable error) {
                                started = new Failure(error);
                            }
                            // A throw from startActivity is caught and counts as not opened.
                            opened = ((Boolean) (started instanceof Failure ? Boolean.FALSE : started)).booleanValue();
                        }
                    }
                }
                if (!opened) {
                    dialog.setMessage(baseMessage + "\n\n更新地址不可用，请联系运营者或从手机访问官方更新页。");
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setText("重试更新");
                    break;
                }
                break;
        }
    }
}
