package com.velravex.android;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.util.Map;

/**
 * Shows the chat or work surface of the assistant server with the workspace cookie that the
 * broker of MainActivity hands over. It runs in its own process, where cookies stay on.
 */
public class WebWorkspaceActivity extends Activity {
    static {
        // Once per process, before its first WebView.
        WebView.setDataDirectorySuffix("workspace");
    }

    /** The account whose web data this process holds. */
    private static String servedAccount;

    private WebView web;

    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle state) {
        super.onCreate(state);
        web = new WebView(this);
        web.setBackgroundColor(Color.rgb(16, 20, 22));
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true keeps links that leave the assistant origin out of this view.
                return !request.getUrl().toString().startsWith(ApiClient.ORIGIN + "/");
            }
        });
        setContentView(web);
        String surface = getIntent().getStringExtra("surface");
        String account = getIntent().getStringExtra("account");
        String locale = getIntent().getStringExtra("ui_locale");
        ResultReceiver broker = getIntent().getParcelableExtra("broker");
        if (broker == null || account == null) { unavailable(); return; }
        Bundle request = new Bundle();
        request.putParcelable("reply", new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override protected void onReceiveResult(int code, Bundle data) {
                if (isDestroyed()) return;
                if (code != 1 || data == null || data.getString("cookie") == null) { unavailable(); return; }
                CookieManager cookies = CookieManager.getInstance();
                cookies.setAcceptCookie(true);
                if (!account.equals(servedAccount)) {
                    // Another session: the web data of the last one goes first.
                    cookies.removeAllCookies(null);
                    WebStorage.getInstance().deleteAllData();
                    servedAccount = account;
                }
                cookies.setCookie(ApiClient.ORIGIN, data.getString("cookie"));
                cookies.flush();
                web.loadUrl(ApiClient.ORIGIN + "/" + surface, Map.of("X-Lora-UI-Language", locale));
            }
        });
        broker.send(0, request);
    }

    private void unavailable() {
        Toast.makeText(this, UiLanguage.text(this, "Рабочее пространство недоступно"),
                Toast.LENGTH_LONG).show();
        finish();
    }

    @Override protected void onDestroy() {
        web.destroy();
        super.onDestroy();
    }
}
