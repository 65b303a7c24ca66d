/*
 * Hosts a single-page UI in a WebView loaded from a fixed HTTPS origin, serving packaged assets
 * under /ui/ and proxied media under /media/ and answering every other request with an empty 403.
 * Page scripts call Bridge.invoke with an id, a command and a JSON body; the work runs on a shared
 * thread pool and the outcome returns through reply, which posts a call to window.__nativeReply on
 * the main thread. Streams push events through window.__nativeEvent, paced by per-id semaphores
 * that streamAck refills. File pickers and permission prompts pass state between the bridge and
 * activity callbacks through single-slot fields, so only one of each can be outstanding at a time.
 * Lifecycle callbacks drive the periodic update check and send background, foreground and back
 * events to the page.
 */
package com.velravex.android;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Origin the page is loaded from; local() accepts a URL only when its host matches
     * ORIGIN_AUTHORITY over https on the default port.
     */
    private static final String ORIGIN = "https://appassets.androidplatform.net";
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult; the
     * permission prompt uses the separate code 21.
     */
    private static final int PICK_ATTACHMENT = 43, SAVE_ARTIFACT = 42, UNKNOWN_SOURCES = 44;

    private WebView web;
    private FrameLayout host;
    private ApiClient api;
    private AudioEngine audio;
    /**
     * Credit semaphores keyed by the bridge call id, present only while that stream call runs, so
     * an ack for a finished or unknown id does nothing.
     */
    private final ConcurrentHashMap<String, Semaphore> streamCredits = new ConcurrentHashMap<>();
    /**
     * Every bridge command, long-running streams included, shares these six threads; a command
     * queued while all six are busy waits for one of them to finish.
     */
    private final ExecutorService workers = Executors.newFixedThreadPool(6);
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * The WebView permission request waiting on the system dialog; while it is set, new requests
     * are denied and onPause leaves audio and jobs running.
     */
    private PermissionRequest pending;
    /**
     * resumed gates the update timer and installUpdate; refreshingUpdate allows at most one update
     * refresh at a time, and both are read and written on the main thread.
     */
    private boolean destroyed = false, resumed, refreshingUpdate;
    /**
     * Picker slots are filled when a picker opens and cleared before its result is handled; a
     * second request that arrives while a slot is filled is answered as busy.
     */
    private String downloadReply, uploadReply, uploadWorkspace;
    private JSONObject downloadRequest;
    /**
     * Repeats refreshUpdate every CHECK_INTERVAL while resumed; if it fires after onPause has
     * cleared resumed, it stops without rescheduling itself.
     */
    private final Runnable updateTimer = new Runnable() {
        @Override public void run() {
            if (resumed) {
                refreshUpdate();
                main.postDelayed(this, AndroidUpdates.CHECK_INTERVAL);
            }
        }
    };

    /**
     * Methods marked JavascriptInterface are called on a WebView background thread, so window and
     * activity work is posted to main and blocking work goes to workers.
     */
    public final class Bridge {
        @JavascriptInterface
        public void streamAck(String id) {
            // Returns one delivery credit to the stream, never more than the initial eight.
            Semaphore credits = streamCredits.get(id);
            // The cap means that duplicate or late acks cannot push credits above the starting
            // window.
            if (credits != null && credits.availablePermits() < 8) credits.release();
        }

        @JavascriptInterface
        public void invoke(String id, String command, String body) {
            // Calls whose id is over 80 characters or whose body is over 8 Mi characters are
            // dropped without any reply.
            if (id.length() > 80 || body.length() > 8 * 1024 * 1024) return;
            workers.execute(() -> {
                try {
                    // The body must be JSON object text; a parse failure reaches the catch and is
                    // reported with the parser's message.
                    JSONObject payload = new JSONObject(body);
                    // Default reply {"ok":true} for commands that produce no data of their own.
                    Object result = new JSONObject().put("ok", true);
                    switch (command) {
                        case "session":
                            result = api.session();
                            break;
                        case "set_language":
                            api.setUiLanguage(payload.getString("language"));
                            break;
                        case "update_status":
                            result = AndroidUpdates.status(MainActivity.this);
                            break;
                        case "check_update":
                            try {
                                // A failed forced refresh is ignored, so the page still receives
                                // the current status.
                                AndroidUpdates.refresh(MainActivity.this, true);
                            } catch (Exception ignored) {}
                            result = AndroidUpdates.status(MainActivity.this);
                            break;
                        case "install_update":
                            // The reply goes out at once; the installer's outcome is not reported
                            // to the page, and failures appear only as a toast.
                            main.post(() -> installUpdate());
                            break;
                        case "logout":
                            api.logout();
                            break;
                        case "exit":
                            main.post(() -> finish());
                            break;
                        case "login":
                            result = api.login(MainActivity.this, payload);
                            break;
                        case "request":
                            result = api.request(payload.getString("method"), payload.getString("path"),
                                    payload.optJSONObject("body"));
                            break;
                        case "audio":
                            try { result = audio.command(payload); }
                            catch (Exception error) { audio.stopIfCurrent(payload.optString("playbackId")); throw error; }
                            break;
                        case "call_state":
                            // Read on the worker; the window flag itself has to be changed on the
                            // main thread.
                            boolean active = payload.optBoolean("active");
                            main.post(() -> {
                                if (active) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            });
                            break;
                        case "abort":
                            api.abort(payload.getString("id"));
                            break;
                        case "upload_attachment":
                            String targetWorkspace = payload.getString("ws_id");
                            main.post(() -> chooseUpload(id, targetWorkspace));
                            // No reply here; chooseUpload or receiveUpload answers this id once
                            // the picker result arrives.
                            return;
                        case "save_artifact":
                            // As with uploads, chooseArtifactTarget or onActivityResult answers
                            // this id later.
                            main.post(() -> chooseArtifactTarget(id, payload));
                            return;
                        case "open_web_source":
                            String rawUrl = payload.getString("url");
                            Uri webSource = Uri.parse(rawUrl);
                            if (rawUrl.length() > 4096 || (!"https".equals(webSource.getScheme())
                                    && !"http".equals(webSource.getScheme())) || webSource.getHost() == null
                                    || webSource.getUserInfo() != null) throw new IOException("invalid_web_source");
                            main.post(() -> {
                                try {
                                    // CATEGORY_BROWSABLE restricts the target to activities that
                                    // accept browsable links; if none exists, startActivity throws
                                    // and the page receives browser_unavailable.
                                    startActivity(new Intent(Intent.ACTION_VIEW, webSource)
                                            .addCategory(Intent.CATEGORY_BROWSABLE));
                                    reply(id, new JSONObject(), null);
                                } catch (Exception error) {
                                    reply(id, null, "browser_unavailable");
                                }
                            });
                            return;
                        case "web_workspace":
                            String surface = payload.getString("surface");
                            String account = api.webSessionTag();
                            if (!"chat".equals(surface) && !"work".equals(surface))
                                throw new IOException("unknown_surface");
                            // The broker ResultReceiver goes out with the intent so that the
                            // workspace activity can ask this activity for a cookie for the same
                            // account tag.
                            main.post(() -> startActivity(new Intent(MainActivity.this,
                                    WebWorkspaceActivity.class).putExtra("surface", surface)
                                    .putExtra("ui_locale", api.uiLanguage())
                                    .putExtra("account", account)
                                    .putExtra("broker", workspaceBroker(account))));
                            break;
                        case "appearance":
                            String theme = payload.optString("theme", "dark");
                            if (!"light".equals(theme) && !"dark".equals(theme))
                                throw new IllegalArgumentException("appearance");
                            // Saved in this activity's private preferences; onCreate reads it
                            // back, so the theme is applied before the page loads.
                            getPreferences(MODE_PRIVATE).edit().putString("appearance", theme).apply();
                            main.post(() -> applyAppearance(theme));
                            break;
                        case "stream":
                            // Each stream starts with 8 credits; each event uses one before it is
                            // forwarded, and streamAck gives one back.
                            Semaphore credits = new Semaphore(8);
                            streamCredits.put(id, credits);
                            try {
                                // The credits stay registered only for the length of this call;
                                // the finally removes them even if the stream fails, so later acks
                                // find nothing.
                                api.stream(id, payload.getString("method"), payload.getString("path"),
                                        payload.optJSONObject("body"), event -> {
                                            try {
                                                // With 8 events unacknowledged, the stream waits up
                                                // to 15 seconds for a streamAck and then fails with
                                                // client_stream_stalled. The callback cannot throw
                                                // checked exceptions, so errors are wrapped and
                                                // keep their own message.
                                                if (!credits.tryAcquire(15, TimeUnit.SECONDS))
                                                    throw new IOException("client_stream_stalled");
                                                event(id, event);
                                            } catch (Exception error) { throw new RuntimeException(error.getMessage(), error); }
                                        });
                            } finally {
                                streamCredits.remove(id);
                            }
                            break;
                        default:
                            // Any command not listed above is refused with command_not_allowed.
                            throw new IOException("command_not_allowed");
                    }
                    reply(id, result, null);
                } catch (Exception error) {
                    // The error text sent to the page is the exception message cut to 180
                    // characters, or request_failed when there is no message.
                    String message = error.getMessage();
                    reply(id, null, message == null ? "request_failed" :
                            message.substring(0, Math.min(180, message.length())));
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        api = new ApiClient(this);
        audio = new AudioEngine(this);
        web = new WebView(this);
        web.setBackgroundColor(Color.rgb(16, 20, 22));
        installWebLayout();
        // Runs after installWebLayout because applyAppearance also colors host, which is null
        // until then.
        applyAppearance(getPreferences(MODE_PRIVATE).getString("appearance", "dark"));
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // With file and content access off and mixed content blocked, page loads go through the
        // intercepted https origin.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setSupportMultipleWindows(false);
        // CookieManager is a process-wide singleton, so this turns cookies off for the whole app
        // and not just this view.
        android.webkit.CookieManager.getInstance().setAcceptCookie(false);
        WebView.setWebContentsDebuggingEnabled(false);
        // Any page that runs in this WebView can call Bridge; shouldOverrideUrlLoading keeps
        // top-level navigation on local URLs.
        web.addJavascriptInterface(new Bridge(), "LoraNative");
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels navigation to any non-local URL; local ones load normally
                // and are served by shouldInterceptRequest.
                return !local(request.getUrl());
            }

            @Override public void onPageFinished(WebView view, String url) {
                // Forces an update check as soon as the main UI page finishes loading, so the page
                // gets an app-update event early.
                if (url.endsWith("/ui/index.html")) refreshUpdate(true);
            }
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri url = request.getUrl();
                // Non-local subresources get an empty 403, so no page request reaches the network
                // directly.
                if (!local(url)) return denied();
                String path = url.getPath();
                if (path != null && path.startsWith("/media/")) return mediaResponse(request);
                // Paths must lie under /ui/ and contain no ".." or backslash; the leading slash is
                // then removed to open the asset, so /ui/app.js opens ui/app.js.
                if (path == null || !path.startsWith("/ui/") || path.contains("..") || path.contains("\\")) return denied();
                try {
                    // The MIME type comes from the file extension; any other extension is served
                    // as application/octet-stream.
                    String type = "application/octet-stream";
                    if (path.endsWith(".mjs") || path.endsWith(".js")) type = "application/javascript";
                    else if (path.endsWith(".wasm")) type = "application/wasm";
                    else if (path.endsWith(".css")) type = "text/css";
                    else if (path.endsWith(".html")) type = "text/html";
                    else if (path.endsWith(".svg")) type = "image/svg+xml";
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Cache-Control", "no-store");
                    // The policy keeps scripts, styles, connections, workers and frames on this
                    // origin; 'wasm-unsafe-eval' allows WebAssembly compilation without allowing
                    // eval.
                    headers.put("Content-Security-Policy",
                            "default-src 'self'; script-src 'self' 'wasm-unsafe-eval'; " +
                            "style-src 'self' 'unsafe-inline'; " + "img-src 'self' data: blob:; " +
                            "media-src 'self' data: blob:; connect-src 'self'; " +
                            "worker-src 'self' blob:; frame-src 'self'; object-src 'none'; " +
                            "base-uri 'none'");
                    // A missing asset makes open throw, and the request gets a 403 instead.
                    return new WebResourceResponse(type, "UTF-8", 200, "OK", headers,
                            getAssets().open(path.substring(1)));
                } catch (Exception error) { return denied(); }
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onPermissionRequest(PermissionRequest request) {
                main.post(() -> {
                    // Denied when it does not come from the local origin or when another request
                    // is already waiting on a system dialog.
                    if (!local(request.getOrigin()) || pending != null) { request.deny(); return; }
                    ArrayList<String> missing = new ArrayList<>();
                    for (String permission : request.getResources()) {
                        String required;
                        if (permission.equals(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
                            required = Manifest.permission.RECORD_AUDIO;
                        else if (permission.equals(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
                            required = Manifest.permission.CAMERA;
                        else required = null;
                        // A resource other than microphone or camera denies the whole request.
                        if (required == null) { request.deny(); return; }
                        if (checkSelfPermission(required) != PackageManager.PERMISSION_GRANTED) missing.add(required);
                    }
                    // Granted at once if the app already holds every needed permission; otherwise
                    // it is parked in pending until onRequestPermissionsResult answers.
                    if (missing.isEmpty()) request.grant(request.getResources());
                    else {
                        pending = request;
                        requestPermissions(missing.toArray(new String[0]), 21);
                    }
                });
            }
            @Override public void onPermissionRequestCanceled(PermissionRequest request) {
                // If the page withdraws the parked request, a later permission result finds
                // pending null and does nothing.
                if (pending == request) pending = null;
            }
        });
        // On API 33 and above, back gestures reach the page as app-back; older versions use
        // onKeyUp for this.
        if (Build.VERSION.SDK_INT >= 33) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    () -> js("window.dispatchEvent(new Event('app-back'))"));
        }
        UpdateJob.schedule(this);
        web.loadUrl(ORIGIN + "/ui/index.html");
    }

    private void installWebLayout() {
        host = new FrameLayout(this);
        host.setBackgroundColor(Color.rgb(16, 20, 22));
        // -1 is MATCH_PARENT for both width and height.
        host.addView(web, new FrameLayout.LayoutParams(-1, -1));
        if (Build.VERSION.SDK_INT >= 30) {
            // Draw edge-to-edge and pad the host by the system bar, cutout and IME insets.
            getWindow().setDecorFitsSystemWindows(false);
            host.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets safe = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout()
                        | WindowInsets.Type.ime());
                view.setPadding(safe.left, safe.top, safe.right, safe.bottom);
                // Consuming the insets stops them from being sent on to the WebView child, so only
                // the host applies the padding.
                return WindowInsets.CONSUMED;
            });
        }
        setContentView(host);
        // Asks for an inset pass after setContentView has attached the host.
        host.requestApplyInsets();
    }

    private void applyAppearance(String mode) {
        // Any value other than "light" is treated as dark.
        boolean light = "light".equals(mode);
        int surface = Color.parseColor(light ? "#F3F7FA" : "#101416");
        web.setBackgroundColor(surface);
        host.setBackgroundColor(surface);
        getWindow().setStatusBarColor(surface);
        getWindow().setNavigationBarColor(surface);
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                int lightBars = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                        | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
                // lightBars is passed as the mask, so light sets both flags and dark clears both
                // without touching other appearance bits.
                controller.setSystemBarsAppearance(light ? lightBars : 0, lightBars);
            }
            return;
        }
        android.view.View decor = getWindow().getDecorView();
        int flags = decor.getSystemUiVisibility();
        if (light) flags |= android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                | android.view.View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        else flags &= ~(android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                | android.view.View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        decor.setSystemUiVisibility(flags);
    }

    private WebResourceResponse mediaResponse(WebResourceRequest request) {
        HttpURLConnection connection = null;
        try {
            if (!"GET".equals(request.getMethod())) return denied();
            // "/media/a/b" splits into ["", "media", "a", "b"], so exactly four parts means two id
            // segments, which are passed on as parts[2] and parts[3].
            String[] parts = request.getUrl().getPath().split("/");
            if (parts.length != 4) return denied();
            String range = null, ifRange = null;
            // Range and If-Range are matched by name without regard to case and forwarded, so
            // media seeking can get partial responses.
            for (Map.Entry<String, String> header : request.getRequestHeaders().entrySet()) {
                if (header.getKey().equalsIgnoreCase("Range")) range = header.getValue();
                if (header.getKey().equalsIgnoreCase("If-Range")) ifRange = header.getValue();
            }
            connection = api.artifact(parts[2], parts[3], range, ifRange);
            int status = connection.getResponseCode();
            // The type is cut at ';', trimmed and lowercased, so "Video/MP4; codecs=x" becomes
            // "video/mp4"; a null type becomes "null" and fails the allowlist.
            String type = String.valueOf(connection.getContentType()).split(";", 2)[0]
                    .trim().toLowerCase(Locale.ROOT);
            // Passes on 200 or 206 with an allowlisted image, video or audio type, or on 416 with
            // any type; for example, 200 with text/html is denied.
            boolean permitted = (status == 200 || status == 206 || status == 416) &&
                    (status == 416 || type.matches("(?:image/(?:png|jpeg|gif|webp|avif)|video/" +
                            "(?:mp4|webm|ogg)|audio/(?:mpeg|wav|x-wav|ogg|mp4))"));
            if (!permitted) {
                // The connection is disconnected here because its stream is not handed on.
                connection.disconnect();
                return denied();
            }
            Map<String, String> headers = new HashMap<>();
            // Only length, range and validator headers are copied from the upstream response.
            for (String header : List.of("Content-Length", "Content-Range", "Accept-Ranges",
                    "ETag", "Last-Modified")) {
                String value = connection.getHeaderField(header);
                if (value != null) headers.put(header, value);
            }
            headers.put("Cache-Control", "private, no-store");
            headers.put("X-Content-Type-Options", "nosniff");
            String reason = status == 206 ? "Partial Content"
                    : status == 416 ? "Range Not Satisfiable" : "OK";
            return new WebResourceResponse(type, null, status, reason, headers,
                    api.artifactStream(connection));
        } catch (Exception error) {
            if (connection != null) connection.disconnect();
            return denied();
        }
    }

    private ResultReceiver workspaceBroker(String account) {
        // Results are delivered on the main Handler, so destroyed is read on the main thread.
        return new ResultReceiver(main) {
            @Override
            @SuppressWarnings("deprecation")
            protected void onReceiveResult(int code, Bundle data) {
                if (data == null) return;
                // The class loader has to be set before the nested ResultReceiver can be
                // unparcelled.
                data.setClassLoader(MainActivity.this.getClassLoader());
                ResultReceiver reply = data.getParcelable("reply");
                if (reply == null) return;
                if (destroyed) {
                    // Code 0 with no data signals failure; code 1 carries the cookie under the key
                    // "cookie".
                    reply.send(0, null);
                    return;
                }
                // The cookie is fetched on a worker, off the main thread.
                workers.execute(() -> {
                    try {
                        Bundle result = new Bundle();
                        result.putString("cookie", api.workspaceCookie(account));
                        reply.send(1, result);
                    } catch (Exception error) {
                        reply.send(0, null);
                    }
                });
            }
        };
    }

    private void chooseUpload(String id, String workspaceId) {
        // Only one upload picker can be open at a time; a second request gets upload_picker_busy.
        if (uploadReply != null) { reply(id, null, "upload_picker_busy"); return; }
        try {
            uploadReply = id;
            uploadWorkspace = workspaceId;
            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), PICK_ATTACHMENT);
        } catch (Exception error) {
            // Clearing the slot when the picker cannot launch keeps later uploads from being
            // refused as busy.
            uploadReply = null;
            reply(id, null, "upload_unavailable");
        }
    }

    private void chooseArtifactTarget(String id, JSONObject payload) {
        if (downloadReply != null) { reply(id, null, "download_picker_busy"); return; }
        try {
            // Validates the artifact identifiers before the picker opens.
            ApiClient.artifactPath(payload.getString("chatId"), payload.getString("artifactId"));
            // Slashes, backslashes and line breaks in the suggested name become underscores, so
            // "a/b.txt" becomes "a_b.txt".
            String name = payload.optString("name", UiLanguage.text(this, "Файл"))
                    .replaceAll("[\\\\/\\r\\n]", "_");
            String type = payload.optString("mime", "application/octet-stream");
            // The MIME type must look like type/subtype built from letters, digits, '.', '+' and
            // '-'; anything else falls back to octet-stream.
            if (!type.matches("[A-Za-z0-9.+-]+/[A-Za-z0-9.+-]+")) type = "application/octet-stream";
            downloadReply = id;
            downloadRequest = payload;
            startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType(type)
                    .putExtra(Intent.EXTRA_TITLE, name), SAVE_ARTIFACT);
        } catch (Exception error) {
            downloadReply = null;
            downloadRequest = null;
            reply(id, null, "download_unavailable");
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == PICK_ATTACHMENT) {
            receiveUpload(result, data);
            return;
        }
        if (request == UNKNOWN_SOURCES) {
            // After returning from the unknown-sources settings, the install is retried only if
            // the permission is now granted.
            if (getPackageManager().canRequestPackageInstalls()) main.post(this::installUpdate);
            return;
        }
        if (request != SAVE_ARTIFACT) return;
        // Both slots are taken and cleared before anything else, so another save can start at once
        // and a stray result with an empty slot is ignored.
        String id = downloadReply;
        JSONObject payload = downloadRequest;
        downloadReply = null;
        downloadRequest = null;
        if (id == null) return;
        // A cancelled picker is answered with {"cancelled":true}, not with an error.
        if (result != RESULT_OK || data == null || data.getData() == null) {
            reply(id, cancelledPicker(), null);
            return;
        }
        Uri output = data.getData();
        workers.execute(() -> {
            // Mode "w" opens the chosen document for writing; a null stream from the provider
            // counts as failure.
            try (OutputStream sink = getContentResolver().openOutputStream(output, "w")) {
                if (sink == null) throw new IOException("download_target_unavailable");
                api.saveArtifact(payload.getString("chatId"), payload.getString("artifactId"), sink);
                reply(id, new JSONObject().put("ok", true), null);
            } catch (Exception error) {
                // On failure, deleting the partly written document is tried, and any error from
                // that is ignored.
                try { DocumentsContract.deleteDocument(getContentResolver(), output); }
                catch (Exception ignored) {}
                reply(id, null, "download_failed");
            }
        });
    }

    private void receiveUpload(int result, Intent data) {
        String id = uploadReply;
        String workspaceId = uploadWorkspace;
        uploadReply = null;
        uploadWorkspace = null;
        if (id == null) return;
        if (result != RESULT_OK || data == null || data.getData() == null) {
            reply(id, cancelledPicker(), null);
            return;
        }
        Uri input = data.getData();
        // Only content URIs are accepted, and not those from this app's own ".updates" provider.
        if (!"content".equals(input.getScheme()) ||
                (getPackageName() + ".updates").equals(input.getAuthority())) {
            reply(id, null, "invalid_file");
            return;
        }
        workers.execute(() -> {
            try (InputStream source = getContentResolver().openInputStream(input)) {
                if (source == null) throw new IOException("file_unavailable");
                // This fallback name stays in use when the provider returns no display name.
                String name = UiLanguage.text(this, "Файл");
                try (android.database.Cursor cursor = getContentResolver().query(input,
                        new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null)
                        name = cursor.getString(0);
                }
                // getType may return null for an unknown type, and the value is passed on as is.
                reply(id, api.upload(workspaceId, name, getContentResolver().getType(input), source), null);
            } catch (Exception error) {
                reply(id, null, "upload_failed");
            }
        });
    }

    private void updateBanner(JSONObject status) {
        // The status JSON text is embedded directly as an object literal in the event detail.
        js("window.dispatchEvent(new CustomEvent('app-update',{detail:" + status.toString() + "}))");
    }

    private void refreshUpdate() { refreshUpdate(false); }

    private void refreshUpdate(boolean immediate) {
        // A call made while a refresh is running is skipped; the flag is cleared on main once the
        // status has been posted.
        if (destroyed || refreshingUpdate) return;
        refreshingUpdate = true;
        workers.execute(() -> {
            // A failed refresh is ignored, and the stored status is still sent to the page.
            try { AndroidUpdates.refresh(this, immediate); } catch (Exception ignored) {}
            JSONObject status = AndroidUpdates.status(this);
            main.post(() -> {
                refreshingUpdate = false;
                if (!destroyed) updateBanner(status);
            });
        });
    }

    private void installUpdate() {
        workers.execute(() -> {
            try {
                // The intent is built on a worker; the resumed and destroyed checks then run on
                // main just before launch.
                Intent install = AndroidUpdates.installIntent(this);
                main.post(() -> {
                    if (!resumed || destroyed) return;
                    try {
                        // The unknown-sources settings screen is started for a result, so that
                        // onActivityResult can retry the install.
                        if (Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(install.getAction()))
                            startActivityForResult(install, UNKNOWN_SOURCES);
                        else startActivity(install);
                    } catch (Exception error) { showUpdateError(); }
                });
            } catch (Exception error) {
                main.post(this::showUpdateError);
            }
        });
    }

    private void showUpdateError() {
        if (!destroyed) Toast.makeText(this, UiLanguage.text(this,
                "Не удалось открыть установщик обновления"), Toast.LENGTH_LONG).show();
    }

    private JSONObject cancelledPicker() {
        // put declares JSONException, so the catch is needed even though this key and value are
        // valid.
        try { return new JSONObject().put("cancelled", true); } catch (Exception error) { return new JSONObject(); }
    }

    private static boolean local(Uri url) {
        return "https".equals(url.getScheme()) && ORIGIN_AUTHORITY.equals(url.getHost()) &&
                (url.getPort() == -1 || url.getPort() == 443);
    }

    private static final String ORIGIN_AUTHORITY = "appassets.androidplatform.net";

    private static WebResourceResponse denied() {
        // An empty 403 body with no-store, shared by every refused request.
        return new WebResourceResponse("text/plain", "UTF-8", 403, "Denied",
                Map.of("Cache-Control", "no-store"), new ByteArrayInputStream(new byte[0]));
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        if (code != 21 || pending == null) return;
        PermissionRequest request = pending;
        pending = null;
        // An empty results array, as when the dialog is interrupted, counts as denied; otherwise
        // every result must be granted.
        boolean granted = results.length > 0;
        for (int result : results) granted &= result == PackageManager.PERMISSION_GRANTED;
        if (granted) request.grant(request.getResources());
        else request.deny();
    }

    /**
     * Runs on main and is skipped once destroyed is set, including for scripts posted before
     * onDestroy.
     */
    private void js(String code) { main.post(() -> { if (!destroyed) web.evaluateJavascript(code, null); }); }

    private void reply(String id, Object result, String error) {
        // id and error are quoted as JS strings and result is inlined as JSON, so reply("7",
        // {"ok":true}, null) runs window.__nativeReply("7",{"ok":true},null).
        js("window.__nativeReply(" + JSONObject.quote(id) + ","
                + (result == null ? "null" : result.toString()) + ","
                + (error == null ? "null" : JSONObject.quote(error)) + ")");
    }

    private void event(String id, SseReader.Event event) {
        try {
            // Each SSE event becomes {type, data, id}; if building it fails, that one event is
            // dropped.
            JSONObject payload = new JSONObject().put("type", event.type()).put("data", event.data())
                    .put("id", event.id());
            js("window.__nativeEvent(" + JSONObject.quote(id) + "," + payload + ")");
        } catch (Exception ignored) {}
    }

    @Override
    public boolean onKeyUp(int code, KeyEvent event) {
        // Before API 33 the back key goes to the page, and returning true stops the default
        // finish.
        if (Build.VERSION.SDK_INT < 33 && code == KeyEvent.KEYCODE_BACK) {
            js("window.dispatchEvent(new Event('app-back'))");
            return true;
        }
        return super.onKeyUp(code, event);
    }

    @Override protected void onPause() {
        super.onPause();
        resumed = false;
        main.removeCallbacks(updateTimer);
        // A pending permission dialog pauses the activity; keep audio and jobs running meanwhile.
        if (pending != null) return;
        audio.stop();
        js("window.dispatchEvent(new Event('app-background'))");
        // Voice jobs are cancelled on a worker, off the main thread.
        workers.execute(api::cancelVoiceJobs);
    }

    @Override protected void onResume() {
        super.onResume();
        resumed = true;
        // Forces a check on each resume; removing the timer before posting it keeps only one timer
        // scheduled.
        refreshUpdate(true);
        main.removeCallbacks(updateTimer);
        main.postDelayed(updateTimer, AndroidUpdates.CHECK_INTERVAL);
        if (web != null) js("window.dispatchEvent(new Event('app-foreground'))");
    }

    @Override protected void onDestroy() {
        // Set first, so that any posted scripts and broker requests after this point are skipped.
        destroyed = true;
        if (pending != null) pending.deny();
        audio.stop();
        api.close();
        web.removeJavascriptInterface("LoraNative");
        web.destroy();
        // shutdownNow interrupts running workers and drops commands that are still queued, with no
        // reply sent for them.
        workers.shutdownNow();
        super.onDestroy();
    }
}
