/*
 * Parses and validates one release description from an update response. The constructor normalizes
 * each field and throws IllegalArgumentException if the package name, version, hash, size or
 * download URL fails its check, so every constructed instance has passed them. shouldUpdate
 * decides whether an update is forced, using compareVersions to order dotted numeric versions.
 */
package app.update;

import java.math.BigInteger;
import java.net.URI;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class UpdateInfo {
  public final String packageName, versionName, downloadUrl, sha256, releaseNotes, updatePolicy;
  public final String forceUpdateBelow;
  public final long fileSize;

  public UpdateInfo(JSONObject release, String installedPackage) {
    // optString returns an empty string for a missing key, so absent fields fail the checks below
    // rather than throwing.
    packageName = release.optString("package_name");
    versionName = release.optString("version");
    downloadUrl = release.optString("download_url");
    // Lowercased so that the comparison with the lowercase hex produced by verifySha256 succeeds.
    sha256 = release.optString("sha256").toLowerCase(Locale.ROOT);
    releaseNotes = release.optString("release_notes");
    String policy = release.optString("update_policy", "optional");
    // Any value other than "none" or "force" becomes "optional".
    updatePolicy = "none".equals(policy) || "force".equals(policy) ? policy : "optional";
    String lowestSupported = release.optString("force_update_below", "");
    // Only accepted when well-formed and not above the offered version.
    forceUpdateBelow = lowestSupported.matches("[0-9]+(?:\\.[0-9]+){1,3}")
        && compareVersions(lowestSupported, versionName) <= 0 ? lowestSupported : "";
    // The default of -1 fails the size check below.
    fileSize = release.optLong("file_size", -1);
    if (!packageName.equals(installedPackage)
        || !versionName.matches("[0-9]+(?:\\.[0-9]+){1,3}")
        || !sha256.matches("[a-f0-9]{64}")
        || fileSize <= 0
        || fileSize > 512L * 1024L * 1024L) {
      throw new IllegalArgumentException("Invalid update metadata");
    }
    // The download URL must point at the official download endpoint.
    try {
      // A malformed URI makes URI.create throw IllegalArgumentException, which the catch below
      // rethrows with the same message as the other checks.
      URI uri = URI.create(downloadUrl);
      // Only https on one fixed host and path is accepted, with the default port and no user info
      // or fragment; the query must be exactly id= followed by a positive integer with no leading
      // zero, so id=42 passes while id=042 and id=42&x=1 fail.
      if (!"https".equals(uri.getScheme())
          || !"updates.example".equals(uri.getHost())
          || (uri.getPort() != -1 && uri.getPort() != 443)
          || uri.getRawUserInfo() != null
          || uri.getFragment() != null
          || !"/owwapp/app-download.php".equals(uri.getPath())
          || uri.getRawQuery() == null
          || !uri.getRawQuery().matches("id=[1-9][0-9]*")) {
        throw new IllegalArgumentException();
      }
    } catch (RuntimeException error) {
      throw new IllegalArgumentException("Invalid update metadata");
    }
  }

  /** True when the update is newer and either forced by policy or the installed version is below the minimum. */
  public boolean shouldUpdate(String installedVersion) {
    // For example, offered version 2.0 with policy "optional" and forceUpdateBelow 1.8 returns
    // true for installed 1.5 and false for installed 1.9; a "none" policy can still return true
    // through forceUpdateBelow.
    return compareVersions(versionName, installedVersion) > 0
        && ("force".equals(updatePolicy)
        || (!forceUpdateBelow.isEmpty()
        && compareVersions(installedVersion, forceUpdateBelow) < 0));
  }

  public static int compareVersions(String left, String right) {
    String[] leftParts = left.split("\\.");
    String[] rightParts = right.split("\\.");
    // Missing parts count as 0, so 1.2 equals 1.2.0.
    for (int index = 0; index < Math.max(leftParts.length, rightParts.length); index++) {
      String leftValue = index < leftParts.length ? leftParts[index] : "0";
      // Anything from the first non-digit onward is dropped, so "3-beta" becomes 3 and "beta"
      // becomes 0; BigInteger lets very long numeric parts compare without overflow.
      leftValue = leftValue.replaceFirst("[^0-9].*$", "");
      if (leftValue.isEmpty()) leftValue = "0";
      String rightValue = index < rightParts.length ? rightParts[index] : "0";
      rightValue = rightValue.replaceFirst("[^0-9].*$", "");
      if (rightValue.isEmpty()) rightValue = "0";
      int difference = new BigInteger(leftValue).compareTo(new BigInteger(rightValue));
      if (difference != 0) return difference;
    }
    return 0;
  }

  /**
   * Returns null when "available" is false; a missing or non-boolean "available" or a missing
   * "release" object throws JSONException.
   */
  public static UpdateInfo fromJson(String json, String installedPackage) throws JSONException {
    JSONObject response = new JSONObject(json);
    return response.getBoolean("available")
        ? new UpdateInfo(response.getJSONObject("release"), installedPackage) : null;
  }
}
