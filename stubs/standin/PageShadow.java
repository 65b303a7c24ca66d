package standin;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Host fix for the page's side: no JavaScript runs under Robolectric and its WebView keeps only
 * the last script, so every script that the app evaluates is kept here for the page stand-in.
 */
@Implements(WebView.class)
public class PageShadow extends ShadowWebView {
  public static final BlockingQueue<String> SCRIPTS = new LinkedBlockingQueue<>();

  @Implementation
  protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    SCRIPTS.add(script);
    super.evaluateJavascript(script, callback);
  }
}
