/*
 * Robolectric tests for the app's update path and for the release checks it relies on. Before each
 * test the velravex.updates system property points at an UpdateServer that serves the release
 * folder. The tests call check_update, update_status and install_update on the page, then check
 * the status JSON, the files kept under the cache's lora-updates/ready folder and the intents the
 * activity starts. runJob starts UpdateJob directly, as the scheduler would, and the last test
 * calls ReleaseChecks' static methods without any server.
 */
package com.velravex.android;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowJobService;

import standin.Phone;
import standin.UpdateServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UpdateTest extends AppTest {
  /**
   * The release every successful check is expected to report as 0.2.52, and whose bytes the
   * installer must receive unchanged; it needs the velravex.release.folder property.
   */
  private static final File APK = new File(System.getProperty("velravex.release.folder"), "velravex-0.2.52.apk");
  private static UpdateServer releases;

  @Before
  public void releases() throws Exception {
    // Static and created only on the first run, so every test in the class shares one server on
    // one port.
    if (releases == null) releases = new UpdateServer(APK.getParentFile());
    // Reset before each test because several tests point the property at other servers.
    System.setProperty("velravex.updates", releases.origin());
  }

  /**
   * page.call returns an array whose first element is the call's result; here that is the update
   * status JSON.
   */
  private JSONObject check() throws Exception { return (JSONObject) page.call("check_update", "{}")[0]; }

  private void runJob() throws Exception {
    UpdateJob service = Robolectric.buildService(UpdateJob.class).create().get();
    // The test requires onStartJob to return true, meaning the job keeps working after the call
    // returns.
    assertTrue(service.onStartJob(null));
    ShadowJobService shadow = (ShadowJobService) shadowOf(service);
    // Polls up to 4000 times at 5 ms, about 20 s, for jobFinished; on timeout it returns quietly
    // and the caller's assertions report the failure.
    for (int wait = 0; wait < 4000 && !shadow.getIsJobFinished(); wait++) Thread.sleep(5);
  }

  private File[] ready() { return new File(activity.getCacheDir(), "lora-updates/ready").listFiles(); }

  @Test
  public void checkDownloadsAndVerifiesTheNewRelease() throws Exception {
    JSONObject status = check();
    assertEquals("ready", status.getString("phase"));
    assertEquals("0.2.52", status.getString("version"));
    // update_status must repeat exactly the status the last check produced.
    assertEquals(status.toString(), page.call("update_status", "{}")[0].toString());
  }

  @Test
  public void installAsksForUnknownSourcesThenOpensTheInstaller() throws Exception {
    // The check comes first so that a verified file is ready before the install is requested.
    check();
    page.call("install_update", "{}");
    Intent settings = nextPicker().intent;
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
    // Only after the permission is granted and the settings screen returns RESULT_OK is the
    // installer expected to start.
    shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
    shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
    // A one-element array, because the lambda passed to until can only assign into an effectively
    // final holder.
    Intent[] install = {null};
    until(() -> (install[0] = shadowOf(activity).getNextStartedActivity()) != null
        && Intent.ACTION_VIEW.equals(install[0].getAction()));
    // The installer gets a content URI from the app's own provider, and reading it must give the
    // release file byte for byte.
    assertEquals("com.velravex.android.updates", install[0].getData().getAuthority());
    assertArrayEquals(Files.readAllBytes(APK.toPath()),
        activity.getContentResolver().openInputStream(install[0].getData()).readAllBytes());
  }

  @Test
  public void anotherSignerIsRefusedAndNothingIsKept() throws Exception {
    // After Phone.install with "other", verification must fail and no file may stay in the ready
    // folder.
    Phone.install(activity, "other");
    JSONObject status = check();
    assertEquals("error", status.getString("phase"));
    assertEquals("verification", status.getString("error_code"));
    assertEquals(0, ready().length);
  }

  @Test
  public void aChangedReleaseFileFailsVerification() throws Exception {
    File folder = Files.createTempDirectory("releases").toFile();
    File copy = new File(folder, APK.getName());
    Files.copy(APK.toPath(), copy.toPath());
    UpdateServer changed = new UpdateServer(folder);
    byte[] bytes = Files.readAllBytes(copy.toPath());
    // Flips the lowest bit of the middle byte, which leaves the size the same, so only the digest
    // check can catch the change.
    bytes[bytes.length / 2] ^= 1;
    Files.write(copy.toPath(), bytes);
    System.setProperty("velravex.updates", changed.origin());
    assertEquals("verification", check().getString("error_code"));
    changed.stop();
  }

  @Test
  public void nothingNewerIsUpToDateAndEmptiesTheFolder() throws Exception {
    // The first check fills the ready folder, so the later empty assertion shows that an
    // up-to-date answer deletes the kept file.
    check();
    System.setProperty("velravex.updates", noUpdates.origin());
    assertEquals("up_to_date", check().getString("phase"));
    assertEquals(0, ready().length);
  }

  @Test
  public void onlyForcedChecksCallTheServerWithinAMinute() throws Exception {
    check();
    UpdateServer down = new UpdateServer(Files.createTempDirectory("down").toFile());
    // Stopped at once, so its origin refuses connections and any request to it fails.
    down.stop();
    System.setProperty("velravex.updates", down.origin());
    runJob();
    // The job runs within a minute of the good check and leaves the ready status in place, while
    // the forced check right after it reports a network error.
    assertEquals("ready", ((JSONObject) page.call("update_status", "{}")[0]).getString("phase"));
    assertEquals("network", check().getString("error_code"));
    page.scripts.clear();
    // Moving the main looper past a minute lets the next check run, and the event it sends to the
    // page must carry the network error.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
    until(this::updateEventSeen);
    assertTrue(page.scripts.get(page.scripts.size() - 1).contains("\"error_code\":\"network\""));
  }

  @Test
  public void theStartSchedulesTheJobAndTheJobRefreshes() throws Exception {
    JobInfo job = activity.getSystemService(JobScheduler.class).getPendingJob(UpdateJob.ID);
    assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());
    assertTrue(job.isPeriodic());
    // Zeroes the stored last_ok time before the job runs; afterwards AndroidUpdates.ready must
    // name 0.2.52.
    activity.getSharedPreferences("ota", 0).edit().putLong("last_ok", 0).commit();
    runJob();
    assertEquals("0.2.52", AndroidUpdates.ready(activity));
  }

  @Test
  public void releaseChecksRefuseBadReleases() throws Exception {
    assertTrue(ReleaseChecks.newer("0.2.52", "0.2.51"));
    // Parts compare as numbers: 10 beats 9, which a string comparison would get wrong.
    assertTrue(ReleaseChecks.newer("0.10.0", "0.9.9"));
    // A missing part counts as lower, so 1.0.1 is newer than 1.0.
    assertTrue(ReleaseChecks.newer("1.0.1", "1.0"));
    assertFalse(ReleaseChecks.newer("0.2.51", "0.2.51"));
    assertFalse(ReleaseChecks.newer("0.2.50", "0.2.51"));
    // Malformed versions give false instead of throwing.
    for (String malformed : new String[]{"", "1.x", "1..2", "v1.0", "1.0-beta"}) {
      assertFalse(malformed, ReleaseChecks.newer(malformed, "0.0.1"));
    }
    String hash = "a".repeat(64), origin = AndroidUpdates.server();
    // Arguments are version, SHA-256 hex, size, file name and URL; when all are valid the URL's
    // path is returned.
    assertEquals("/files/v.apk", ReleaseChecks.apkPath("0.2.52", hash, 10, "v.apk", origin + "/files/v.apk"));
    // Each row breaks one rule: a non-numeric version, an uppercase hash, a non-.apk name, a name
    // with "..", another host, a path that doesn't match the name, and a URL whose "@" turns the
    // origin into user info before another host.
    String[][] bad = {{"0.2.x", hash, "v.apk", origin + "/v.apk"}, {"0.2.52", "A".repeat(64), "v.apk", origin + "/v.apk"},
        {"0.2.52", hash, "v.zip", origin + "/v.zip"}, {"0.2.52", hash, "../v.apk", origin + "/../v.apk"},
        {"0.2.52", hash, "v.apk", "https://elsewhere.example/v.apk"}, {"0.2.52", hash, "v.apk", origin + "/w.apk"},
        {"0.2.52", hash, "v.apk", origin + "@evil.example/v.apk"}};
    for (String[] entry : bad) {
      assertEquals("invalid_update_manifest", assertThrows(IOException.class,
          () -> ReleaseChecks.apkPath(entry[0], entry[1], 10, entry[2], entry[3])).getMessage());
    }
    // A size of 0 is refused as well.
    assertThrows(IOException.class, () -> ReleaseChecks.apkPath("0.2.52", hash, 0, "v.apk", origin + "/v.apk"));

    byte[] data = "release".getBytes();
    String sha = "a4d451ec23463726f72c43d64c710968f6b602cd653b4de8adee1b556240a829";
    ByteArrayOutputStream copy = new ByteArrayOutputStream();
    ReleaseChecks.verifiedCopy(new ByteArrayInputStream(data), copy, data.length, sha);
    assertArrayEquals(data, copy.toByteArray());
    // A length one too long, a length one too short and a wrong digest each give
    // update_checksum_mismatch.
    for (Object[] wrong : new Object[][]{{data.length + 1L, sha}, {data.length - 1L, sha}, {(long) data.length, hash}}) {
      assertEquals("update_checksum_mismatch", assertThrows(IOException.class, () -> ReleaseChecks.verifiedCopy(
          new ByteArrayInputStream(data), null, (Long) wrong[0], (String) wrong[1])).getMessage());
    }
    // A feed one byte over 1 MiB must be refused.
    assertThrows(IOException.class, () -> ReleaseChecks.copyFeed(new ByteArrayInputStream(new byte[1024 * 1024 + 1]),
        new ByteArrayOutputStream()));
  }
}
