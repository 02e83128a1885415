/*
 * Turns local edits of schema-declared settings into a sync scheduled 750 ms later. It ignores
 * null keys, keys outside the schema and changes made while remote values are being applied.
 */
package app.settings.sync;

import android.content.SharedPreferences;

public final class SettingsChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    public final AccountSettings sync;
    public SettingsChangeListener(AccountSettings sync) {
        this.sync = sync;
    }

    @Override public void onSharedPreferenceChanged(SharedPreferences p, String key) {
        if (sync.applyingRemote || key == null || !sync.fields.has(key)) return;
        if (sync.active) sync.scheduleSync(750);
    }
}
