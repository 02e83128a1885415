/*
 * Immutable record that bundles the settings object, a user id, a values snapshot and two owner
 * flags; every field is set once in the constructor.
 */
package app.settings.sync;

import org.json.JSONObject;

public final class SyncRequest {
    public final AccountSettings settings;
    public final String userId;
    public final JSONObject values;
    public final boolean foreignOwner;
    public final boolean sameOwner;

    public SyncRequest(AccountSettings settings, String userId, JSONObject values,
                boolean foreignOwner, boolean sameOwner) {
        this.settings = settings;
        this.userId = userId;
        this.values = values;
        this.foreignOwner = foreignOwner;
        this.sameOwner = sameOwner;
    }
}
