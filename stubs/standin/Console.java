package standin;

import android.app.Activity;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Toast;

import com.velravex.android.MainActivity;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowJobService;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the bundled page and the person using the phone, which Robolectric can't run: it
 * starts both server stand-ins and MainActivity as Android does, then plays the steps of a file,
 * one a line, and prints everything that the app does towards the page and the phone. Not part of
 * the test suite; the README's start command runs it:
 * mvn -q test -Dtest=Console -Dsteps=FILE [-Daccount=login:password]
 */
@RunWith(RobolectricTestRunner.class)
public class Console {
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private Page page;
  private ShadowActivity.IntentForResult picker;
  private Intent workspace;
  private boolean resumed = true;
  private String state = "", toast = "";

  @Test
  public void run() throws Exception {
    String[] account = System.getProperty("account", "ada:lovelace").split(":", 2);
    AssistantServer assistant = new AssistantServer(Map.of(account[0], account[1]));
    UpdateServer updates = new UpdateServer(new File(System.getProperty("velravex.release.folder")));
    System.setProperty("velravex.origin", assistant.origin());
    System.setProperty("velravex.updates", updates.origin());
    print("assistant stand-in at " + assistant.origin() + " with account " + account[0]);
    print("update stand-in at " + updates.origin());
    Phone.setUp(RuntimeEnvironment.getApplication());
    ShadowAudioTrack.addAudioDataListener((track, data, format) ->
        print("audio: " + data.length + " bytes written at " + format.getSampleRate() + " Hz"));
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    page = new Page(activity);
    page.printer = script -> print("page: " + script);
    settle(500);
    for (String line : Files.readAllLines(Path.of(System.getProperty("steps")))) {
      line = line.trim();
      if (line.isEmpty() || line.startsWith("#")) continue;
      print("> " + line);
      try {
        step(line);
      } catch (Exception error) {
        print("step failed: " + error);
      }
      settle(300);
    }
    settle(1000);
    assistant.stop();
    updates.stop();
  }

  private void step(String line) throws Exception {
    String[] parts = line.split("\\s+", 2);
    String rest = parts.length > 1 ? parts[1].trim() : "";
    switch (parts[0]) {
      case "load":
        load(rest);
        break;
      case "pick":
      case "cancel":
        if (picker == null) { print("no picker is open"); return; }
        ShadowActivity.IntentForResult open = picker;
        picker = null;
        File file = parts[0].equals("pick") ? new File(rest).getAbsoluteFile() : null;
        int replies = replies();
        shadowOf(activity).receiveResult(open.intent, file == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
            file == null ? null : new Intent().setData(FilesProvider.uri(file)));
        for (int wait = 0; wait < 6000 && replies() == replies; wait++) settle(5);
        if (file != null && Intent.ACTION_CREATE_DOCUMENT.equals(open.intent.getAction())) {
          print("saved " + file + ": " + digest(Files.newInputStream(file.toPath())));
        }
        break;
      case "permission":
        String[] ask = rest.split("\\s+");
        Page.Ask request = new Page.Ask(ask[0].equals("audio") ? PermissionRequest.RESOURCE_AUDIO_CAPTURE
            : PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        shadowOf(page.web).getWebChromeClient().onPermissionRequest(request);
        settle(50);
        if (request.answer.isEmpty() && shadowOf(activity).getLastRequestedPermission() != null) {
          String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
          print("system dialog asks for " + String.join(", ", asked) + "; the person answers " + ask[1]);
          boolean grant = ask.length > 1 && ask[1].equals("grant");
          if (grant) shadowOf(activity.getApplication()).grantPermissions(asked);
          int[] results = new int[asked.length];
          Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
          activity.onRequestPermissionsResult(21, asked, results);
        }
        print("page's " + ask[0] + " request " + request.answer);
        break;
      case "allow-installs":
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        if (picker != null) {
          shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, null);
          picker = null;
        }
        settle(1000);
        break;
      case "pause":
        if (resumed) controller.pause();
        resumed = false;
        break;
      case "resume":
        if (!resumed) controller.resume();
        resumed = true;
        break;
      case "back":
        Phone.back(activity);
        break;
      case "destroy":
        if (resumed) controller.pause();
        resumed = false;
        controller.stop().destroy();
        break;
      case "job":
        runJob();
        break;
      case "workspace":
        openWorkspace();
        break;
      default:
        boolean background = rest.endsWith("&");
        if (background) rest = rest.substring(0, rest.length() - 1).trim();
        String id = page.invoke(parts[0], rest.isEmpty() ? "{}" : rest);
        ShadowActivity.IntentForResult before = picker;
        long end = System.currentTimeMillis() + 30_000;
        // A step waits for its reply, or for a picker or screen that the person must answer first.
        while (!background && page.await(id, 20) == null && picker == before) {
          if (System.currentTimeMillis() > end) { print("no reply to " + id + " in 30 s"); return; }
          settle(5);
        }
    }
  }

  private void load(String rest) throws Exception {
    String[] parts = rest.split("\\s+(?=[A-Za-z-]+:\\s)");
    Map<String, String> headers = new LinkedHashMap<>();
    for (int index = 1; index < parts.length; index++) {
      String[] header = parts[index].split(":\\s*", 2);
      headers.put(header[0], header[1].trim());
    }
    WebResourceResponse response = page.load("https://appassets.androidplatform.net" + parts[0], headers);
    print(response.getStatusCode() + " " + response.getReasonPhrase() + ", " + response.getMimeType() + ", "
        + response.getResponseHeaders());
    byte[] body = response.getData().readAllBytes();
    boolean text = body.length <= 400 && !new String(body, "UTF-8").matches("(?s).*[\\x00-\\x08].*");
    print(text ? "body: " + new String(body, "UTF-8") : "body: " + digest(new java.io.ByteArrayInputStream(body)));
  }

  private void runJob() throws Exception {
    for (JobInfo job : activity.getSystemService(JobScheduler.class).getAllPendingJobs()) {
      print("system runs job " + job.getId() + " (" + job.getService().getClassName() + ")");
      @SuppressWarnings("unchecked")
      Class<? extends Service> type = (Class<? extends Service>) Class.forName(job.getService().getClassName());
      android.app.job.JobService service = (android.app.job.JobService) Robolectric.buildService(type).create().get();
      service.onStartJob(null);
      ShadowJobService shadow = (ShadowJobService) shadowOf(service);
      for (int wait = 0; wait < 6000 && !shadow.getIsJobFinished(); wait++) Thread.sleep(5);
      print("job finished: " + shadow.getIsJobFinished());
    }
  }

  private void openWorkspace() throws Exception {
    if (workspace == null) { print("no workspace was started"); return; }
    Activity opened = Robolectric.buildActivity(Class.forName(workspace.getComponent().getClassName())
        .asSubclass(Activity.class), workspace).setup().get();
    workspace = null;
    WebView web = (WebView) ((ViewGroup) opened.findViewById(android.R.id.content)).getChildAt(0);
    for (int wait = 0; wait < 6000 && !opened.isFinishing() && shadowOf(web).getLastLoadedUrl() == null; wait++) settle(5);
    if (opened.isFinishing()) { print("workspace finished"); return; }
    String url = shadowOf(web).getLastLoadedUrl();
    print("workspace loads " + url + " with " + shadowOf(web).getLastAdditionalHttpHeaders());
    print("workspace cookie: " + CookieManager.getInstance().getCookie(url.replaceFirst("^http:", "https:")));
  }

  /** Runs the main thread for millis and prints what the app did meanwhile. */
  private void settle(long millis) throws Exception {
    long end = System.currentTimeMillis() + millis;
    do {
      page.pump();
      Intent started;
      while ((started = shadowOf(activity).getNextStartedActivity()) != null) describe(started);
      ShadowActivity.IntentForResult forResult;
      while ((forResult = shadowOf(activity).getNextStartedActivityForResult()) != null) {
        if (forResult.requestCode >= 0) picker = forResult;
      }
      Toast shown = ShadowToast.getLatestToast();
      if (shown != null && !ShadowToast.getTextOfLatestToast().equals(toast)) {
        toast = ShadowToast.getTextOfLatestToast();
        print("toast: " + toast);
      }
      String now = "keep screen on " + ((activity.getWindow().getAttributes().flags
          & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0) + ", status bar #"
          + Integer.toHexString(activity.getWindow().getStatusBarColor()) + ", finishing " + activity.isFinishing();
      if (!now.equals(state)) print("window: " + (state = now));
      Thread.sleep(5);
    } while (System.currentTimeMillis() < end);
  }

  private void describe(Intent intent) throws Exception {
    StringBuilder extras = new StringBuilder();
    Bundle bundle = intent.getExtras();
    if (bundle != null) for (String key : bundle.keySet()) {
      Object value = bundle.get(key);
      extras.append(' ').append(key).append('=').append(value instanceof String[] ? Arrays.toString((String[]) value) : value);
    }
    print("activity started: action=" + intent.getAction() + " data=" + intent.getData() + " type=" + intent.getType()
        + " component=" + (intent.getComponent() == null ? null : intent.getComponent().getShortClassName())
        + " extras:" + extras);
    Uri data = intent.getData();
    if (Intent.ACTION_VIEW.equals(intent.getAction()) && data != null && "content".equals(data.getScheme())) {
      print("installer reads " + data + ": " + digest(activity.getContentResolver().openInputStream(data)));
    }
    if (intent.getComponent() != null && intent.getComponent().getClassName().endsWith("WebWorkspaceActivity")) {
      workspace = intent;
    }
  }

  private int replies() {
    return (int) page.scripts.stream().filter(script -> script.startsWith("window.__nativeReply(")).count();
  }

  private static String digest(InputStream input) throws Exception {
    try (InputStream source = input) {
      byte[] bytes = source.readAllBytes();
      return bytes.length + " bytes, sha256 " + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }
  }

  private static void print(String line) {
    System.out.println(line);
    System.out.flush();
  }
}
