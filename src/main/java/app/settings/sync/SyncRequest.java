package app.settings.sync;

import org.json.JSONObject;

/**
 * All fields are final, but values is the caller's JSONObject held by reference, not a copy.
 */
public final class SyncRequest {
    public final AccountSettings owner;
    public final String name;
    public final JSONObject values;
    public final boolean fromRemote;
    public final boolean changed;

    public SyncRequest(AccountSettings owner, String name, JSONObject values,
                boolean fromRemote, boolean changed) {
        this.owner = owner;
        this.name = name;
        this.values = values;
        this.fromRemote = fromRemote;
        this.changed = changed;
    }
}
