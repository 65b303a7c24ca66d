/*
 * Parses a text/event-stream one character at a time, splitting each line into a field and its
 * content. On each blank line that follows data it dispatches an Event to the consumer. The type
 * resets after every dispatch while the last id carries over. An event still open when the reader
 * ends is dropped, and an exception from the consumer stops the reading.
 */
package com.velravex.android;

import java.io.IOException;
import java.io.Reader;
import java.util.function.Consumer;

/** Reads a text/event-stream and hands each complete event to the consumer. */
final class SseReader {
  private SseReader() {}

  static final class Event {
    private final String type, data, id;

    Event(String type, String data, String id) {
      this.type = type;
      this.data = data;
      this.id = id;
    }

    String type() { return type; }

    String data() { return data; }

    String id() { return id; }

    @Override public boolean equals(Object other) {
      if (!(other instanceof Event)) return false;
      Event event = (Event) other;
      return type.equals(event.type) && data.equals(event.data) && id.equals(event.id);
    }

    @Override public int hashCode() { return RecordSupport.hash(type, data, id); }

    @Override public String toString() {
      return RecordSupport.describe(new Object[]{type, data, id}, Event.class, "type;data;id");
    }
  }

  static void read(Reader reader, Consumer<Event> consumer) throws IOException {
    // data stays null until a data field arrives, which is how an event with empty data differs
    // from no event at all.
    StringBuilder line = new StringBuilder(), data = null;
    String type = "", id = "";
    boolean carriageReturn = false;
    int value;
    while ((value = reader.read()) != -1) {
      char character = (char) value;
      // A LF right after a CR ends nothing more: CRLF is one line end.
      if (character == '\n' && carriageReturn) { carriageReturn = false; continue; }
      carriageReturn = character == '\r';
      if (character != '\n' && character != '\r') { line.append(character); continue; }
      String text = line.toString();
      line.setLength(0);
      if (text.isEmpty()) {
        if (data != null) consumer.accept(new Event(type.isEmpty() ? "message" : type, data.toString(), id));
        data = null;
        type = "";
        continue;
      }
      if (text.startsWith(":")) continue;
      // A line with no colon is a field name with empty content, so data alone yields an event
      // with empty data. Only one leading space of the content is dropped, so "data:  x" gives "
      // x".
      int colon = text.indexOf(':');
      String field = colon < 0 ? text : text.substring(0, colon);
      String content = colon < 0 ? "" : text.substring(colon + 1);
      if (content.startsWith(" ")) content = content.substring(1);
      // Other fields, such as retry, fall through and are ignored.
      if (field.equals("event")) type = content;
      else if (field.equals("data")) data = data == null ? new StringBuilder(content) : data.append('\n').append(content);
      else if (field.equals("id")) id = content;
    }
  }
}
