/*
 * Small main-thread tasks for MainActivity, chosen by mode: restore the selection, refresh the
 * balance, render streamed reply text, scroll the chat to the bottom, show the blocking policy
 * dialog, or check the session. The streaming mode relies on fields of the activity: streamBuffer
 * holds the whole reply so far, and renderedLength holds how much of it the visible assistant view
 * already shows.
 */
package aichat.ui;

import android.view.View;

import app.auth.CloudPolicy;
import core.ChatUtils;
import com.cyvevel.oww.aichat.MainActivity;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class MainActivityRunnable implements Runnable {
    public MainActivityRunnable(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        MainActivity activity = this.activity;
        switch (mode) {
            case 0:
                // Restoring is skipped when the task runs after the activity has paused or started
                // finishing.
                if (activity.resumed && !activity.isFinishing()) {
                    activity.restoreSelection();
                } 
            return;
                case 1:
                {
                    activity.refreshBalance(true);
                    return;
                }
                case 2:
                {
                    // Append the not yet shown part of the streamed reply
                    activity.streamRenderPending = false;
                    if (!StringsKt.isBlank(activity.activeReplyId) && activity.isReplyActive(activity.activeReplyId) && activity.streamBuffer != null) {
                        // Without a visible assistant view, the buffer is flushed for the reply
                        // and the whole chat is rebuilt; otherwise only the new tail is appended.
                        if (activity.lastAssistantView == null) {
                            activity.flushStreamBuffer(activity.activeReplyId);
                            activity.renderChat();
                        } else {
                            // Clamping keeps the offset inside the buffer. Example: with a length
                            // of 120 and renderedLength 80, characters 80 to 119 are appended and
                            // renderedLength becomes 120. A renderedLength of 150 clamps to 120
                            // and appends nothing.
                            int offset = ChatUtils.coerceInRange(activity.renderedLength, 0, activity.streamBuffer.length());
                            if (offset < activity.streamBuffer.length()) {
                                activity.lastAssistantView.append(activity.streamBuffer.substring(offset));
                                activity.renderedLength = activity.streamBuffer.length();
                            } 
                        } 
                        if (activity.chatScroll != null) {
                            // Scrolling is queued on the scroll view instead of running here, so
                            // it happens after the appended text has been handled.
                            activity.chatScroll.post(new MainActivityRunnable(activity, 3));
                        } 
                    } 
                    return;
                }
                case 3:
                {
                    if (activity.chatScroll != null) {
                        activity.chatScroll.fullScroll(View.FOCUS_DOWN);
                    } 
                    return;
                }
                case 4:
                {
                    CloudPolicy cloudPolicy = activity.blockingPolicy;
                    // Mode 4 requires blockingPolicy to be set; a null policy throws here.
                    Intrinsics.checkNotNull(cloudPolicy);
                    activity.showBlockingDialog(cloudPolicy);
                    return;
                }
                case 5:
                {
                    if (activity.chatScroll != null) {
                        activity.chatScroll.fullScroll(View.FOCUS_DOWN);
                    } 
                    return;
                }
                default:
                {
                    activity.checkSessionIfNeeded();
                    return;
                }
            }
    }

    public final int mode;
    public final MainActivity activity;
}
