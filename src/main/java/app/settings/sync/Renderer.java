/*
 * Callback fired after remote settings land in the local preferences; it takes no arguments.
 */
package app.settings.sync;

/**
 * Told when a sync round has written remote values into the preferences.
 */
public interface Renderer {
    void report();
}
