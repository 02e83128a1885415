/*
 * Stages and checks a downloaded app update package before it is installed. File locations are
 * derived from the update's SHA-256 hash: a download copy under external app storage, or internal
 * storage if none, and a verified copy under internal storage. prepareVerifiedUpdate is the main
 * path: it reuses an existing verified copy only if that copy still passes verifyApkPackage, and
 * otherwise copies the download to a temporary file, checks it, renames it into place and checks
 * it again. clearPendingUpdate undoes that state by cancelling the recorded DownloadManager entry,
 * deleting both files and clearing the stored preferences. diffJson and jsonEquals compare JSON
 * trees.
 */
package app.update;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class UpdateHelper {
  private static final String DOWNLOAD_ID = "download_id";
  private static final String METADATA = "metadata";

  public static void clearPendingUpdate(Context context, UpdateInfo update) {
    SharedPreferences preferences = context.getSharedPreferences("official_app_update", Context.MODE_PRIVATE);
    // A value of -1 means no download id is stored, so the DownloadManager removal is skipped.
    long downloadId = preferences.getLong(DOWNLOAD_ID, -1L);
    DownloadManager manager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
    if (downloadId >= 0 && manager != null) {
      // Failures here are swallowed so that the file deletion and preference reset below still
      // run.
      try {
        manager.remove(downloadId);
      } catch (RuntimeException ignored) {
      }
    }
    // Both paths come from update.sha256, so only this hash's files are deleted and files kept
    // under other hashes stay.
    getDownloadFile(context, update).delete();
    getVerifiedFile(context, update).delete();
    preferences.edit().remove(DOWNLOAD_ID).remove(METADATA).apply();
  }

  /** Copies the downloaded package to {@code target} and checks the copy; the copy is deleted on failure. */
  public static void copyVerified(File source, File target, long expectedSize, String expectedSha256)
      throws IOException, NoSuchAlgorithmException {
    // Checked before copying so that a download of the wrong size fails without writing the
    // target.
    if (!source.isFile() || source.length() != expectedSize) {
      throw new IOException("更新包大小不符，请重新下载");
    }
    try {
      try (FileInputStream input = new FileInputStream(source);
           FileOutputStream output = new FileOutputStream(target)) {
        byte[] buffer = new byte[64 * 1024];
        int read;
        while ((read = input.read(buffer)) != -1) {
          // Checked once per 64 KiB chunk so a cancelling thread can stop a large copy; the
          // exception reaches the catch below, which deletes the partial target.
          if (Thread.currentThread().isInterrupted()) {
            throw new IOException("校验已取消");
          }
          output.write(buffer, 0, read);
        }
        output.flush();
        // Forces the copied bytes to storage before the copy is hashed.
        output.getFD().sync();
      }
      // The copy is hashed rather than the source, so the bytes checked are the bytes that are
      // kept.
      verifySha256(target, expectedSize, expectedSha256);
    } catch (Throwable error) {
      target.delete();
      throw error;
    }
  }

  /** Returns the entries of {@code value} that are missing from or differ in {@code baseline}. */
  public static JSONObject diffJson(JSONObject value, JSONObject baseline) {
    JSONObject changed = new JSONObject();
    try {
      Iterator<String> keys = value.keys();
      while (keys.hasNext()) {
        String key = keys.next();
        // Keys present only in baseline are not reported; for example value {"a":1,"b":2} against
        // baseline {"a":1.0} yields {"b":2}.
        if (!baseline.has(key) || !jsonEquals(value.get(key), baseline.opt(key))) {
          changed.put(key, value.get(key));
        }
      }
      return changed;
    } catch (Exception error) {
      // Turns the checked JSONException from get and put into an unchecked exception.
      throw new IllegalArgumentException(error);
    }
  }

  public static File getDownloadFile(Context context, UpdateInfo update) {
    // getExternalFilesDir returns null when shared storage is unavailable, so the internal files
    // directory is used instead.
    File base = context.getExternalFilesDir(null);
    File directory = new File(base == null ? context.getFilesDir() : base, "official-updates");
    return new File(directory, update.sha256 + ".apk");
  }

  public static File getVerifiedFile(Context context, UpdateInfo update) {
    return new File(new File(context.getFilesDir(), "verified-update"), update.sha256 + ".apk");
  }

  /** Deep JSON equality; numbers are compared by their double value. */
  public static boolean jsonEquals(Object left, Object right) {
    // Covers the same instance, including both sides being null.
    if (left == right) return true;
    if (left == null || right == null) return false;
    if (left instanceof Number && right instanceof Number) {
      // Double.compare treats 1 and 1.0 as equal, but 0.0 and -0.0 as different.
      return Double.compare(((Number)left).doubleValue(), ((Number)right).doubleValue()) == 0;
    }
    if (left instanceof JSONObject && right instanceof JSONObject) {
      JSONObject a = (JSONObject)left;
      JSONObject b = (JSONObject)right;
      // Equal lengths plus every key of a being found in b means both objects have the same key
      // set.
      if (a.length() != b.length()) return false;
      Iterator<String> keys = a.keys();
      while (keys.hasNext()) {
        String key = keys.next();
        if (!b.has(key) || !jsonEquals(a.opt(key), b.opt(key))) return false;
      }
      return true;
    }
    if (left instanceof JSONArray && right instanceof JSONArray) {
      JSONArray a = (JSONArray)left;
      JSONArray b = (JSONArray)right;
      if (a.length() != b.length()) return false;
      for (int index = 0; index < a.length(); index++) {
        if (!jsonEquals(a.opt(index), b.opt(index))) return false;
      }
      return true;
    }
    // Strings, booleans and JSONObject.NULL fall through to equals, so the Integer 1 and the
    // String "1" differ.
    return left.equals(right);
  }

  public static void prepareVerifiedUpdate(Context context, UpdateInfo update)
      throws PackageManager.NameNotFoundException, IOException, NoSuchAlgorithmException {
    File source = getDownloadFile(context, update);
    File verified = getVerifiedFile(context, update);
    // An existing verified copy is checked again; if it fails, it is deleted and the error
    // propagates, so the next call rebuilds it from the download.
    if (verified.isFile()) {
      try {
        verifyApkPackage(context, update, verified);
        return;
      } catch (Exception error) {
        verified.delete();
        throw error;
      }
    }
    if (!verified.getParentFile().isDirectory() && !verified.getParentFile().mkdirs()) {
      throw new IOException("无法创建校验目录");
    }
    // The temporary file is created in the verified file's own directory, so the later renameTo
    // stays within one directory.
    File candidate = File.createTempFile("update-", ".apk", verified.getParentFile());
    try {
      copyVerified(source, candidate, update.fileSize, update.sha256);
      verifyApkPackage(context, update, candidate);
      // The old file is removed first so that the rename does not depend on overwriting an
      // existing file.
      if (verified.exists() && !verified.delete()) throw new IOException("无法替换旧校验包");
      if (!candidate.renameTo(verified)) throw new IOException("无法保存校验包");
      // Checks the file again at its final path after the rename.
      verifyApkPackage(context, update, verified);
    } finally {
      // After a successful rename the candidate no longer exists, so this only removes the
      // leftovers of failed attempts.
      candidate.delete();
    }
  }

  /** Checks hash, package name, version, minimum SDK and that the signers match the installed app. */
  public static void verifyApkPackage(Context context, UpdateInfo update, File apk)
      throws PackageManager.NameNotFoundException, IOException, NoSuchAlgorithmException {
    verifySha256(apk, update.fileSize, update.sha256);
    PackageManager manager = context.getPackageManager();
    // On Android P and later, signing certificates are requested; older releases use the legacy
    // signatures field.
    int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
    PackageInfo downloaded = manager.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
    PackageInfo installed = manager.getPackageInfo(context.getPackageName(), flags);
    // The version code must be strictly greater than the installed one; for example, installed 41
    // against downloaded 41 is rejected.
    if (downloaded == null || !update.packageName.equals(downloaded.packageName)
        || !update.versionName.equals(downloaded.versionName)
        || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        ? downloaded.getLongVersionCode() <= installed.getLongVersionCode()
        : downloaded.versionCode <= installed.versionCode)
        || downloaded.applicationInfo == null
        || downloaded.applicationInfo.minSdkVersion > Build.VERSION.SDK_INT) {
      throw new IOException("更新包包名、版本、系统要求或发布签名不匹配，已阻止安装");
    }
    // Uses the APK content signers when signingInfo is present, otherwise the legacy signatures
    // array.
    Signature[] oldSignatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        && installed.signingInfo != null
        ? installed.signingInfo.getApkContentsSigners() : installed.signatures;
    Signature[] newSignatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        && downloaded.signingInfo != null
        ? downloaded.signingInfo.getApkContentsSigners() : downloaded.signatures;
    // Requires at least one installed signer and equal counts; the loop below then requires every
    // installed signer to appear among the new ones, as judged by Signature.equals.
    if (oldSignatures == null
        || newSignatures == null
        || oldSignatures.length == 0
        || oldSignatures.length != newSignatures.length) {
      throw new IOException("更新包包名、版本、系统要求或发布签名不匹配，已阻止安装");
    }
    for (Signature oldSignature : oldSignatures) {
      if (!Arrays.asList(newSignatures).contains(oldSignature)) {
        throw new IOException("更新包包名、版本、系统要求或发布签名不匹配，已阻止安装");
      }
    }
  }

  public static void verifySha256(File file, long expectedSize, String expectedSha256)
      throws IOException, NoSuchAlgorithmException {
    // Cheap size check before reading the whole file.
    if (file.length() != expectedSize) throw new IOException("更新包大小不符，请重新下载");
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    try (FileInputStream input = new FileInputStream(file)) {
      byte[] buffer = new byte[64 * 1024];
      int read;
      while ((read = input.read(buffer)) != -1) {
        if (Thread.currentThread().isInterrupted()) {
          throw new IOException("校验已取消");
        }
        digest.update(buffer, 0, read);
      }
    }
    StringBuilder actual = new StringBuilder();
    // Each byte becomes two lowercase hex digits, for example -1 becomes "ff", giving 64
    // characters to compare with the lowercased hash stored in UpdateInfo.
    for (byte value : digest.digest()) actual.append(String.format(Locale.ROOT, "%02x", value & 0xff));
    if (!actual.toString().equals(expectedSha256)) {
      throw new IOException("更新包 SHA-256 校验失败，请重新下载");
    }
  }
}
