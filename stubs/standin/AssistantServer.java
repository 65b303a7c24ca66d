package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the assistant server that ApiClient.ORIGIN names, which can't be had here: an HTTP
 * server on 127.0.0.1 that keeps accounts, sessions, chats, runs, workspaces and artifacts in
 * memory and computes every answer from the requests.
 */
public final class AssistantServer {
  /** One stored file: its name, type and bytes. */
  public static final class Artifact {
    public final String name, type;
    public final byte[] bytes;

    Artifact(String name, String type, byte[] bytes) { this.name = name; this.type = type; this.bytes = bytes; }
  }

  private static final String COOKIE = "__Host-velravex_mobile_workspace";
  private final HttpServer server;
  private final Map<String, String> accounts, cookies = new ConcurrentHashMap<>(),
      workspaces = new ConcurrentHashMap<>();
  /** The logins of the issued tokens. */
  public final Map<String, String> tokens = new ConcurrentHashMap<>();
  private final Map<String, JSONObject> chats = new ConcurrentHashMap<>();
  private final Map<String, JSONArray> messages = new ConcurrentHashMap<>();
  private final Map<String, String[]> runs = new ConcurrentHashMap<>();
  private final Map<String, CountDownLatch> voices = new ConcurrentHashMap<>();
  private final Set<String> cancelledRuns = ConcurrentHashMap.newKeySet();
  /** Artifacts by chat id + "/" + artifact id. */
  public final Map<String, Artifact> artifacts = new ConcurrentHashMap<>();
  /** The request_ids that /omni/cancel named, in order. */
  public final List<String> voiceCancels = new ArrayList<>();
  /** The X-Lora-UI-Language of the last request. */
  public volatile String language = "";
  private final AtomicInteger ids = new AtomicInteger();
  private final SecureRandom random = new SecureRandom();

  /** Accounts as login to password. */
  public AssistantServer(Map<String, String> accounts) throws IOException {
    this.accounts = accounts;
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/", this::handle);
    server.start();
  }

  public String origin() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

  public void stop() { server.stop(0); }

  private void handle(HttpExchange exchange) throws IOException {
    try {
      route(exchange);
    } catch (Exception error) {
      byte[] data = ("{\"error\":" + JSONObject.quote(String.valueOf(error)) + "}").getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(400, data.length);
      exchange.getResponseBody().write(data);
    } finally {
      exchange.close();
    }
  }

  private void route(HttpExchange exchange) throws Exception {
    String method = exchange.getRequestMethod();
    URI uri = exchange.getRequestURI();
    String path = uri.getPath();
    String language = exchange.getRequestHeaders().getFirst("X-Lora-UI-Language");
    if (language != null) this.language = language;
    byte[] input = exchange.getRequestBody().readAllBytes();
    JSONObject body = input.length > 0 && !path.endsWith("/upload")
        ? new JSONObject(new String(input, StandardCharsets.UTF_8)) : new JSONObject();
    if (method.equals("POST") && path.equals("/api/mobile/auth/login")) {
      String login = body.optString("login");
      if (!accounts.containsKey(login) || !accounts.get(login).equals(body.optString("password"))) {
        send(exchange, 401, new JSONObject().put("error", "invalid_credentials"));
        return;
      }
      String token = hex(32);
      tokens.put(token, login);
      send(exchange, 200, new JSONObject().put("access_token", token).put("user", user(login)));
      return;
    }
    if (method.equals("GET") && (path.equals("/chat") || path.equals("/work"))) {
      String login = null;
      for (String pair : String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")).split(";")) {
        String[] parts = pair.trim().split("=", 2);
        if (parts.length == 2 && parts[0].equals(COOKIE)) login = cookies.get(parts[1]);
      }
      if (login == null) { send(exchange, 401, new JSONObject().put("error", "unauthorized")); return; }
      byte[] page = ("<!doctype html><title>" + path.substring(1) + "</title><p>" + path.substring(1)
          + " of " + login + "</p>").getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
      exchange.sendResponseHeaders(200, page.length);
      exchange.getResponseBody().write(page);
      return;
    }
    String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
    String login = authorization.startsWith("Bearer ") ? tokens.get(authorization.substring(7)) : null;
    if (login == null) { send(exchange, 401, new JSONObject().put("error", "unauthorized")); return; }
    Matcher match;
    if (method.equals("GET") && path.equals("/api/mobile/auth/me")) {
      send(exchange, 200, new JSONObject().put("user", user(login)).put("ui_language", language));
    } else if (method.equals("POST") && path.equals("/api/mobile/auth/logout")) {
      tokens.remove(authorization.substring(7));
      send(exchange, 200, new JSONObject().put("ok", true));
    } else if (method.equals("POST") && path.equals("/api/mobile/auth/workspace")) {
      String value = hex(32);
      cookies.put(value, login);
      exchange.getResponseHeaders().set("Set-Cookie",
          COOKIE + "=" + value + "; Path=/; Secure; HttpOnly; SameSite=Strict");
      exchange.sendResponseHeaders(204, -1);
    } else if (path.equals("/api/chats")) {
      if (method.equals("POST")) {
        String id = "c" + ids.incrementAndGet();
        chats.put(id, new JSONObject().put("id", id).put("title", body.optString("title", "Chat")));
        messages.put(id, new JSONArray());
        send(exchange, 200, chats.get(id));
      } else send(exchange, 200, new JSONObject().put("chats", new JSONArray(chats.values())));
    } else if ((match = matches("/api/chats/([^/]+)/messages", path)) != null && chats.containsKey(match.group(1))) {
      if (method.equals("POST")) {
        String run = String.valueOf(ids.incrementAndGet());
        String content = body.optString("content");
        runs.put(run, content.trim().split("\\s+"));
        messages.get(match.group(1)).put(new JSONObject().put("role", "user").put("content", content).put("run_id", run));
        send(exchange, 200, new JSONObject().put("run_id", run));
      } else send(exchange, 200, new JSONObject().put("messages", messages.get(match.group(1))));
    } else if (method.equals("GET") && path.equals("/api/llm/stream") && runs.containsKey(query(uri, "run_id"))) {
      String run = query(uri, "run_id");
      String after = query(uri, "after_id");
      String[] words = runs.get(run);
      OutputStream output = openStream(exchange);
      int start = after == null ? 0 : Integer.parseInt(after.substring(after.indexOf('-') + 1)) + 1;
      for (int index = start; index < words.length && !cancelledRuns.contains(run); index++) {
        event(output, "delta", words[index], run + "-" + index);
      }
      event(output, cancelledRuns.contains(run) ? "cancelled" : "done",
          new JSONObject().put("run_id", run).put("words", words.length).toString(), null);
    } else if (method.equals("POST") && (match = matches("/api/llm/runs/([^/]+)/cancel", path)) != null
        && runs.containsKey(match.group(1))) {
      cancelledRuns.add(match.group(1));
      send(exchange, 200, new JSONObject().put("ok", true));
    } else if (method.equals("POST") && (match = matches("/api/chats/([^/]+)/omni/(voice|cancel|duplex)", path)) != null) {
      String request = body.optString("request_id");
      if (match.group(2).equals("cancel")) {
        synchronized (voiceCancels) { voiceCancels.add(request); }
        CountDownLatch voice = voices.remove(request);
        if (voice != null) voice.countDown();
        send(exchange, 200, new JSONObject().put("ok", true).put("cancelled", voice != null));
        return;
      }
      OutputStream output = openStream(exchange);
      event(output, "ready", new JSONObject().put("request_id", request).toString(), null);
      CountDownLatch voice = new CountDownLatch(1);
      if (match.group(2).equals("voice")) voices.put(request, voice);
      // A comment every 200 ms keeps the stream alive; writing it fails once the client is gone.
      while (!voice.await(200, TimeUnit.MILLISECONDS)) {
        output.write(":\n\n".getBytes(StandardCharsets.UTF_8));
        output.flush();
      }
      event(output, "cancelled", new JSONObject().put("request_id", request).toString(), null);
    } else if (method.equals("POST") && path.equals("/api/ws/init") && chats.containsKey(body.optString("chat_id"))) {
      String workspace = "w" + ids.incrementAndGet();
      workspaces.put(workspace, body.getString("chat_id"));
      send(exchange, 200, new JSONObject().put("ws_id", workspace).put("chat_id", body.getString("chat_id")));
    } else if (method.equals("POST") && (match = matches("/api/ws/([^/]+)/upload", path)) != null
        && workspaces.containsKey(match.group(1))) {
      String type = exchange.getRequestHeaders().getFirst("Content-Type");
      byte[] boundary = ("\r\n--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.US_ASCII);
      int headersEnd = indexOf(input, "\r\n\r\n".getBytes(StandardCharsets.US_ASCII), 0);
      String headers = new String(input, 0, headersEnd, StandardCharsets.UTF_8);
      Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
      Matcher part = Pattern.compile("(?i)Content-Type: *([^\\r\\n]+)").matcher(headers);
      byte[] content = Arrays.copyOfRange(input, headersEnd + 4, indexOf(input, boundary, headersEnd));
      String artifact = "a" + ids.incrementAndGet();
      artifacts.put(workspaces.get(match.group(1)) + "/" + artifact, new Artifact(name.find() ? name.group(1) : "file",
          part.find() ? part.group(1).trim() : "application/octet-stream", content));
      send(exchange, 200, new JSONObject().put("ok", true).put("artifact_id", artifact));
    } else if (method.equals("GET") && (match = matches("/api/chats/([^/]+)/artifacts/([^/]+)/download", path)) != null
        && artifacts.containsKey(match.group(1) + "/" + match.group(2))) {
      download(exchange, artifacts.get(match.group(1) + "/" + match.group(2)));
    } else {
      send(exchange, 404, new JSONObject().put("error", "not_found"));
    }
  }

  private void download(HttpExchange exchange, Artifact artifact) throws Exception {
    byte[] bytes = artifact.bytes;
    exchange.getResponseHeaders().set("Content-Type", artifact.type);
    exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
    exchange.getResponseHeaders().set("ETag", "\"" + HexFormat.of().formatHex(
        MessageDigest.getInstance("SHA-256").digest(bytes)).substring(0, 16) + "\"");
    String range = exchange.getRequestHeaders().getFirst("Range");
    Matcher match = range == null ? null : Pattern.compile("bytes=([0-9]+)-([0-9]*)").matcher(range);
    if (match == null || !match.matches()) {
      exchange.sendResponseHeaders(200, bytes.length);
      exchange.getResponseBody().write(bytes);
      return;
    }
    long first = Long.parseLong(match.group(1));
    long last = match.group(2).isEmpty() ? bytes.length - 1 : Math.min(Long.parseLong(match.group(2)), bytes.length - 1);
    if (first >= bytes.length || first > last) {
      exchange.getResponseHeaders().set("Content-Range", "bytes */" + bytes.length);
      exchange.sendResponseHeaders(416, -1);
      return;
    }
    exchange.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + bytes.length);
    exchange.sendResponseHeaders(206, last - first + 1);
    exchange.getResponseBody().write(bytes, (int) first, (int) (last - first + 1));
  }

  private static OutputStream openStream(HttpExchange exchange) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
    exchange.sendResponseHeaders(200, 0);
    return exchange.getResponseBody();
  }

  private static void event(OutputStream output, String type, String data, String id) throws IOException {
    output.write(("event: " + type + "\n" + (id == null ? "" : "id: " + id + "\n") + "data: " + data + "\n\n")
        .getBytes(StandardCharsets.UTF_8));
    output.flush();
  }

  private static void send(HttpExchange exchange, int code, JSONObject body) throws IOException {
    byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(code, data.length);
    exchange.getResponseBody().write(data);
  }

  private static JSONObject user(String login) throws Exception { return new JSONObject().put("login", login); }

  private static Matcher matches(String pattern, String path) {
    Matcher match = Pattern.compile(pattern).matcher(path);
    return match.matches() ? match : null;
  }

  private static String query(URI uri, String name) {
    for (String pair : String.valueOf(uri.getQuery()).split("&")) {
      if (pair.startsWith(name + "=")) return pair.substring(name.length() + 1);
    }
    return null;
  }

  private static int indexOf(byte[] data, byte[] part, int from) {
    outer:
    for (int index = from; index <= data.length - part.length; index++) {
      for (int offset = 0; offset < part.length; offset++) if (data[index + offset] != part[offset]) continue outer;
      return index;
    }
    throw new IllegalArgumentException("multipart");
  }

  private String hex(int bytes) {
    byte[] value = new byte[bytes];
    random.nextBytes(value);
    return HexFormat.of().formatHex(value);
  }
}
