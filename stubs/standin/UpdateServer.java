/*
 * Serves one folder's files on a loopback port picked at start, plus a stable release feed built
 * once in the constructor from name-derived versions, sizes and SHA-256 digests, so files added
 * later can be downloaded under /files/ but are never listed.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the update server that AndroidUpdates reads, which can't be had here: it serves
 * the APK files of one folder and a stable release feed computed from them when it starts. A
 * file named like velravex-0.2.52.apk is release 0.2.52.
 */
public final class UpdateServer {
  private final HttpServer server;
  private final File folder;
  private final byte[] feed;

  public UpdateServer(File folder) throws Exception {
    this.folder = folder;
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    JSONArray releases = new JSONArray();
    File[] files = folder.listFiles();
    if (files != null) for (File file : files) {
      Matcher version = Pattern.compile("[A-Za-z-]+-([0-9.]+[0-9])\\.apk").matcher(file.getName());
      if (!version.matches()) continue;
      releases.put(new JSONObject().put("schema", 1).put("platform", "android").put("channel", "stable")
          .put("version", version.group(1)).put("bytes", file.length()).put("filename", file.getName())
          .put("sha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
              .digest(Files.readAllBytes(file.toPath()))))
          .put("url", origin() + "/files/" + file.getName()));
    }
    feed = new JSONObject().put("schema", 1).put("releases", releases).toString().getBytes(StandardCharsets.UTF_8);
    server.createContext("/", this::handle);
    server.start();
  }

  public String origin() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

  public void stop() { server.stop(0); }

  private void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    File file = new File(folder, path.substring(path.lastIndexOf('/') + 1));
    byte[] body;
    int code = 200;
    if (path.equals("/api/releases") && "channel=stable".equals(exchange.getRequestURI().getQuery())) {
      body = feed;
      exchange.getResponseHeaders().set("Content-Type", "application/json");
    } else if (path.startsWith("/files/") && file.isFile()) {
      body = Files.readAllBytes(file.toPath());
      exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
    } else {
      body = "{\"error\":\"not_found\"}".getBytes(StandardCharsets.UTF_8);
      code = 404;
    }
    exchange.sendResponseHeaders(code, body.length);
    exchange.getResponseBody().write(body);
    exchange.close();
  }
}
