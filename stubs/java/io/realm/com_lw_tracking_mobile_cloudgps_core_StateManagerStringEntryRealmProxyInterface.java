/*
 * Stand-in for the accessor interface that Realm's annotation processor generates for
 * core.StateManagerStringEntry (the processor is not available here). Lists the accessors
 * StateManagerStringEntry implements.
 */
package io.realm;

public interface com_lw_tracking_mobile_cloudgps_core_StateManagerStringEntryRealmProxyInterface {
    String realmGet$name();

    void realmSet$name(String value);

    String realmGet$value();

    void realmSet$value(String value);
}
