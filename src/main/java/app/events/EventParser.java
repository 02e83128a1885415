/*
 * Holds the event being assembled between calls. feedLine records the event name and appends data
 * lines, and a blank line or an explicit flush delivers and resets it. The caller must call flush
 * at the end of the stream to deliver a last event that lacked a closing blank line.
 */
package app.events;

import kotlin.jvm.functions.Function2;

/**
 * Splits a text/event-stream into events. Each event goes to the handler as (name, data) as soon
 * as the blank line that ends it is fed, so the caller can check for a failure after every line.
 */
public final class EventParser {
    public final Function2 handler;
    private String eventName;
    private StringBuilder data;

    public EventParser(Function2 handler) {
        this.handler = handler;
    }

    public final void feedLine(String line) {
        // Only an empty string counts as the blank line, so lines must be fed without their
        // terminators; a leftover carriage return would be read as a field.
        if (line.length() == 0) {
            flush();
            return;
        }
        // A line starting with a colon is a comment.
        if (line.charAt(0) == ':') {
            return;
        }
        int colon = line.indexOf(':');
        String field = colon < 0 ? line : line.substring(0, colon);
        // Only the first colon splits, so data:a:b gives the value a:b; a line with no colon is a
        // field with an empty value.
        String value = colon < 0 ? "" : line.substring(colon + 1);
        // Only one leading space is dropped, so two spaces after the colon leave one in the value.
        if (value.startsWith(" ")) {
            value = value.substring(1);
        }
        if (field.equals("event")) {
            eventName = value;
        } else if (field.equals("data")) {
            // Several data lines join with a newline, so data lines a and b deliver a, newline, b.
            if (data == null) {
                data = new StringBuilder(value);
            } else {
                data.append('\n').append(value);
            }
        }
        // id, retry and unknown fields are ignored.
    }

    /** Sends the pending event, if any data was seen, and starts a new one. */
    public final void flush() {
        StringBuilder pending = data;
        String name = eventName;
        data = null;
        eventName = null;
        if (pending != null) {
            // An event with a name but no data line is dropped; an unnamed or empty-named event is
            // sent as message.
            handler.invoke(name == null || name.length() == 0 ? "message" : name, pending.toString());
        }
    }
}
