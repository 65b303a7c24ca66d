/*
 * Tests the web_workspace page call. After a login, the call starts WebWorkspaceActivity, which
 * loads the server's /chat page with the UI language header and a session cookie placed in
 * CookieManager. Signed-out calls, unknown surfaces, and a logout made before the activity opens
 * are all refused.
 */
package com.velravex.android;

import android.content.Intent;
import android.webkit.CookieManager;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WorkspaceTest extends AppTest {
  private WebWorkspaceActivity open() throws Exception {
    Intent[] started = {null};
    // Waits for the activity the call starts and builds it from that same intent, as the system
    // would.
    until(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
    Intent intent = started[0];
    assertEquals(WebWorkspaceActivity.class.getName(), intent.getComponent().getClassName());
    WebWorkspaceActivity workspace = Robolectric.buildActivity(WebWorkspaceActivity.class, intent).setup().get();
    // Waits until the workspace either finishes or its WebView has loaded a URL, because both
    // outcomes happen asynchronously.
    until(() -> workspace.isFinishing() || lastUrl(workspace) != null);
    return workspace;
  }

  private static String lastUrl(WebWorkspaceActivity workspace) {
    android.view.ViewGroup content = workspace.findViewById(android.R.id.content);
    // The WebView is the first child of the content view.
    return shadowOf((android.webkit.WebView) content.getChildAt(0)).getLastLoadedUrl();
  }

  @Test
  public void chatOpensWithTheBrokeredCookie() throws Exception {
    login();
    page.call("set_language", "{\"language\":\"en\"}");
    page.call("web_workspace", "{\"surface\":\"chat\"}");
    WebWorkspaceActivity workspace = open();
    assertEquals(ApiClient.ORIGIN + "/chat", lastUrl(workspace));
    android.view.ViewGroup content = workspace.findViewById(android.R.id.content);
    assertEquals("en", shadowOf((android.webkit.WebView) content.getChildAt(0))
        .getLastAdditionalHttpHeaders().get("X-Lora-UI-Language"));
    // The cookie is looked up under the https form of the origin.
    String cookie = CookieManager.getInstance().getCookie(ApiClient.ORIGIN.replace("http:", "https:"));
    // Sending that cookie straight to the server proves it is a session the server issued, and
    // "chat of ada" ties it to the logged-in account.
    HttpURLConnection chat = (HttpURLConnection) new URL(ApiClient.ORIGIN + "/chat").openConnection();
    chat.setRequestProperty("Cookie", cookie);
    assertEquals(200, chat.getResponseCode());
    assertTrue(new String(chat.getInputStream().readAllBytes()).contains("chat of ada"));
  }

  @Test
  public void otherSurfacesAndSignedOutCallsAreRefused() throws Exception {
    // The second element of the call's result carries the error code.
    assertEquals("unauthorized", page.call("web_workspace", "{\"surface\":\"chat\"}")[1]);
    login();
    assertEquals("unknown_surface", page.call("web_workspace", "{\"surface\":\"admin\"}")[1]);
    page.call("web_workspace", "{\"surface\":\"work\"}");
    // Logging out after the call but before the activity opens must make the workspace finish
    // instead of loading.
    page.call("logout", "{}");
    assertTrue(open().isFinishing());
  }
}
