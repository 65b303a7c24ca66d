package standin;

import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.velravex.android.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.json.JSONTokener;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the bundled page's script, which can't run under Robolectric: it calls
 * LoraNative.invoke with fresh ids, takes in every script that the activity evaluates, and
 * acknowledges each stream event with streamAck as ui/app.js does.
 */
public final class Page {
  public final WebView web;
  public final MainActivity.Bridge bridge;
  /** Every script that the activity evaluated, in order. */
  public final List<String> scripts = new ArrayList<>();
  public boolean acknowledge = true;
  public Consumer<String> printer = script -> {};
  private final Map<String, Object[]> replies = new HashMap<>();
  private int next;

  public Page(MainActivity activity) {
    ViewGroup host = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    web = (WebView) host.getChildAt(0);
    bridge = (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("LoraNative");
  }

  public String invoke(String command, String body) {
    String id = "call-" + (++next);
    bridge.invoke(id, command, body);
    return id;
  }

  /** Invokes and waits up to 20 seconds: the reply's result and error, as __nativeReply got them. */
  public Object[] call(String command, String body) throws Exception { return await(invoke(command, body), 20_000); }

  public Object[] await(String id, long millis) throws Exception {
    long end = System.currentTimeMillis() + millis;
    while (!replies.containsKey(id) && System.currentTimeMillis() < end) {
      pump();
      Thread.sleep(5);
    }
    return replies.remove(id);
  }

  /** Runs what waits on the main thread and takes in the scripts that came. */
  public void pump() throws Exception {
    shadowOf(Looper.getMainLooper()).idle();
    String script;
    while ((script = PageShadow.SCRIPTS.poll()) != null) {
      scripts.add(script);
      printer.accept(script);
      if (script.startsWith("window.__nativeReply(")) {
        Object[] values = arguments(script, 3);
        replies.put((String) values[0], new Object[]{values[1], values[2]});
      } else if (acknowledge && script.startsWith("window.__nativeEvent(")) {
        bridge.streamAck((String) arguments(script, 1)[0]);
      }
    }
  }

  /** The WebView's request of url, answered by the activity's own WebViewClient. */
  public WebResourceResponse load(String url, Map<String, String> headers) {
    WebResourceRequest request = new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return true; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return headers; }
    };
    return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request);
  }

  /** The page's request for the microphone or camera; answer says how the app answered it. */
  public static final class Ask extends PermissionRequest {
    private final String[] resources;
    public volatile String answer = "";

    public Ask(String... resources) { this.resources = resources; }

    @Override public Uri getOrigin() { return Uri.parse("https://appassets.androidplatform.net/"); }
    @Override public String[] getResources() { return resources; }
    @Override public void grant(String[] granted) { answer = "granted"; }
    @Override public void deny() { answer = "denied"; }
  }

  /** The first count JSON arguments of a call script. */
  public static Object[] arguments(String script, int count) throws Exception {
    JSONTokener tokener = new JSONTokener(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
    Object[] values = new Object[count];
    for (int index = 0; index < count; index++) {
      if (index > 0) tokener.nextClean();
      Object value = tokener.nextValue();
      values[index] = value == JSONObject.NULL ? null : value;
    }
    return values;
  }
}
