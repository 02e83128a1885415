/*
 * Handles a fetched update record on the main thread. It clears the checker's in-progress flag,
 * folds in any pending user request, and drops the result if the activity is no longer in the
 * foreground. A newer version opens AppUpdateActivity with the raw metadata JSON, unless it is
 * optional and deferred. Otherwise a stored pending update that the installed version has caught
 * up with is cleared, and a manual request gets a toast.
 */
package app.update;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.cyvevel.oww.update.AppUpdateActivity;

public final class UpdateResultHandler implements Runnable {
    public final UpdateChecker checker;
    public final boolean manual;
    public final UpdateInfo updateInfo;
    public final String currentVersion;
    public final String metadataJson;

    public UpdateResultHandler(
            UpdateChecker checker,
            boolean manual,
            UpdateInfo updateInfo,
            String currentVersion,
            String metadataJson
    ) {
        this.checker = checker;
        this.manual = manual;
        this.updateInfo = updateInfo;
        this.currentVersion = currentVersion;
        this.metadataJson = metadataJson;
    }

    @Override public void run() {
        Activity currentActivity = checker.activity;
        checker.checking = false;
        // userRequested is read and reset here, so it applies to this result only.
        boolean manualRequest = manual || checker.userRequested;
        checker.userRequested = false;
        if (!checker.resumed || !checker.visible || currentActivity.isFinishing()
                || currentActivity.isDestroyed()) {
            // A discarded result does not count as a check.
            checker.lastCheckTime = 0L;
            return;
        }
        // An update qualifies only when its version compares greater than the installed one; under
        // policy none it also needs shouldUpdate to hold.
        if (
                updateInfo != null
                        && UpdateInfo.compareVersions(
                                updateInfo.versionName,
                                currentVersion
                        ) > 0
                        && (
                                !"none".equals(updateInfo.updatePolicy)
                                        || updateInfo.shouldUpdate(currentVersion)
                        )
        ) {
            // An optional update deferred by the user stays hidden until its deferral ends.
            if (!updateInfo.shouldUpdate(currentVersion)
                    && !manualRequest
                    && updateInfo.sha256.equals(
                            currentActivity.getSharedPreferences(
                                    "official_app_update",
                                    Context.MODE_PRIVATE
                            ).getString("deferred", "")
                    )
                    && System.currentTimeMillis()
                    < currentActivity.getSharedPreferences(
                            "official_app_update",
                            Context.MODE_PRIVATE
                    ).getLong("deferred_until", 0L)) {
                // This skip needs the stored deferred hash to match this sha256 and deferred_until
                // to lie in the future; a missing deferred_until reads as 0 and never hides
                // anything.
                return;
            }
            currentActivity.startActivity(
                    new Intent(currentActivity, AppUpdateActivity.class)
                            .putExtra("metadata", metadataJson)
            );
            return;
        }
        SharedPreferences preferences = currentActivity.getSharedPreferences(
                "official_app_update",
                Context.MODE_PRIVATE
        );
        String storedMetadata = preferences.getString("metadata", "");
        try {
            UpdateInfo stored = UpdateInfo.fromJson(
                    storedMetadata,
                    currentActivity.getPackageName()
            );
            // The installed version is read again from the package manager instead of being taken
            // from the request.
            String installedVersion = currentActivity.getPackageManager()
                    .getPackageInfo(currentActivity.getPackageName(), 0).versionName;
            // Clear a stored update that is no longer newer than the installed version.
            if (stored != null && UpdateInfo.compareVersions(
                    stored.versionName,
                    installedVersion
            ) <= 0) {
                // A stored record whose version compares equal to or below the installed one, such
                // as one already installed, is cleared.
                UpdateHelper.clearPendingUpdate(currentActivity, stored);
            }
        } catch (Exception ignored) {
            // An unreadable stored record is ignored.
        }
        if (manualRequest) {
            Toast.makeText(currentActivity, "当前已是官网最新版本", Toast.LENGTH_SHORT).show();
        }
    }
}
