/*
 * Covers what MainActivity does at start and on simple page commands. That includes serving the
 * bundled assets, saving and restoring the appearance, keeping the screen on during a call,
 * opening web links, exiting, refusing unknown commands, and answering the page's camera and
 * microphone requests.
 */
package com.velravex.android;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceResponse;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import standin.Page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTest {
  private static final String ASSETS = "https://appassets.androidplatform.net";

  @Test
  public void servesTheBundledPageAndDeniesEverythingElse() throws Exception {
    WebResourceResponse page = this.page.load(ASSETS + "/ui/index.html", Map.of());
    assertEquals(200, page.getStatusCode());
    assertEquals("text/html", page.getMimeType());
    // The page is served with a Content-Security-Policy that limits scripts to its own origin.
    assertTrue(page.getResponseHeaders().get("Content-Security-Policy").contains("script-src 'self'"));
    assertTrue(new String(page.getData().readAllBytes()).contains("app.js"));
    assertEquals(200, this.page.load(ASSETS + "/ui/app.js", Map.of()).getStatusCode());
    // Another host, and a path that climbs out of ui with .., are both refused with 403.
    assertEquals(403, this.page.load("https://example.com/ui/index.html", Map.of()).getStatusCode());
    assertEquals(403, this.page.load(ASSETS + "/ui/../secret", Map.of()).getStatusCode());
  }

  @Test
  public void appearanceIsSavedAppliedAndRestoredAtStart() throws Exception {
    Object[] reply = page.call("appearance", "{\"theme\":\"light\"}");
    assertEquals(true, ((JSONObject) reply[0]).get("ok"));
    // The status bar turns to the light colour once the main thread has run.
    page.pump();
    assertEquals(Color.parseColor("#F3F7FA"), activity.getWindow().getStatusBarColor());
    // An unknown theme is refused with appearance as the error.
    assertEquals("appearance", page.call("appearance", "{\"theme\":\"blue\"}")[1]);
    // A second activity built from scratch reads the saved theme, so its content host starts with
    // the light background.
    MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
    ViewGroup host = (ViewGroup) ((ViewGroup) restarted.findViewById(android.R.id.content)).getChildAt(0);
    assertEquals(Color.parseColor("#F3F7FA"), ((ColorDrawable) host.getBackground()).getColor());
  }

  @Test
  public void callStateKeepsTheScreenOn() throws Exception {
    page.call("call_state", "{\"active\":true}");
    page.pump();
    // FLAG_KEEP_SCREEN_ON is set while a call is active and cleared when the call ends.
    assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    page.call("call_state", "{\"active\":false}");
    page.pump();
    assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  @Test
  public void openWebSourceOpensOnlyPlainWebLinks() throws Exception {
    Object[] reply = page.call("open_web_source", "{\"url\":\"https://example.org/a?b=1\"}");
    assertNull(reply[1]);
    Intent browser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    assertEquals("https://example.org/a?b=1", browser.getDataString());
    // The link opens as a browsable VIEW intent with the URL unchanged.
    assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
    // A javascript: URL and a URL with credentials are both refused with invalid_web_source.
    assertEquals("invalid_web_source", page.call("open_web_source", "{\"url\":\"javascript:alert(1)\"}")[1]);
    assertEquals("invalid_web_source", page.call("open_web_source", "{\"url\":\"https://me:pw@example.org/\"}")[1]);
  }

  @Test
  public void exitFinishesAndUnknownCommandsAreRefused() throws Exception {
    // A command the bridge does not know is refused with an error rather than ignored.
    assertEquals("command_not_allowed", page.call("format_disk", "{}")[1]);
    page.call("exit", "{}");
    page.pump();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void cameraAndMicrophoneAreGrantedAskedForOrDenied() throws Exception {
    Page.Ask other = new Page.Ask(PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID);
    // A resource other than the camera or microphone is denied without asking.
    shadowOf(page.web).getWebChromeClient().onPermissionRequest(other);
    page.pump();
    assertEquals("denied", other.answer);

    Page.Ask camera = new Page.Ask(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
    shadowOf(page.web).getWebChromeClient().onPermissionRequest(camera);
    page.pump();
    // A camera request without the permission asks Android with request code 21, and the denial is
    // passed on to the page's request.
    assertEquals(21, shadowOf(activity).getLastRequestedPermission().requestCode);
    activity.onRequestPermissionsResult(21, new String[]{Manifest.permission.CAMERA},
        new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
    assertEquals("denied", camera.answer);

    // With RECORD_AUDIO already granted, the microphone request is granted without asking.
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    Page.Ask microphone = new Page.Ask(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
    shadowOf(page.web).getWebChromeClient().onPermissionRequest(microphone);
    page.pump();
    assertEquals("granted", microphone.answer);
  }
}
