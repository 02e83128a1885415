/*
 * Bundles several unrelated callbacks in one class, choosing the branch by the kind number given
 * at construction together with a single argument whose type must match that kind. As a
 * SyncCallback it hands a downloaded settings payload to the repository's execute, passing a
 * kind-4 instance of itself so the result lands in the default branch of invoke. As a Function1,
 * kind 1 tests a chat message, kind 2 rewrites a message's text, kind 3 finishes an account-link
 * screen, and any other kind merges synced settings and reschedules syncing.
 */
package aichat.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.cyvevel.oww.aichat.auth.AccountLinkActivity;

import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONObject;

import app.aichat.ChatMessage;
import app.settings.sync.AccountSettings;
import app.settings.sync.SyncCallback;
import app.settings.sync.SyncRequest;
import app.update.UpdateHelper;
import core.Failure;
import core.Result;
import data.AuthRepository;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class ConfigSyncHandler implements SyncCallback, Function1 {
    /**
     * Selects the branch of invoke; kinds 1 to 3 have their own cases and every other value runs
     * the settings-sync branch.
     */
    public final int kind;
    /**
     * Context object cast in invoke: a ChatMessage for kind 1, a StringBuilder for kind 2, an
     * AccountLinkActivity for kind 3 and a SyncRequest for other kinds; onResult instead casts it
     * to AuthRepository.
     */
    public final Object argument;

    public ConfigSyncHandler(int kind, Object argument) {
        this.kind = kind;
        this.argument = argument;
    }

    /**
     * Only instances built with a repository argument may receive this call, or the cast fails;
     * the new kind-4 handler keeps the request so the sync branch can compare the reply with what
     * was sent.
     */
    @Override
    public void onResult(JSONObject payload, SyncRequest request) {
        AuthRepository repository = (AuthRepository) this.argument;
        repository.execute(new ConfigSyncHandler(4, request), new SwitchCallable(repository, payload, 3));
    }

    /**
     * Returns a Boolean for kind 1, a copied ChatMessage for kind 2 and Unit for the rest; the
     * input must be the type each branch casts it to, or a ClassCastException results.
     */
    @Override
    public Object invoke(Object input) {
        int kind = this.kind;
        String statusText = "";
        String trimmedMessage = null;
        Object arg = this.argument;
        switch (kind) {
            case 1:
                ChatMessage reply = (ChatMessage) arg;
                ChatMessage candidate = (ChatMessage) input;
                Intrinsics.checkNotNullParameter(candidate, "it");
                // True only for the same id with blank content and no media; e.g. a message with
                // the same id, content of two spaces and an empty media list matches, while the
                // same message with one media URL does not.
                return Intrinsics.areEqual(candidate.id, reply.id) && StringsKt.isBlank(candidate.content) && candidate.mediaUrls.isEmpty();
            case 2:
                StringBuilder buffer = (StringBuilder) arg;
                ChatMessage message = (ChatMessage) input;
                Intrinsics.checkNotNullParameter(message, "it");
                String text = buffer.toString();
                Intrinsics.checkNotNullExpressionValue(text, "toString(...)");
                // Snapshots the buffer with toString, so later appends do not change the text
                // handed to copy; the trailing 27 is passed through as is.
                return ChatMessage.copy(message, text, null, 27);
            case 3:
                AccountLinkActivity accountLinkActivity = (AccountLinkActivity) arg;
                Result result = (Result) input;
                // A successful link result reports RESULT_OK and closes the screen; a failure goes
                // on to choose between cancelling and letting the user retry.
                if (!(result.value instanceof Failure)) {
                    accountLinkActivity.setResult(Activity.RESULT_OK);
                    accountLinkActivity.finish();
                } else {
                    AuthRepository repository = accountLinkActivity.repository;
                    if (repository == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("repository");
                        throw null;
                    }
                    // Without a stored session the link cannot be retried here, so the caller
                    // receives RESULT_CANCELED plus the link_unavailable extra set to true.
                    if (repository.store.loadSession() == null) {
                        accountLinkActivity.setResult(Activity.RESULT_CANCELED, new Intent().putExtra("link_unavailable", true));
                        accountLinkActivity.finish();
                    } else {
                        // With a session still present, the approve button is re-enabled, made
                        // fully opaque and relabelled so the user can try again.
                        TextView approveButton = accountLinkActivity.approveButton;
                        if (approveButton == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("approveButton");
                            throw null;
                        }
                        approveButton.setEnabled(true);
                        TextView shownButton = accountLinkActivity.approveButton;
                        if (shownButton == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("approveButton");
                            throw null;
                        }
                        shownButton.setAlpha(1.0f);
                        TextView labelledButton = accountLinkActivity.approveButton;
                        if (labelledButton == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("approveButton");
                            throw null;
                        }
                        labelledButton.setText("一键登录");
                        TextView statusView = accountLinkActivity.statusView;
                        if (statusView == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("statusView");
                            throw null;
                        }
                        // The status shows the failure's message trimmed; a null exception, a null
                        // message or a whitespace-only message such as "  " falls back to the
                        // fixed prompt below.
                        Throwable exception = Result.exceptionOrNull(result.value);
                        if (exception != null) {
                            String rawMessage = exception.getMessage();
                            trimmedMessage = rawMessage != null ? StringsKt.trim(rawMessage).toString() : null;
                        }
                        if (trimmedMessage != null) {
                            statusText = trimmedMessage;
                        }
                        if (StringsKt.isBlank(statusText)) {
                            statusText = "授权失败，请返回目标应用重新尝试。";
                        }
                        statusView.setText(statusText);
                        TextView shownStatus = accountLinkActivity.statusView;
                        if (shownStatus == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("statusView");
                            throw null;
                        }
                        shownStatus.setVisibility(View.VISIBLE);
                    }
                }
                return Unit.INSTANCE;
            default:
                // Applies a downloaded settings snapshot and schedules the next sync.
                SyncRequest syncRequest = (SyncRequest) arg;
                Object value = ((Result) input).value;
                JSONObject json = value instanceof Failure ? null : (JSONObject) value;
                Throwable syncError = Result.exceptionOrNull(value);
                String owner = syncRequest.userId;
                JSONObject sentValues = syncRequest.values;
                boolean foreignOwner = syncRequest.foreignOwner;
                boolean changed = syncRequest.sameOwner;
                AccountSettings accountSettings = syncRequest.settings;
                SharedPreferences sharedPreferences = accountSettings.syncPrefs;
                // Clears the in-progress flag first, so every path, including a closed settings
                // object, leaves syncing off.
                accountSettings.syncing = false;
                // Once closed, the result is dropped and no further sync is scheduled.
                if (!accountSettings.closed) {
                    // If the signed-in user changed while the request was in flight, the reply
                    // belongs to another account, so it is discarded and a new sync is scheduled
                    // immediately.
                    if (!owner.equals(accountSettings.owner.getUserId())) {
                        accountSettings.scheduleSync(0L);
                    } else if (syncError != null || json == null) {
                        accountSettings.scheduleSync(15000L);
                    } else {
                        JSONObject remoteValues = json.optJSONObject("values");
                        if (remoteValues == null) {
                            accountSettings.scheduleSync(15000L);
                        } else if (!owner.equals(sharedPreferences.getString("owner", "")) || json.optLong("revision", 0L) >= sharedPreferences.getLong("revision", 0L)) {
                            JSONObject currentValues = accountSettings.currentValues();
                            JSONObject fields = accountSettings.fields;
                            // Collects each declared field's default value; a field entry without
                            // an object or without a default throws, and that is rethrown as
                            // IllegalStateException out of invoke.
                            JSONObject defaults = new JSONObject();
                            try {
                                Iterator<String> fieldKeys = fields.keys();
                                while (fieldKeys.hasNext()) {
                                    String key = fieldKeys.next();
                                    defaults.put(key, fields.getJSONObject(key).get("default"));
                                }
                            } catch (Exception ex) {
                                throw new IllegalStateException(ex);
                            }
                            // A request marked foreignOwner starts from the defaults instead of
                            // the local values, so local values are not carried into the result.
                            JSONObject base = foreignOwner ? defaults : currentValues;
                            JSONObject merged;
                            try {
                                // Round-trips through a string to get an independent copy, so
                                // putting remote values into merged does not alter defaults or
                                // currentValues.
                                merged = new JSONObject(base.toString());
                            } catch (Exception ex) {
                                throw new IllegalArgumentException(ex);
                            }
                            // Remote values win for keys the user has not changed since the last upload.
                            try {
                                Iterator<String> defaultKeys = defaults.keys();
                                while (defaultKeys.hasNext()) {
                                    String key = defaultKeys.next();
                                    // Only declared field keys are taken from the remote values;
                                    // e.g. current "dark", sent "dark", remote "light" takes
                                    // "light", while current "blue" keeps "blue" because it
                                    // differs from what the request carried.
                                    if (remoteValues.has(key) && (foreignOwner || UpdateHelper.jsonEquals(currentValues.opt(key), sentValues.opt(key)))) {
                                        merged.put(key, remoteValues.get(key));
                                    }
                                }
                            } catch (Exception ex) {
                                throw new IllegalArgumentException(ex);
                            }
                            try {
                                // applyRemote returns the keys it changed; the owner, raw remote
                                // values and revision are stored only after it succeeds, so a
                                // throw keeps the previous snapshot and retries in 15 s.
                                HashSet<String> remoteChangedKeys = accountSettings.applyRemote(merged);
                                sharedPreferences.edit().putString("owner", owner).putString("values", remoteValues.toString()).putLong("revision", json.optLong("revision", 0L)).apply();
                                if (!remoteChangedKeys.isEmpty() && accountSettings.active) {
                                    accountSettings.reporter.report();
                                }
                                // Schedules the next sync in 15000 ms when the request's sameOwner
                                // flag is set and in 750 ms otherwise.
                                accountSettings.scheduleSync(changed ? 15000L : 750L);
                            } catch (Exception ex) {
                                accountSettings.scheduleSync(15000L);
                            }
                        } else {
                            // An older remote revision for the same owner is not applied, and a
                            // fresh sync starts at once.
                            accountSettings.scheduleSync(0L);
                        }
                    }
                }
                return Unit.INSTANCE;
        }
    }
}
