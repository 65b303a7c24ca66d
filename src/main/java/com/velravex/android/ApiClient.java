/*
 * Sends authenticated HTTP requests from the Android app to one configured origin. Paths built by
 * open are checked against an allow-list first. A bearer token loaded from SessionVault at
 * construction is attached to requests, replaced by login, and cleared by logout or when the
 * session check gets "unauthorized". Open streaming and media connections are tracked by key in a
 * concurrent map, so abort, cancelVoiceJobs and close can disconnect them from another thread.
 * Voice and duplex streams also get their own bookkeeping so they can be cancelled. Plain calls
 * run open, then status, then readLimited.
 */
package com.velravex.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.json.JSONTokener;

final class ApiClient {
  /**
   * The origin can be overridden with the "velravex.origin" system property; every URL appends a
   * path to it, so each path must start with a slash.
   */
  static final String ORIGIN = System.getProperty("velravex.origin", "https://assistant.example");
  private final Context context;
  private final SessionVault vault;
  private final String deviceId;
  /**
   * Volatile so a token replaced by login, session or logout is seen by threads that later build
   * requests.
   */
  private volatile String token = "";
  /**
   * Live connections keyed by the caller's stream id or a generated "media-" key; entries go away
   * when a stream ends, is aborted, or close runs.
   */
  private final Map<String, HttpURLConnection> streams = new ConcurrentHashMap<>();
  /**
   * For each running voice stream, the cancel path and request_id that cancelVoiceJobs posts.
   */
  private final Map<String, JSONObject> voiceJobs = new ConcurrentHashMap<>();
  /**
   * Ids of streams opened on a path ending in /omni/duplex; cancelVoiceJobs aborts these without
   * any server call.
   */
  private final Set<String> duplexStreams = ConcurrentHashMap.newKeySet();

  ApiClient(Context context) {
    this.context = context;
    vault = new SessionVault(context);
    token = vault.load();
    // The first time no "id" exists in the "device" preferences, a random android-prefixed id is
    // committed there; login reads it back from the same place.
    SharedPreferences preferences = context.getSharedPreferences("device", Context.MODE_PRIVATE);
    deviceId = preferences.getString("id", "");
    if (deviceId.isEmpty()) preferences.edit().putString("id", "android-" + UUID.randomUUID()).commit();
  }

  String uiLanguage() { return UiLanguage.get(context); }

  void setUiLanguage(String language) { UiLanguage.set(context, language); }

  /**
   * Throws IOException("request_not_allowed") unless the method and path match one listed shape.
   * Query strings are part of the matched text, so "/api/chats?include_archived=true" passes but
   * "/api/chats?x=1" fails. Id segments are 1 to 160 characters drawn from letters, digits and . _
   * : -.
   */
  static void validate(String method, String path) throws IOException {
    // Chat routes put no limit on the method, so only the final GET/POST/PATCH/DELETE check
    // applies to them; for example, "/api/chats/abc/omni/duplex/ack" matches.
    boolean chat = path.matches("/api/chats(?:\\?include_archived=(?:true|false))?") || path.matches("/api/chats/[A-Za-z0-9._:-]{1,160}(?:/(?:messages|active-run|execution-settings(?:/load)?|omni/(?:voice|cancel|observe|duplex(?:/(?:input|ack|cancel|interrupt|discard|observe|close))?|audio/[A-Za-z0-9._:-]{1,160})))?");
    boolean mediaPoll = path.matches("/api/chats/[A-Za-z0-9._:-]{1,160}/omni/audio/[A-Za-z0-9._:-]{1,160}\\?offset=[0-9]{1,10}");
    // Artifact ids use a narrower set with no dots or colons, the same one artifactPath enforces.
    boolean artifactDownload = path.matches("/api/chats/[A-Za-z0-9_-]{1,160}/artifacts/[A-Za-z0-9_-]{1,160}/download") && method.equals("GET");
    boolean workspaceInitialize = path.equals("/api/ws/init") && method.equals("POST");
    boolean engineeringRead = method.equals("GET") && (path.matches("/api/engineering/(?:tasks|remote-devices)") || path.matches("/api/engineering/tasks/[A-Za-z0-9._:-]{1,160}/(?:flow|events(?:\\?after=[0-9]{1,15}&limit=[0-9]{1,3})?|operations/[A-Za-z0-9._:-]{1,160})"));
    boolean engineeringWrite = method.equals("POST") && (path.equals("/api/engineering/tasks/new") || path.matches("/api/engineering/tasks/[A-Za-z0-9._:-]{1,160}/(?:control|resume|intervene|approval-preferences|operations/[A-Za-z0-9._:-]{1,160}/decision)"));
    boolean executionDefaults = path.equals("/api/engineering/execution-settings") && (method.equals("GET") || method.equals("PATCH"));
    boolean executionRefresh = path.equals("/api/engineering/execution-settings/load") && method.equals("POST");
    // The run stream's after_id must be two digit groups joined by a hyphen, such as
    // after_id=12-0.
    boolean supported = chat || mediaPoll || artifactDownload || workspaceInitialize || engineeringRead || engineeringWrite || executionDefaults || executionRefresh || path.matches("/api/llm/runs/[A-Za-z0-9._:-]{1,160}(?:/(?:cancel|intervene))?") || path.matches("/api/llm/stream\\?run_id=[A-Za-z0-9._:-]{1,160}(?:&after_id=[0-9]+-[0-9]+)?") || path.matches("/api/mobile/auth/(?:login|logout|me)");
    if (!supported || !Arrays.asList("GET", "POST", "PATCH", "DELETE").contains(method)) throw new IOException("request_not_allowed");
  }

  private HttpURLConnection open(String method, String path, JSONObject body,
      boolean stream) throws Exception {
    validate(method, path);
    HttpURLConnection connection = (HttpURLConnection) new URL(ORIGIN + path).openConnection();
    // Redirects are not followed, so a 3xx response reaches status and is thrown as, for example,
    // "http_302".
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(20000);
    // Duplex, voice and execution-settings load requests count as long-running along with SSE
    // streams; POST /api/chats/x/execution-settings/load gets 640000 ms instead of 30000 ms.
    boolean longRunning = stream || path.contains("/omni/duplex") || path.endsWith("/omni/voice")
        || path.endsWith("/execution-settings/load");
    // Streams and long-running operations get an extended read timeout.
    connection.setReadTimeout(longRunning ? 640000 : 30000);
    connection.setRequestMethod(method);
    connection.setRequestProperty("Accept", stream ? "text/event-stream" : "application/json");
    // The language is read on every request, so a setUiLanguage change applies from the next
    // connection.
    connection.setRequestProperty("X-Lora-UI-Language", uiLanguage());
    connection.setRequestProperty("User-Agent", "VelraVex-Android/0.2.51");
    connection.setRequestProperty("Cache-Control", "no-cache");
    if (!token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
    if (body != null) {
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/json");
      byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
      // The body is serialized once, so its exact byte count is known for fixed-length mode;
      // anything over 2,800,000 bytes is rejected before a byte is sent.
      if (data.length > 2_800_000) throw new IOException("request_too_large");
      connection.setFixedLengthStreamingMode(data.length);
      try (OutputStream output = connection.getOutputStream()) { output.write(data); }
    }
    return connection;
  }

  /**
   * Builds the download path only from ids of 1 to 160 letters, digits, underscores or hyphens, so
   * the result always passes validate.
   */
  static String artifactPath(String chatId, String artifactId) throws IOException {
    if (!chatId.matches("[A-Za-z0-9_-]{1,160}")
        || !artifactId.matches("[A-Za-z0-9_-]{1,160}")) {
      throw new IOException("invalid_artifact_id");
    }
    return "/api/chats/" + chatId + "/artifacts/" + artifactId + "/download";
  }

  /**
   * Requires a token, then overrides open's defaults: a 60 s read timeout, any content type, and
   * identity encoding so byte ranges refer to the stored bytes. Range and If-Range are sent only
   * when non-empty.
   */
  HttpURLConnection artifact(String chatId, String artifactId, String range,
      String ifRange) throws Exception {
    if (token.isEmpty()) throw new IOException("unauthorized");
    HttpURLConnection connection = open("GET", artifactPath(chatId, artifactId), null, false);
    connection.setReadTimeout(60000);
    connection.setRequestProperty("Accept", "*/*");
    connection.setRequestProperty("Accept-Encoding", "identity");
    if (range != null && !range.isEmpty()) connection.setRequestProperty("Range", range);
    if (ifRange != null && !ifRange.isEmpty()) {
      connection.setRequestProperty("If-Range", ifRange);
    }
    return connection;
  }

  /**
   * Registers the connection under a random "media-" key so close() can disconnect it
   * mid-download. For a status of 400 or above it returns an empty stream. The wrapper closes
   * itself at end of data or on a read error, and the closed flag makes unregistering and
   * disconnecting happen once.
   */
  InputStream artifactStream(HttpURLConnection connection) throws Exception {
    String key = "media-" + UUID.randomUUID();
    streams.put(key, connection);
    try {
      InputStream source = connection.getResponseCode() >= 400
          ? new ByteArrayInputStream(new byte[0]) : connection.getInputStream();
      return new FilterInputStream(source) {
        private boolean closed = false;

        @Override public void close() throws IOException {
          if (closed) return;
          closed = true;
          try { super.close(); }
          finally {
            streams.remove(key);
            connection.disconnect();
          }
        }

        @Override public int read() throws IOException {
          try {
            int value = super.read();
            if (value < 0) close();
            return value;
          } catch (IOException error) { close(); throw error; }
        }

        @Override public int read(byte[] buffer, int offset, int length) throws IOException {
          try {
            int count = in.read(buffer, offset, length);
            if (count < 0) close();
            return count;
          } catch (IOException error) { close(); throw error; }
        }
      };
    } catch (Exception error) { streams.remove(key); connection.disconnect(); throw error; }
  }

  String webSessionTag() throws Exception { return sessionTag(token); }

  /**
   * Returns the Base64 SHA-256 digest of the token without line wraps, and throws "unauthorized"
   * when there is no token.
   */
  private static String sessionTag(String value) throws Exception {
    if (value.isEmpty()) throw new IOException("unauthorized");
    return Base64.encodeToString(MessageDigest.getInstance("SHA-256")
        .digest(value.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
  }

  String workspaceCookie(String expectedTag) throws Exception {
    // The token is copied once, so the tag check and the Authorization header use the same value
    // even if login or logout replaces the field meanwhile.
    String authorization = token;
    // The requested tag must belong to the current session token.
    if (!sessionTag(authorization).equals(expectedTag)) {
      throw new IOException("unauthorized");
    }
    HttpURLConnection connection = (HttpURLConnection) new URL(ORIGIN + "/api/mobile/auth/workspace")
        .openConnection();
    try {
      connection.setInstanceFollowRedirects(false);
      connection.setUseCaches(false);
      connection.setConnectTimeout(12000);
      connection.setReadTimeout(20000);
      connection.setRequestMethod("POST");
      connection.setRequestProperty("Authorization", "Bearer " + authorization);
      connection.setDoOutput(true);
      connection.setFixedLengthStreamingMode(0);
      connection.getOutputStream().close();
      // Only 204 counts as success; the empty body is still sent because fixed-length mode is set
      // to zero.
      if (connection.getResponseCode() != 204) throw new IOException("workspace_unavailable");
      String cookie = connection.getHeaderField("Set-Cookie");
      // The name=value part must be exactly the __Host- cookie name with 64 lowercase hex
      // characters.
      if (cookie == null || !cookie.split(";", 2)[0].matches(
          "__Host-velravex_mobile_workspace=[0-9a-f]{64}")) {
        throw new IOException("invalid_workspace_cookie");
      }
      Set<String> attributes = new HashSet<>();
      // Attributes are lowercased, trimmed and compared whole, so "Path=/" passes while
      // "path=/app" does not, and all four are required.
      for (String attribute : cookie.toLowerCase(Locale.ROOT).split(";")) {
        attributes.add(attribute.trim());
      }
      if (!attributes.contains("httponly") || !attributes.contains("secure")
          || !attributes.contains("samesite=strict") || !attributes.contains("path=/")) {
        throw new IOException("invalid_workspace_cookie");
      }
      return cookie;
    } finally { connection.disconnect(); }
  }

  /** Uploads one file to a workspace as multipart form data. */
  JSONObject upload(String workspaceId, String filename, String mimeType,
      InputStream source) throws Exception {
    // Chunked 64 KiB streaming is used because the source length is unknown; the caller keeps
    // ownership of source, which is not closed here.
    if (token.isEmpty() || !workspaceId.matches("[A-Za-z0-9._:-]{1,160}")) {
      throw new IOException("invalid_workspace");
    }
    HttpURLConnection connection = (HttpURLConnection) new URL(ORIGIN
        + "/api/ws/" + workspaceId + "/upload").openConnection();
    String boundary = "lora-" + UUID.randomUUID();
    try {
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(20000);
      connection.setReadTimeout(120000);
      connection.setRequestMethod("POST");
      connection.setRequestProperty("Authorization", "Bearer " + token);
      connection.setRequestProperty("Content-Type",
          "multipart/form-data; boundary=" + boundary);
      connection.setDoOutput(true);
      connection.setChunkedStreamingMode(64 * 1024);
      try (OutputStream output = connection.getOutputStream()) {
        // Backslash, slash, double quote and control characters become underscores so the name
        // cannot break the quoted header; any MIME type not shaped like type/subtype falls back to
        // application/octet-stream.
        String safeName = filename.replaceAll("[\\\\/\"\\p{Cntrl}]", "_");
        String safeType = mimeType == null || !mimeType.matches("[A-Za-z0-9.+-]+/[A-Za-z0-9.+-]+")
            ? "application/octet-stream" : mimeType;
        output.write(("--" + boundary + "\r\n"
            + "Content-Disposition: form-data; name=\"file\"; filename=\""
            + safeName + "\"\r\nContent-Type: " + safeType + "\r\n\r\n")
            .getBytes(StandardCharsets.UTF_8));
        byte[] buffer = new byte[64 * 1024];
        int count;
        while ((count = source.read(buffer)) != -1) output.write(buffer, 0, count);
        // The closing boundary ends the single part; without it the form is incomplete.
        output.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.US_ASCII));
      }
      status(connection);
      JSONObject response = new JSONObject(readLimited(connection.getInputStream()));
      // Success requires ok=true and a non-empty artifact_id. The returned object pairs the
      // unsanitized filename with that id and the workspace id.
      if (!response.optBoolean("ok") || response.optString("artifact_id").isEmpty()) {
        throw new IOException("upload_failed");
      }
      return new JSONObject().put("name", filename)
          .put("artifact_id", response.getString("artifact_id")).put("ws_id", workspaceId);
    } finally { connection.disconnect(); }
  }

  void saveArtifact(String chatId, String artifactId,
      OutputStream destination) throws Exception {
    HttpURLConnection connection = artifact(chatId, artifactId, null, null);
    try {
      // Runs status before wrapping the stream so HTTP errors throw instead of writing an empty
      // file; destination is flushed but left open for the caller.
      status(connection);
      try (InputStream source = artifactStream(connection)) {
        byte[] buffer = new byte[64 * 1024];
        int count;
        while ((count = source.read(buffer)) != -1) destination.write(buffer, 0, count);
        destination.flush();
      }
    } finally { connection.disconnect(); }
  }

  /**
   * Reads to the end and closes the source, and returns "" for a null source. The size check runs
   * after each write, so up to one 16 KiB buffer beyond 8 MiB is buffered before
   * "response_too_large" is thrown.
   */
  static String readLimited(InputStream source) throws IOException {
    if (source == null) return "";
    try (InputStream input = source; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[16 * 1024];
      int count;
      while ((count = input.read(buffer)) >= 0) {
        output.write(buffer, 0, count);
        if (output.size() > 8 * 1024 * 1024) throw new IOException("response_too_large");
      }
      return output.toString(StandardCharsets.UTF_8.name());
    }
  }

  /**
   * Returns for any 2xx status; otherwise it throws with the JSON "error" field, then "detail",
   * then "http_<code>". A 404 with {"detail":"missing"} throws "missing". A 401 becomes
   * "unauthorized" except on the login path, so failed logins keep the server message.
   */
  private void status(HttpURLConnection connection) throws Exception {
    int code = connection.getResponseCode();
    if (code >= 200 && code < 300) return;
    JSONObject error = null;
    String parsed = readLimited(connection.getErrorStream());
    try { error = new JSONObject(parsed); } catch (Exception ignored) { }
    String detail = error == null ? "http_" + code
        : error.optString("error", error.optString("detail", "http_" + code));
    if (code == 401 && !connection.getURL().getPath().endsWith("/auth/login")) {
      detail = "unauthorized";
    }
    throw new IOException(detail);
  }

  Object request(String method, String path, JSONObject body) throws Exception {
    HttpURLConnection connection = open(method, path, body, false);
    try {
      status(connection);
      String text = readLimited(connection.getInputStream());
      // A blank body yields an empty JSONObject; otherwise nextValue may return an object, array
      // or scalar, which callers cast.
      return text.trim().isEmpty() ? new JSONObject() : new JSONTokener(text).nextValue();
    } finally { connection.disconnect(); }
  }

  JSONObject login(Context activityContext, JSONObject credentials) throws Exception {
    SharedPreferences preferences = activityContext.getSharedPreferences("device", Context.MODE_PRIVATE);
    // Reads the id through the caller's context and falls back to the field only when the
    // preference is absent.
    String stableDevice = preferences.getString("id", deviceId);
    JSONObject response = (JSONObject) request("POST", "/api/mobile/auth/login", new JSONObject()
        .put("login", credentials.getString("login"))
        .put("password", credentials.getString("password"))
        .put("device_id", stableDevice).put("device_name", Build.MANUFACTURER + " " + Build.MODEL)
        .put("platform", "android").put("os_version", Build.VERSION.RELEASE)
        .put("app_version", "0.2.51"));
    String accessToken = response.getString("access_token");
    // The token is persisted before it is used in memory, and access_token is removed from the
    // object handed back to the caller.
    vault.save(accessToken);
    token = accessToken;
    response.remove("access_token");
    return response;
  }

  Object session() throws Exception {
    if (token.isEmpty()) return new JSONObject().put("authenticated", false);
    try {
      JSONObject session = (JSONObject) request("GET", "/api/mobile/auth/me", null);
      return session.put("authenticated", true);
    } catch (IOException error) {
      // Only "unauthorized" clears the token and vault; network or other server errors propagate
      // and keep the session.
      if (!error.getMessage().equals("unauthorized")) throw error;
      token = "";
      vault.clear();
      return new JSONObject().put("authenticated", false);
    }
  }

  void logout() throws Exception {
    // Streams are closed first; the logout call is skipped without a token, and the local token
    // and vault are cleared even if that call fails.
    close();
    try { if (!token.isEmpty()) request("POST", "/api/mobile/auth/logout", new JSONObject()); }
    finally { token = ""; vault.clear(); }
  }

  void stream(String id, String method, String path, JSONObject body,
      Consumer<SseReader.Event> consumer) throws Exception {
    HttpURLConnection connection = open(method, path, body, true);
    // Registering before status lets abort disconnect while the response is still awaited. A voice
    // path such as "/api/chats/c/omni/voice" records "/api/chats/c/omni/cancel" with the body's
    // request_id.
    streams.put(id, connection);
    if (path.endsWith("/omni/duplex")) duplexStreams.add(id);
    if (path.endsWith("/omni/voice") && body != null) {
      voiceJobs.put(id, new JSONObject()
          .put("path", path.replace("/voice", "/cancel"))
          .put("request_id", body.optString("request_id")));
    }
    try {
      status(connection);
      // String.valueOf turns a missing content type into "null", which fails the check instead of
      // throwing a NullPointerException.
      if (!String.valueOf(connection.getContentType()).contains("text/event-stream")) {
        throw new IOException("stream_invalid");
      }
      // Blocks until SseReader returns; the finally block then unregisters the id from all three
      // collections.
      SseReader.read(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8), consumer);
    } finally {
      streams.remove(id); voiceJobs.remove(id); duplexStreams.remove(id);
      connection.disconnect();
    }
  }

  void abort(String id) {
    // Removing the entry first makes the stream's own later removal a no-op, and disconnecting
    // makes its blocked read fail.
    HttpURLConnection connection = streams.remove(id);
    if (connection != null) connection.disconnect();
  }

  void cancelVoiceJobs() {
    // Snapshots are iterated because the streams' finally blocks remove entries concurrently. Each
    // voice job gets a best-effort cancel request whose errors are ignored, and is aborted either
    // way.
    for (String id : new ArrayList<>(duplexStreams)) abort(id);
    for (Map.Entry<String, JSONObject> item : new ArrayList<>(voiceJobs.entrySet())) {
      try {
        JSONObject value = item.getValue();
        request("POST", value.getString("path"), new JSONObject()
            .put("request_id", value.getString("request_id")));
      } catch (Exception ignored) { } finally { abort(item.getKey()); }
    }
  }

  /**
   * Disconnects every tracked connection; voiceJobs and duplexStreams entries are removed by each
   * stream's own finally block.
   */
  void close() {
    for (HttpURLConnection connection : streams.values()) connection.disconnect();
    streams.clear();
  }
}
