/*
 * Checks AudioEngine through the page's audio command. A Robolectric audio listener records each
 * track and each byte array written, so the test can follow replacement, stopping, failure and
 * pausing.
 */
package com.velravex.android;

import android.media.AudioTrack;
import android.util.Base64;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioTrack;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;

public class AudioTest extends AppTest {
  private final List<AudioTrack> tracks = new ArrayList<>();
  private final List<byte[]> written = new ArrayList<>();

  private Object[] play(String id, byte[] pcm) throws Exception {
    return page.call("audio", new JSONObject().put("action", "play").put("playbackId", id).put("sampleRate", 24000)
        .put("pcm", Base64.encodeToString(pcm, Base64.NO_WRAP)).toString());
  }

  @Test
  public void playsReplacesStopsAndFailsSafely() throws Exception {
    // The listener fills both lists under the tracks lock, so index n of each list belongs to the
    // same write.
    ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
      synchronized (tracks) { tracks.add(track); written.add(data); }
    });
    JSONObject reply = (JSONObject) play("p1", new byte[]{1, 0, 2, 0})[0];
    assertEquals("p1", reply.getString("playbackId"));
    assertEquals(4, reply.getInt("written"));
    assertArrayEquals(new byte[]{1, 0, 2, 0}, written.get(0));
    AudioTrack first = tracks.get(0);
    assertEquals(AudioTrack.PLAYSTATE_PLAYING, first.getPlayState());

    // A new playback id releases the first track, which then reports STATE_UNINITIALIZED.
    play("p2", new byte[]{3, 0});
    AudioTrack second = tracks.get(1);
    assertNotSame(first, second);
    assertEquals(AudioTrack.STATE_UNINITIALIZED, first.getState());

    // Stopping p1, which is no longer current, leaves p2 playing.
    page.call("audio", "{\"action\":\"stop\",\"playbackId\":\"p1\"}");
    assertEquals(AudioTrack.PLAYSTATE_PLAYING, second.getPlayState());

    // "A" is not valid base64, so the call fails, and the current playback is released rather than
    // left open.
    assertNotNull(page.call("audio", "{\"action\":\"play\",\"playbackId\":\"p2\",\"sampleRate\":24000,\"pcm\":\"A\"}")[1]);
    assertEquals(AudioTrack.STATE_UNINITIALIZED, second.getState());

    play("p3", new byte[]{4, 0});
    AudioTrack third = tracks.get(2);
    // Pausing the activity also releases the open track.
    controller.pause();
    assertEquals(AudioTrack.STATE_UNINITIALIZED, third.getState());
  }
}
