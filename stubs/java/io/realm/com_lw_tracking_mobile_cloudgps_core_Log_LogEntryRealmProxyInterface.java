/*
 * Stand-in for the accessor interface that Realm's annotation processor generates for
 * core.Log.LogEntry (the processor is not available here). Lists the accessors LogEntry
 * implements.
 */
package io.realm;

import java.util.Date;

public interface com_lw_tracking_mobile_cloudgps_core_Log_LogEntryRealmProxyInterface {
    Date realmGet$entryTime();

    void realmSet$entryTime(Date value);

    long realmGet$entryTimeAsEpoch();

    void realmSet$entryTimeAsEpoch(long value);

    String realmGet$message();

    void realmSet$message(String value);

    String realmGet$tag();

    void realmSet$tag(String value);
}
