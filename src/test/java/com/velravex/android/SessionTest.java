/*
 * Runs login, logout, session checks, the request allow-list, language, uploads, saving and media
 * through the page bridge against AssistantServer. After each step it inspects the server's tokens
 * and artifacts and the token stored in SessionVault to check what the step left behind.
 */
package com.velravex.android;

import android.content.Intent;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import standin.AssistantServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class SessionTest extends AppTest {
  private static final String ASSETS = "https://appassets.androidplatform.net";

  /**
   * Logs in, creates a chat and opens its workspace, then returns the chat id and the ws_id that
   * the server assigned.
   */
  private String[] chatWithWorkspace() throws Exception {
    login();
    String chat = ((JSONObject) page.call("request",
        "{\"method\":\"POST\",\"path\":\"/api/chats\",\"body\":{}}")[0]).getString("id");
    String workspace = ((JSONObject) page.call("request", "{\"method\":\"POST\",\"path\":\"/api/ws/init\",\"body\":"
        + new JSONObject().put("chat_id", chat) + "}")[0]).getString("ws_id");
    return new String[]{chat, workspace};
  }

  @Test
  public void loginKeepsTheTokenFromThePageAndAcrossStarts() throws Exception {
    JSONObject reply = (JSONObject) login()[0];
    assertEquals("ada", reply.getJSONObject("user").getString("login"));
    // The token never reaches the page, yet a separate ApiClient still finds the session, so the
    // session is kept on the native side.
    assertFalse(reply.has("access_token"));
    JSONObject session = (JSONObject) new ApiClient(activity).session();
    assertEquals(true, session.get("authenticated"));
    assertEquals("ada", session.getJSONObject("user").getString("login"));
  }

  @Test
  public void aWrongPasswordKeepsTheSession() throws Exception {
    login();
    // The host's HttpURLConnection drops the body of a 401 to a streamed POST, which a phone's
    // keeps, so the server's message arrives here as its status.
    assertEquals("http_401", page.call("login", "{\"login\":\"ada\",\"password\":\"nope\"}")[1]);
    // A failed login must neither replace nor clear the token already saved.
    assertEquals(true, ((JSONObject) page.call("session", "{}")[0]).get("authenticated"));
  }

  @Test
  public void aRevokedTokenEndsTheSession() throws Exception {
    login();
    // Removing the token from the server revokes it. The next session check then reports false and
    // empties the stored token.
    assistant.tokens.remove(new SessionVault(activity).load());
    assertEquals(false, ((JSONObject) page.call("session", "{}")[0]).get("authenticated"));
    assertEquals("", new SessionVault(activity).load());
  }

  @Test
  public void logoutRevokesAndClearsTheToken() throws Exception {
    login();
    String token = new SessionVault(activity).load();
    // A null error means success; the token is then gone from both the server and the local store.
    assertNull(page.call("logout", "{}")[1]);
    assertFalse(assistant.tokens.containsKey(token));
    assertEquals("", new SessionVault(activity).load());
    assertEquals(false, ((JSONObject) page.call("session", "{}")[0]).get("authenticated"));
  }

  @Test
  public void requestReachesOnlyAllowedCalls() throws Exception {
    login();
    JSONObject chat = (JSONObject) page.call("request",
        "{\"method\":\"POST\",\"path\":\"/api/chats\",\"body\":{\"title\":\"Plans\"}}")[0];
    JSONArray chats = ((JSONObject) page.call("request", "{\"method\":\"GET\",\"path\":\"/api/chats\"}")[0])
        .getJSONArray("chats");
    assertTrue(chats.toString().contains(chat.toString()));
    // An unlisted path, and an unlisted method on a listed path, are both refused with
    // request_not_allowed.
    assertEquals("request_not_allowed", page.call("request", "{\"method\":\"GET\",\"path\":\"/api/admin\"}")[1]);
    assertEquals("request_not_allowed", page.call("request", "{\"method\":\"PUT\",\"path\":\"/api/chats\"}")[1]);
  }

  @Test
  public void languageIsSentAndFollowedByNativeTexts() throws Exception {
    login();
    assertNull(page.call("set_language", "{\"language\":\"en\"}")[1]);
    assertEquals("en", ((JSONObject) page.call("session", "{}")[0]).getString("ui_language"));
    assertEquals("en", assistant.language);
    // The picker title is the English entry for Файл from UiLanguage, which shows that native
    // texts follow the new setting.
    page.invoke("save_artifact", "{\"chatId\":\"c1\",\"artifactId\":\"a1\"}");
    assertEquals("File", nextPicker().intent.getStringExtra(Intent.EXTRA_TITLE));
    // de is refused with the same message that UiLanguage.set gives its IllegalArgumentException.
    assertEquals("language", page.call("set_language", "{\"language\":\"de\"}")[1]);
  }

  @Test
  public void uploadSaveAndMediaGoThroughThePickersAndTheProxy() throws Exception {
    String[] ids = chatWithWorkspace();
    String chat = ids[0], workspace = ids[1];
    // ISO-8859-1 turns the first character into the single byte 0x89, so the 21 bytes start like a
    // PNG header and bytes 5 to 8 spell fake.
    byte[] png = "\u0089PNG fake image bytes".getBytes(StandardCharsets.ISO_8859_1);
    JSONObject uploaded = (JSONObject) answerPicker(page.invoke("upload_attachment",
        "{\"ws_id\":\"" + workspace + "\"}"), temp("photo.png", png))[0];
    assertEquals(workspace, uploaded.getString("ws_id"));
    String artifact = uploaded.getString("artifact_id");
    AssistantServer.Artifact stored = assistant.artifacts.get(chat + "/" + artifact);
    assertEquals("photo.png", stored.name);
    assertEquals("image/png", stored.type);
    assertArrayEquals(png, stored.bytes);
    // Cancelling the picker replies with cancelled set to true instead of an error.
    assertEquals(true, ((JSONObject) answerPicker(page.invoke("upload_attachment",
        "{\"ws_id\":\"" + workspace + "\"}"), null)[0]).get("cancelled"));

    File target = temp("saved.png", new byte[0]);
    assertNull(answerPicker(page.invoke("save_artifact", new JSONObject().put("chatId", chat)
        .put("artifactId", artifact).put("name", "saved.png").toString()), target)[1]);
    assertArrayEquals(png, Files.readAllBytes(target.toPath()));

    // Range 5-8 is inclusive, so four bytes come back as a 206 with Content-Range bytes 5-8/21.
    WebResourceResponse media = page.load(ASSETS + "/media/" + chat + "/" + artifact, Map.of("Range", "bytes=5-8"));
    assertEquals(206, media.getStatusCode());
    assertEquals("bytes 5-8/" + png.length, media.getResponseHeaders().get("Content-Range"));
    assertArrayEquals("fake".getBytes(), media.getData().readAllBytes());
    String text = ((JSONObject) answerPicker(page.invoke("upload_attachment",
        "{\"ws_id\":\"" + workspace + "\"}"), temp("notes.txt", new byte[]{1}))[0]).getString("artifact_id");
    // The text upload is refused as media with 403, while the PNG above was served.
    assertEquals(403, page.load(ASSETS + "/media/" + chat + "/" + text, Map.of()).getStatusCode());
  }

  @Test
  public void uploadNamesAndTypesCannotBreakTheMultipartHeader() throws Exception {
    String[] ids = chatWithWorkspace();
    String chat = ids[0], workspace = ids[1];
    // The name carries a quote, a slash and a CRLF, and the type carries a CRLF.
    JSONObject reply = new ApiClient(activity).upload(workspace, "a\"b/c\r\nX: y.txt", "text/plain\r\nX: y",
        new java.io.ByteArrayInputStream(new byte[]{7}));
    assertEquals("a\"b/c\r\nX: y.txt", reply.getString("name"));
    AssistantServer.Artifact stored = assistant.artifacts.get(chat + "/" + reply.getString("artifact_id"));
    // The stored name has each quote, slash, CR and LF replaced with an underscore, while the
    // reply echoes the name as given. The broken type is stored as application/octet-stream.
    assertEquals("a_b_c__X: y.txt", stored.name);
    assertEquals("application/octet-stream", stored.type);
    // A workspace id of ../x is rejected with IOException.
    assertThrows(java.io.IOException.class, () -> new ApiClient(activity).upload("../x", "a", null,
        new java.io.ByteArrayInputStream(new byte[0])));
  }

  @Test
  public void validateAllowsOnlyTheListedCalls() throws Exception {
    // Each listed call must pass without throwing, including a query string, and a dotted id with
    // a colon on the duplex path.
    ApiClient.validate("GET", "/api/chats?include_archived=true");
    ApiClient.validate("POST", "/api/chats/c.1:x/omni/duplex/input");
    ApiClient.validate("GET", "/api/llm/stream?run_id=7&after_id=7-3");
    ApiClient.validate("PATCH", "/api/engineering/execution-settings");
    // Each call here must fail with request_not_allowed. The list covers a wrong method, a dot
    // segment, a POST to a download, a dotted chat id on the download path, a non-numeric
    // after_id, an unlisted engineering call and the workspace auth path.
    for (String[] call : new String[][]{{"PUT", "/api/chats"}, {"GET", "/api/chats/../admin"},
        {"POST", "/api/chats/c1/artifacts/a1/download"}, {"GET", "/api/chats/c.1/artifacts/a1/download"},
        {"GET", "/api/llm/stream?run_id=7&after_id=x"}, {"POST", "/api/engineering/tasks"},
        {"GET", "/api/mobile/auth/workspace"}}) {
      assertTrue(call[1], assertThrows(java.io.IOException.class, () -> ApiClient.validate(call[0], call[1]))
          .getMessage().equals("request_not_allowed"));
    }
  }
}
