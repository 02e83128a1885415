/*
 * Keeps a fixed set of account settings in SharedPreferences and converts them to and from JSON.
 * The constructor loads a schema asset that names the preferences file and gives each field's type
 * and default. currentValues snapshots every schema field, and applyRemote writes back the remote
 * values that differ. Local edits to schema keys reach SettingsChangeListener, which calls
 * scheduleSync to post syncRunnable on the main thread after a delay.
 */
package app.settings.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.auth.DispatchTask;
import app.update.UpdateHelper;

public final class AccountSettings {
    public final Mapper owner;
    public final SyncCallback callback;
    public final Renderer reporter;
    public final JSONObject fields;
    public final SharedPreferences prefs;
    public final SharedPreferences syncPrefs;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final DispatchTask syncRunnable = new DispatchTask(3, this);
    /**
     * Kept in a field because SharedPreferences holds no strong reference to registered listeners;
     * otherwise it could be garbage collected and local edits would stop scheduling syncs.
     */
    public final SettingsChangeListener listener;

    public boolean applyingRemote;
    public boolean active;
    public boolean closed;
    public boolean syncing;

    public AccountSettings(Context c, Mapper owner,
                           SyncCallback callback, Renderer reporter) {
        this.owner = owner;
        this.callback = callback;
        this.reporter = reporter;
        // Any failure here, such as a missing asset, malformed JSON or an absent key, becomes an
        // IllegalStateException, so the object cannot be built without a usable schema.
        try (InputStream in = c.getAssets().open("account-settings-schema.json")) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] data = new byte[4096];
            for (int read; (read = in.read(data)) >= 0; ) buffer.write(data, 0, read);
            JSONObject schema = new JSONObject(buffer.toString("UTF-8")).getJSONObject("com.cyvevel.oww.aichat");
            fields = schema.getJSONObject("fields");
            prefs = c.getSharedPreferences(schema.getString("prefs"), Context.MODE_PRIVATE);
        } catch (Exception e) { throw new IllegalStateException("Account settings schema unavailable", e); }
        syncPrefs = c.getSharedPreferences("oww_account_settings_sync", Context.MODE_PRIVATE);
        listener = new SettingsChangeListener(this);
        prefs.registerOnSharedPreferenceChangeListener(listener);
    }

    public void scheduleSync(long delay) {
        // Each call cancels the pending run, so bursts of edits collapse into one sync; when
        // inactive or closed it only cancels.
        handler.removeCallbacks(syncRunnable);
        if (active && !closed) handler.postDelayed(syncRunnable, delay);
    }

    public HashSet<String> applyRemote(JSONObject remote) {
        try {
            // The comparison uses currentValues, which fills unset keys with schema defaults, so a
            // remote value equal to the default of an unset key is neither written nor reported.
            JSONObject current = currentValues();
            SharedPreferences.Editor e = prefs.edit();
            HashSet<String> changed = new HashSet<>();
            // Only schema keys are considered; extra remote keys are ignored and keys missing from
            // remote keep their local values.
            for (Iterator<String> it = fields.keys(); it.hasNext(); ) {
                String key = it.next();
                if (!remote.has(key)) continue;
                Object value = remote.get(key);
                if (UpdateHelper.jsonEquals(current.opt(key), value)) continue;
                String type = fields.getJSONObject(key).getString("type");
                // A value whose JSON type does not match the field type reaches the final continue
                // and is skipped. Integers are truncated, e.g. 2.7 is stored as 2, and numbers are
                // narrowed to float.
                if ("boolean".equals(type) && value instanceof Boolean) e.putBoolean(key, (Boolean) value);
                else if ("integer".equals(type) && value instanceof Number) e.putInt(key, ((Number) value).intValue());
                else if ("number".equals(type) && value instanceof Number) e.putFloat(key, ((Number) value).floatValue());
                else if ("paths".equals(type) && value instanceof JSONArray) {
                    HashSet<String> paths = new HashSet<>();
                    JSONArray array = (JSONArray) value;
                    // Duplicate array entries collapse into one set member.
                    for (int i = 0; i < array.length(); i++) paths.add(array.getString(i));
                    e.putStringSet(key, paths);
                }
                else if ("string".equals(type) && value instanceof String) e.putString(key, (String) value);
                else continue;
                changed.add(key);
            }
            // Any accepted change to home_layout also records that the layout was chosen
            // explicitly.
            if (changed.contains("home_layout")) e.putBoolean("home_layout_user_choice", true);
            // While the flag is set, SettingsChangeListener ignores change callbacks, so applied
            // remote values do not schedule a sync back; finally resets it even if apply throws.
            applyingRemote = true;
            try { e.apply(); } finally { applyingRemote = false; }
            return changed;
        } catch (JSONException ex) { throw sneakyThrow(ex); }
    }

    public JSONObject currentValues() {
        JSONObject values = new JSONObject();
        try {
            for (Iterator<String> it = fields.keys(); it.hasNext(); ) {
                String key = it.next();
                JSONObject schema = fields.getJSONObject(key);
                Object value = prefs.getAll().get(key);
                // Stored string sets become JSONArrays sorted through TreeSet, which gives a
                // stable order for the comparison in applyRemote.
                if (value instanceof Set) value = new JSONArray(new TreeSet<>((Set<?>) value));
                values.put(key, value != null ? value : schema.get("default"));
            }
            return values;
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    // Rethrows a checked exception unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
