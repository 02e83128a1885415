/*
 * Runs one of four kinds of deferred work on a single payload, with kind deciding how the payload
 * is cast. Kind 0 invokes a Function0. Kind 1 reports a successful Unit Result to a Function1.
 * Kind 2 finishes a chat reply and, if that succeeds, saves and reloads. Any other kind builds and
 * sends a settings sync request. A payload of the wrong type for its kind fails with a
 * ClassCastException.
 */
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

    @Override
    public void run() {
        // Starts at 1 and is cleared only in kind 2 when finishReply returns false; other kinds
        // never read it.
        int finished = 1;
        switch (kind) {
            case 0:
                Function0 task = (Function0) payload;
                task.invoke();
                break;
            case 1:
                Function1 callback = (Function1) payload;
                Unit unit = Unit.INSTANCE;
                Result result = new Result(unit);
                callback.invoke(result);
                break;
            case 2:
                CallbackHolder holder = (CallbackHolder) payload;
                MainActivity activity = (MainActivity) holder.activity;
                String messageId = ((ChatMessage) holder.message).id;
                // The conversation is saved and the catalog reloaded only when finishReply
                // reports true.
                if (!activity.finishReply(messageId, true)) {
                    finished = 0;
                }
                if (finished != 0) {
                    activity.saveConversation();
                    activity.loadCatalog(true);
                }
                break;
            default:
                AccountSettings settings = (AccountSettings) payload;
                SharedPreferences syncPrefs = settings.syncPrefs;
                // Sync starts only when it is not closed, is active, and no sync is already
                // waiting for its answer.
                if (!settings.closed && settings.active && !settings.syncing) {
                    String owner = settings.owner.getUserId();
                    // Without a signed-in user id nothing is sent, and the sync is retried in 15
                    // seconds.
                    if (owner.isEmpty()) {
                        settings.scheduleSync(15000L);
                    } else {
                        // same means the stored owner matches this user, and foreign means a
                        // different, non-empty owner was stored. With no stored owner both are
                        // false, so the request is a pull.
                        boolean same = owner.equals(syncPrefs.getString("owner", ""));
                        boolean foreign = !same && !syncPrefs.getString("owner", "").isEmpty();
                        JSONObject localValues = settings.currentValues();
                        JSONObject body = new JSONObject();

                        try {
                            // Only a matching owner sends a sync with base_revision and a patch;
                            // otherwise a bare pull names the expected owner.
                            body.put("operation", same ? "sync" : "pull");
                            body.put("expected_owner", owner);
                            if (same) {
                                JSONObject remoteValues = new JSONObject(syncPrefs.getString("values", "{}"));
                                body.put("base_revision", syncPrefs.getLong("revision", 0L));
                                // The patch compares current local values with the last stored
                                // values, which default to an empty object and revision 0.
                                body.put("patch", UpdateHelper.diffJson(localValues, remoteValues));
                            }
                        } catch (Exception e) {
                            // A JSON failure reschedules in 15 seconds and leaves syncing false,
                            // so nothing is sent this round.
                            settings.scheduleSync(15000L);
                            break;
                        }

                        // Set before the body is handed off, so further runs of this branch skip
                        // while it stays true.
                        settings.syncing = true;
                        SyncRequest syncRequest = new SyncRequest(settings, owner, localValues, foreign, same);
                        settings.callback.onResult(body, syncRequest);
                    }
                }
                break;
        }
    }
}
