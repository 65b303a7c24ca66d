/*
 * Checks streamed requests. A run's events reach the page in order through window.__nativeEvent
 * scripts, and at most eight events wait unacknowledged. Abort and pause end open streams, and the
 * page receives the lifecycle events. SseReader is also checked against the event-stream format.
 * Helpers create a chat, start a run from a message, and collect each stream's events from the
 * scripts the page ran.
 */
package com.velravex.android;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import standin.Page;
import standin.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class StreamTest extends AppTest {
  private String chat() throws Exception {
    login();
    return ((JSONObject) page.call("request", "{\"method\":\"POST\",\"path\":\"/api/chats\",\"body\":{}}")[0]).getString("id");
  }

  /**
   * Posting a message starts a run on the server; its run_id is what /api/llm/stream takes.
   */
  private String run(String words) throws Exception {
    String chat = chat();
    return ((JSONObject) page.call("request", new JSONObject().put("method", "POST")
        .put("path", "/api/chats/" + chat + "/messages").put("body", new JSONObject().put("content", words))
        .toString())[0]).getString("run_id");
  }

  private List<JSONObject> events(String id) throws Exception {
    List<JSONObject> events = new ArrayList<>();
    for (String script : page.scripts) {
      // Each event is the second of two arguments in a script that starts with the stream id.
      if (script.startsWith("window.__nativeEvent(" + JSONObject.quote(id))) events.add((JSONObject) Page.arguments(script, 2)[1]);
    }
    return events;
  }

  private String openStream(String path, String requestId) throws Exception {
    String id = page.invoke("stream", new JSONObject().put("method", "POST").put("path", path)
        .put("body", new JSONObject().put("request_id", requestId)).toString());
    // Waiting for the first event makes sure the stream is open before the test acts on it.
    until(() -> !events(id).isEmpty());
    return id;
  }

  @Test
  public void aRunStreamsEveryEventInOrderThenReplies() throws Exception {
    String run = run("plans for the week");
    String id = page.invoke("stream", "{\"method\":\"GET\",\"path\":\"/api/llm/stream?run_id=" + run + "\"}");
    assertNull(page.await(id, 20_000)[1]);
    List<JSONObject> events = events(id);
    // Four words give four events with ids run-0 to run-3, plus a fifth of type done, so five in
    // all.
    assertEquals(5, events.size());
    String[] words = {"plans", "for", "the", "week"};
    for (int index = 0; index < 4; index++) {
      assertEquals(words[index], events.get(index).getString("data"));
      assertEquals(run + "-" + index, events.get(index).getString("id"));
    }
    assertEquals("done", events.get(4).getString("type"));
  }

  @Test
  public void atMostEightEventsWaitForAcknowledgement() throws Exception {
    // Twelve words give twelve events plus done, so 13 in all.
    String run = run("a b c d e f g h i j k l");
    page.acknowledge = false;
    String id = page.invoke("stream", "{\"method\":\"GET\",\"path\":\"/api/llm/stream?run_id=" + run + "\"}");
    until(() -> events(id).size() >= 8);
    // Half a second more of pumping shows that no ninth event arrives without acks.
    for (int wait = 0; wait < 50; wait++) { page.pump(); Thread.sleep(10); }
    assertEquals(8, events(id).size());
    page.acknowledge = true;
    // Eight acks reopen the window, and the remaining five events follow.
    for (int ack = 0; ack < 8; ack++) page.bridge.streamAck(id);
    assertNull(page.await(id, 20_000)[1]);
    assertEquals(13, events(id).size());
  }

  @Test
  public void abortCutsAnOpenStream() throws Exception {
    String id = openStream("/api/chats/" + chat() + "/omni/voice", "r-abort");
    page.call("abort", new JSONObject().put("id", id).toString());
    // An aborted stream ends with an error reply.
    assertNotNull(page.await(id, 20_000)[1]);
  }

  @Test
  public void pauseCancelsVoiceJobsAndTheLifecycleReachesThePage() throws Exception {
    String chat = chat();
    String voice = openStream("/api/chats/" + chat + "/omni/voice", "r-pause");
    String duplex = openStream("/api/chats/" + chat + "/omni/duplex", "d-pause");
    controller.pause();
    assertNotNull(page.await(voice, 20_000));
    assertNotNull(page.await(duplex, 20_000));
    // The server saw the voice job's request id cancelled.
    assertTrue(assistant.voiceCancels.contains("r-pause"));
    assertTrue(page.scripts.contains("window.dispatchEvent(new Event('app-background'))"));
    controller.resume();
    Phone.back(activity);
    page.pump();
    int foreground = page.scripts.lastIndexOf("window.dispatchEvent(new Event('app-foreground'))");
    assertTrue(foreground > page.scripts.indexOf("window.dispatchEvent(new Event('app-background'))"));
    // Phone.back after resuming gives app-back after app-foreground, which itself comes after
    // app-background.
    assertTrue(page.scripts.lastIndexOf("window.dispatchEvent(new Event('app-back'))") > foreground);
  }

  private static List<SseReader.Event> read(String text) throws Exception {
    List<SseReader.Event> events = new ArrayList<>();
    SseReader.read(new StringReader(text), events::add);
    return events;
  }

  @Test
  public void sseReaderFollowsTheEventStreamFormat() throws Exception {
    // CRLF line ends, and a data field with no space after the colon; the two data lines join with
    // a newline.
    assertEquals(List.of(new SseReader.Event("message", "a\nb", "")), read("data: a\r\ndata:b\r\n\r\n"));
    // Bare CR line ends, a skipped comment, a retry line that is ignored, and one of two spaces
    // after the colon kept. Id 7-1 carries over into the next event.
    assertEquals(List.of(new SseReader.Event("delta", " x", "7-1"), new SseReader.Event("message", "y", "7-1")),
        read(": comment\revent: delta\rid: 7-1\rretry: 5\rdata:  x\r\rdata: y\n\n"));
    // A type with no data dispatches nothing, and an event cut off by the end of input is dropped.
    assertEquals(List.of(), read("event: lonely\n\ndata: unfinished"));
    assertEquals(List.of(new SseReader.Event("message", "", "")), read("data\n\n"));
    assertEquals("Event[type=t, data=d, id=i]", new SseReader.Event("t", "d", "i").toString());
    assertEquals(RecordSupport.hash("t", "d", "i"), new SseReader.Event("t", "d", "i").hashCode());
    int[] seen = {0};
    try {
      // The consumer throws on the first event, so reading stops before the second.
      SseReader.read(new StringReader("data: 1\n\ndata: 2\n\n"), event -> { seen[0]++; throw new IllegalStateException(); });
    } catch (IllegalStateException expected) { }
    assertEquals(1, seen[0]);
  }
}
