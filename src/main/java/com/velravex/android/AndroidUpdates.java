/*
 * Checks a release feed for a newer stable Android build, downloads and verifies it into the
 * cache, and builds an intent that installs it. refresh fetches the feed and picks the highest
 * version above the installed 0.2.51. It streams the APK through ReleaseChecks.verifiedCopy into a
 * temp file, checks it against the installed package, then moves it into the ready directory.
 * Progress and results live in the "ota" shared preferences (version, hash, bytes, phase,
 * error_code, last_ok), which ready, status and installIntent read back. refresh and installIntent
 * are static synchronized, so they share the class lock and never run at once.
 */
package com.velravex.android;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashSet;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AndroidUpdates {
  /**
   * Minimum gap in milliseconds between unforced feed checks; inside it refreshChecked returns the
   * cached ready version without any network call.
   */
  static final long CHECK_INTERVAL = 60_000L;
  private static final String MIME = "application/vnd.android.package-archive";

  private static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences("ota", Context.MODE_PRIVATE);
  }

  /**
   * Base URL taken from a system property, with a default; every request path is appended directly
   * to it.
   */
  static String server() { return System.getProperty("velravex.updates", "https://updates.example"); }

  private static File directory(Context context) {
    return new File(context.getCacheDir(), "lora-updates/ready");
  }

  private static File apk(Context context, String hash) {
    return new File(directory(context), hash + ".apk");
  }

  /**
   * Redirects are not followed, so a 3xx answer counts as non-200 and throws update_http_<code>.
   * On failure the connection is disconnected here; on success the caller owns it and must
   * disconnect.
   */
  private static HttpURLConnection get(String path) throws IOException {
    URL url = new URL(server() + path);
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    connection.setInstanceFollowRedirects(false);
    connection.setUseCaches(false);
    connection.setConnectTimeout(12_000);
    connection.setReadTimeout(30_000);
    connection.setRequestProperty("Accept-Encoding", "identity");
    try {
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        throw new IOException("update_http_" + connection.getResponseCode());
      }
      return connection;
    } catch (IOException error) {
      connection.disconnect();
      throw error;
    }
  }

  /**
   * Buffers the whole feed via ReleaseChecks.copyFeed and requires a top-level schema of 1. A
   * missing schema or releases key throws JSONException from getInt or getJSONArray.
   */
  private static JSONArray feed() throws Exception {
    HttpURLConnection connection = get("/api/releases?channel=stable");
    try (InputStream input = connection.getInputStream();
         ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      ReleaseChecks.copyFeed(input, output);
      JSONObject feed =
          new JSONObject(output.toString(StandardCharsets.UTF_8.name()));
      if (feed.getInt("schema") != 1) throw new IOException("invalid_release_feed");
      return feed.getJSONArray("releases");
    } finally {
      connection.disconnect();
    }
  }

  /**
   * The archive must have the same package name, a versionName equal to the advertised version,
   * and a strictly higher version code; installed code 51 against archive code 51 fails as
   * incompatible_update. Signers are compared as sets of equal size, so their order does not
   * matter.
   */
  private static void verifyPackage(Context context, File apk, String version)
      throws Exception {
    PackageManager packages = context.getPackageManager();
    PackageInfo installed = packages.getPackageInfo(
        context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
    PackageInfo update = packages.getPackageArchiveInfo(
        apk.getAbsolutePath(), PackageManager.GET_SIGNING_CERTIFICATES);
    if (update == null
        || !installed.packageName.equals(update.packageName)
        || !version.equals(update.versionName)
        || installed.getLongVersionCode() >= update.getLongVersionCode()
        || installed.signingInfo == null
        || update.signingInfo == null) {
      throw new IOException("incompatible_update");
    }
    Signature[] current = installed.signingInfo.getApkContentsSigners();
    Signature[] replacement = update.signingInfo.getApkContentsSigners();
    if (current == null || current.length == 0
        || replacement == null || replacement.length != current.length
        || !new HashSet<>(Arrays.asList(current))
            .equals(new HashSet<>(Arrays.asList(replacement)))) {
      throw new IOException("update_signer_mismatch");
    }
  }

  /**
   * Returns the stored version only when it is newer than 0.2.51, the hash is 64 lowercase hex
   * characters, and the matching APK exists; otherwise it returns an empty string. The regex also
   * keeps the file name to hex characters plus ".apk" inside the ready directory.
   */
  static String ready(Context context) {
    SharedPreferences prefs = prefs(context);
    String version = prefs.getString("version", "");
    String hash = prefs.getString("hash", "");
    return ReleaseChecks.newer(version, "0.2.51")
        && hash.matches("[a-f0-9]{64}")
        && apk(context, hash).isFile() ? version : "";
  }

  /**
   * A ready version forces the phase to "ready" whatever phase is stored; checked_at stays 0 until
   * a check has succeeded.
   */
  static JSONObject status(Context context) {
    SharedPreferences prefs = prefs(context);
    String version = ready(context);
    try {
      return new JSONObject()
          .put("version", version)
          .put("installed_version", "0.2.51")
          .put("phase", version.isEmpty() ? prefs.getString("phase", "idle") : "ready")
          .put("error_code", prefs.getString("error_code", ""))
          .put("checked_at", prefs.getLong("last_ok", 0));
    } catch (JSONException error) {
      throw new IllegalStateException(error);
    }
  }

  static String refresh(Context context) throws Exception {
    return refresh(context, false);
  }

  /**
   * Sorts failures into "network" by exception type, "verification" by known message, else
   * "download". It records the code with phase "error" and rethrows. String.valueOf turns a null
   * message into "null", so such errors keep their type-based code.
   */
  static synchronized String refresh(Context context, boolean force) throws Exception {
    try {
      return refreshChecked(context, force);
    } catch (Exception error) {
      String code = error instanceof UnknownHostException
          || error instanceof SocketException
          || error instanceof SocketTimeoutException
          || error instanceof SSLException ? "network" : "download";
      String message = String.valueOf(error.getMessage());
      if (message.equals("update_signer_mismatch")
          || message.equals("incompatible_update")
          || message.equals("update_checksum_mismatch")
          || message.equals("invalid_update_manifest")) code = "verification";
      prefs(context).edit()
          .putString("phase", "error").putString("error_code", code).apply();
      throw error;
    }
  }

  private static String refreshChecked(Context context, boolean force) throws Exception {
    SharedPreferences prefs = prefs(context);
    long elapsed = System.currentTimeMillis() - prefs.getLong("last_ok", 0);
    // The elapsed >= 0 test matters when last_ok lies in the future, for example after a clock
    // change. Elapsed is then negative, and the check runs instead of being skipped.
    if (!force && elapsed >= 0 && elapsed < CHECK_INTERVAL) return ready(context);
    prefs.edit().putString("phase", "checking").putString("error_code", "").apply();

    JSONArray releases = feed();
    JSONObject selected = null;
    // Only schema 1, android, stable entries count. An entry replaces the best so far only when
    // strictly newer, starting from the installed 0.2.51, so ties keep the earlier entry. If
    // nothing is newer, selected stays null.
    for (int index = 0; index < releases.length(); index++) {
      JSONObject release = releases.optJSONObject(index);
      if (release == null
          || release.optInt("schema") != 1
          || !"android".equals(release.optString("platform"))
          || !"stable".equals(release.optString("channel"))) continue;
      if (ReleaseChecks.newer(
          release.optString("version"),
          selected == null ? "0.2.51" : selected.getString("version"))) {
        selected = release;
      }
    }

    String keep = "";
    if (selected != null) {
      prefs.edit().putString("phase", "downloading").apply();
      String version = selected.getString("version");
      String hash = selected.getString("sha256");
      long bytes = selected.getLong("bytes");
      String path = ReleaseChecks.apkPath(
          version, hash, bytes,
          selected.getString("filename"), selected.getString("url"));
      File target = apk(context, hash);
      // Downloads again unless the file has the expected length and the preferences already mark
      // this version and hash as ready.
      if (!target.isFile() || target.length() != bytes
          || !version.equals(ready(context))
          || !hash.equals(prefs.getString("hash", ""))) {
        Files.createDirectories(directory(context).toPath());
        // The temp file sits in the parent of the ready directory, so the cleanup loop below never
        // sees an unfinished download.
        File partial = File.createTempFile(
            "fetch-", ".apk", directory(context).getParentFile());
        try {
          HttpURLConnection connection = get(path);
          try (InputStream input = connection.getInputStream();
               FileOutputStream output = new FileOutputStream(partial)) {
            ReleaseChecks.verifiedCopy(input, output, bytes, hash);
          } finally {
            connection.disconnect();
          }
          // Package checks run on the partial file, so a file reaches the ready directory only
          // after both hash and signer checks pass.
          verifyPackage(context, partial, version);
          Files.move(partial.toPath(), target.toPath(),
              StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
          // After a successful move this delete finds nothing. After any exception it removes the
          // partial download.
          partial.delete();
        }
      }
      // Preferences are written only after the move, so ready() never points at a missing file for
      // this version.
      prefs.edit()
          .putString("version", version)
          .putString("hash", hash)
          .putLong("bytes", bytes)
          .apply();
      keep = target.getName();
    } else {
      prefs.edit().remove("version").remove("hash").remove("bytes").apply();
    }

    // Removes every file in the ready directory except the kept APK. When nothing was selected,
    // keep is empty and all files go.
    File[] files = directory(context).listFiles();
    if (files != null) for (File file : files) {
      if (!file.getName().equals(keep)) file.delete();
    }
    prefs.edit()
        .putLong("last_ok", System.currentTimeMillis())
        .putString("phase", selected == null ? "up_to_date" : "ready")
        .putString("error_code", "")
        .apply();
    return ready(context);
  }

  /**
   * Re-checks the stored APK's size and hash with no output stream, and deletes the file on
   * IOException so ready() returns empty afterwards. Without install permission it returns the
   * settings screen instead, and the caller has to ask again afterwards.
   */
  static synchronized Intent installIntent(Activity activity) throws Exception {
    String version = ready(activity);
    if (version.isEmpty()) throw new IOException("update_missing");
    SharedPreferences prefs = prefs(activity);
    String hash = prefs.getString("hash", "");
    File apk = apk(activity, hash);
    long bytes = prefs.getLong("bytes", 0);
    try (InputStream input = new FileInputStream(apk)) {
      ReleaseChecks.verifiedCopy(input, null, bytes, hash);
    } catch (IOException error) {
      apk.delete();
      throw error;
    }
    verifyPackage(activity, apk, version);
    PackageManager packages = activity.getPackageManager();
    if (!packages.canRequestPackageInstalls()) {
      return new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
          Uri.parse("package:" + activity.getPackageName()));
    }
    // The authority is the package name plus ".updates"; FileProvider throws unless a provider
    // with that authority can serve this cache path.
    Uri content = FileProvider.getUriForFile(
        activity, activity.getPackageName() + ".updates", apk);
    Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(content, MIME)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    // Clip data carries the content URI so the read grant flag also covers it.
    intent.setClipData(ClipData.newRawUri("VelraVex", content));
    return intent;
  }
}
