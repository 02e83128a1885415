/*
 * Receives a snapshot of settings values together with the request that produced it.
 */
package app.settings.sync;

import org.json.JSONObject;

public interface SyncCallback {
    void onResult(JSONObject values, SyncRequest request);
}
