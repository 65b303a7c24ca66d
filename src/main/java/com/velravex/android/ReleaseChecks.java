/*
 * Holds the checks on the update path. copyFeed caps how much of a release feed is copied, and
 * newer compares dotted version numbers. apkPath validates a release entry and reduces its URL to
 * a path under the update server, and verifiedCopy streams an APK while checking its exact size
 * and SHA-256.
 */
package com.velravex.android;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

/** The checks that a release feed, a release entry and a downloaded APK must pass. */
final class ReleaseChecks {
  /**
   * One to four dot-separated parts of at most nine digits each, so every part parses into a long
   * without overflow.
   */
  private static final String VERSION = "[0-9]{1,9}(?:\\.[0-9]{1,9}){0,3}";
  private static final long MAX_FEED = 1024 * 1024, MAX_APK = 512L * 1024 * 1024;

  private ReleaseChecks() {}

  /**
   * The running total is checked before each write, so the chunk that crosses 1 MiB is never
   * written, though the chunks before it already are.
   */
  static void copyFeed(InputStream input, OutputStream output) throws IOException {
    byte[] buffer = new byte[16 * 1024];
    long total = 0;
    int count;
    while ((count = input.read(buffer)) != -1) {
      total += count;
      if (total > MAX_FEED) throw new IOException("invalid_release_feed");
      output.write(buffer, 0, count);
    }
  }

  static boolean newer(String candidate, String current) {
    if (!candidate.matches(VERSION) || !current.matches(VERSION)) return false;
    String[] next = candidate.split("\\."), now = current.split("\\.");
    for (int index = 0; index < Math.max(next.length, now.length); index++) {
      // A missing part counts as 0: 1.2 against 1.2.0 is equal and gives false, while 1.10 against
      // 1.9 compares 10 with 9 and gives true.
      long left = index < next.length ? Long.parseLong(next[index]) : 0;
      long right = index < now.length ? Long.parseLong(now[index]) : 0;
      if (left != right) return left > right;
    }
    return false;
  }

  static String apkPath(String version, String sha256, long bytes, String filename, String url)
      throws IOException {
    String origin = AndroidUpdates.server();
    // The segment pattern alone would accept . or .. as a segment. Because the URL must end in the
    // .apk filename, any such segment sits between two slashes, where the contains checks catch
    // it.
    if (!version.matches(VERSION) || !sha256.matches("[0-9a-f]{64}") || bytes <= 0 || bytes > MAX_APK
        || !filename.matches("[A-Za-z0-9._-]{1,120}\\.apk") || filename.startsWith(".")
        || !url.startsWith(origin + "/") || !url.endsWith("/" + filename)
        || !url.substring(origin.length()).matches("(?:/[A-Za-z0-9._-]+)+")
        || url.contains("/../") || url.contains("/./")) {
      throw new IOException("invalid_update_manifest");
    }
    return url.substring(origin.length());
  }

  static void verifiedCopy(InputStream input, OutputStream output, long bytes, String sha256)
      throws Exception {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    byte[] buffer = new byte[64 * 1024];
    long total = 0;
    int count;
    while ((count = input.read(buffer)) != -1) {
      total += count;
      // Bytes reach output before the hash is known, so when this or the final check throws,
      // output already holds unverified data.
      if (total > bytes) throw new IOException("update_checksum_mismatch");
      digest.update(buffer, 0, count);
      if (output != null) output.write(buffer, 0, count);
    }
    StringBuilder hex = new StringBuilder();
    // Lowercase hex, matching the lowercase form that apkPath requires of sha256.
    for (byte value : digest.digest()) hex.append(String.format("%02x", value));
    if (total != bytes || !hex.toString().equals(sha256)) throw new IOException("update_checksum_mismatch");
  }
}
