/*
 * Supplies the account whose preferences a sync round may read and write.
 */
package app.settings.sync;

/**
 * Answers the user id that owns the synced settings ("" when nobody may own them).
 */
public interface Mapper {
    String getUserId();
}
