package app.auth;

import android.content.SharedPreferences;

import app.aichat.ChatMessage;
import core.Result;
import kotlin.Unit;
import app.aichat.CallbackHolder;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function0;
import app.settings.sync.AccountSettings;
import app.settings.sync.SyncRequest;
import app.update.UpdateHelper;

import com.cyvevel.oww.aichat.MainActivity;
import com.cyvevel.oww.aichat.auth.AuthActivity;

import org.json.JSONObject;

/**
 * 按 kind 分派的若干任务: 0=执行任务、1=以 Unit 结果回调、2=结束待回复消息、其他=设置同步.
 */
public final class DispatchTask implements Runnable {
    public final int kind;
    public final Object payload;

    public DispatchTask(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    /**
     * payload must be of the type its kind expects; otherwise the cast throws ClassCastException.
     */
    @Override
    public void run() {
        int i = 1;
        switch (kind) {
            case 0:
                Function0 body = (Function0) payload;
                int anchor = AuthActivity.REQUEST_CODE;
                body.invoke();
                break;
            case 1:
                Function1 callback = (Function1) payload;
                Unit unit = Unit.INSTANCE;
                Result result = new Result(unit);
                callback.invoke(result);
                break;
            case 2:
                CallbackHolder attempt = (CallbackHolder) payload;
                MainActivity activity = (MainActivity) attempt.activity;
                String messageId = ((ChatMessage) attempt.message).id;
                float[] fontSizeSteps = MainActivity.FONT_SIZE_STEPS;
                // The session is saved and the catalog reloaded only when finishPendingReply
                // reports true.
                if (!activity.finishReply(messageId, true)) {
                    i = 0;
                }
                if (i != 0) {
                    activity.saveConversation();
                    activity.loadCatalog(true);
                }
                break;
            default:
                AccountSettings prefs = (AccountSettings) payload;
                SharedPreferences sp = prefs.syncPrefs;
                // Sync starts only when it is not paused, is active, and no run is already
                // scheduled.
                if (!prefs.closed && prefs.active && !prefs.syncing) {
                    String body2 = prefs.owner.getUserId();
                    // With no current owner, sync retries after 15000 ms (15 s).
                    if (body2.isEmpty()) {
                        prefs.scheduleSync(15000L);
                    } else {
                        // For the same owner, a sync patch is sent against the stored values.
                        // Otherwise a pull is sent. foreign is true only when a different,
                        // non-empty owner was stored.
                        boolean same = body2.equals(sp.getString("owner", ""));
                        boolean foreign = !same && !sp.getString("owner", "").isEmpty();
                        JSONObject localValues = prefs.currentValues();
                        JSONObject body3 = new JSONObject();

                        try {
                            body3.put("operation", same ? "sync" : "pull");
                            body3.put("expected_owner", body2);
                            if (same) {
                                // Missing stored values default to "{}" and revision 0. Malformed
                                // stored JSON lands in the catch, which reschedules instead of
                                // sending.
                                JSONObject remoteValues = new JSONObject(sp.getString("values", "{}"));
                                body3.put("base_revision", sp.getLong("revision", 0L));
                                body3.put("patch", UpdateHelper.diffJson(localValues, remoteValues));
                            }
                        } catch (Exception e) {
                            prefs.scheduleSync(15000L);
                            break;
                        }

                        // The flag is set before handing off, so another run skips until it is
                        // cleared.
                        prefs.syncing = true;
                        JSONObject body4 = body3;
                        SyncRequest request = new SyncRequest(prefs, body2, localValues, foreign, same);
                        prefs.callback.onResult(body4, request);
                    }
                }
                break;
        }
    }
}
