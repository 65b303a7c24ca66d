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
    Intent intent = null;
    for (int wait = 0; wait < 4000 && intent == null; wait++) {
      page.pump();
      intent = shadowOf(activity).getNextStartedActivity();
      Thread.sleep(5);
    }
    assertEquals(WebWorkspaceActivity.class.getName(), intent.getComponent().getClassName());
    WebWorkspaceActivity workspace = Robolectric.buildActivity(WebWorkspaceActivity.class, intent).setup().get();
    for (int wait = 0; wait < 4000 && !workspace.isFinishing() && lastUrl(workspace) == null; wait++) {
      page.pump();
      Thread.sleep(5);
    }
    return workspace;
  }

  private static String lastUrl(WebWorkspaceActivity workspace) {
    android.view.ViewGroup content = workspace.findViewById(android.R.id.content);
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
    String cookie = CookieManager.getInstance().getCookie(ApiClient.ORIGIN.replace("http:", "https:"));
    HttpURLConnection chat = (HttpURLConnection) new URL(ApiClient.ORIGIN + "/chat").openConnection();
    chat.setRequestProperty("Cookie", cookie);
    assertEquals(200, chat.getResponseCode());
    assertTrue(new String(chat.getInputStream().readAllBytes()).contains("chat of ada"));
  }

  @Test
  public void otherSurfacesAndSignedOutCallsAreRefused() throws Exception {
    assertEquals("unauthorized", page.call("web_workspace", "{\"surface\":\"chat\"}")[1]);
    login();
    assertEquals("unknown_surface", page.call("web_workspace", "{\"surface\":\"admin\"}")[1]);
    page.call("web_workspace", "{\"surface\":\"work\"}");
    page.call("logout", "{}");
    assertTrue(open().isFinishing());
  }
}
