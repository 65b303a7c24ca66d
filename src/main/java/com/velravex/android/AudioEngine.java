/*
 * Turns the page's audio commands into AudioTrack playback. command() either stops a playback by
 * id, or decodes base64 PCM and writes it into the one open track, opening a new track whenever
 * the id changes. track and playbackId are shared state, and every method that touches them is
 * synchronized, so a stop from one worker waits until another worker's write returns.
 */
package com.velravex.android;

import android.app.Activity;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.util.Base64;

import java.io.IOException;

import org.json.JSONObject;

/**
 * Plays the 16-bit little-endian mono PCM that the page sends, one playback at a time. Commands
 * come from the bridge's worker pool, so the current playback is guarded by this object.
 */
final class AudioEngine {
  private AudioTrack track;
  /**
   * Empty means no playback is open, and stop() always resets it to that.
   */
  private String playbackId = "";

  AudioEngine(Activity activity) {}

  synchronized JSONObject command(JSONObject payload) throws Exception {
    String action = payload.getString("action");
    String id = payload.getString("playbackId");
    if (action.equals("stop")) {
      stopIfCurrent(id);
      return new JSONObject().put("playbackId", id).put("stopped", true);
    }
    if (!action.equals("play")) throw new IOException("audio_action");
    byte[] pcm = Base64.decode(payload.getString("pcm"), Base64.DEFAULT);
    // Chunks with the current id are appended to the open track. A new id first releases the old
    // track, so only one playback sounds at a time.
    if (track == null || !id.equals(playbackId)) {
      stop();
      int rate = payload.getInt("sampleRate");
      AudioFormat format = new AudioFormat.Builder().setSampleRate(rate)
          .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
          .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build();
      // The buffer holds at least rate * 2 bytes, which is one second of 16-bit mono; at 24000 Hz
      // that is 48000 bytes.
      track = new AudioTrack.Builder().setAudioFormat(format)
          .setAudioAttributes(new AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_MEDIA)
              .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
          .setTransferMode(AudioTrack.MODE_STREAM)
          .setBufferSizeInBytes(Math.max(AudioTrack.getMinBufferSize(rate,
              AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), rate * 2))
          .build();
      playbackId = id;
      track.play();
    }
    int written = track.write(pcm, 0, pcm.length);
    if (written < 0) throw new IOException("audio_write_failed");
    return new JSONObject().put("playbackId", id).put("written", written);
  }

  synchronized void stopIfCurrent(String id) {
    if (id.equals(playbackId)) stop();
  }

  synchronized void stop() {
    if (track != null) {
      // stop() throws IllegalStateException on a track that never initialized; ignoring it lets
      // release() still run.
      try { track.stop(); } catch (IllegalStateException ignored) {}
      track.release();
    }
    track = null;
    playbackId = "";
  }
}
