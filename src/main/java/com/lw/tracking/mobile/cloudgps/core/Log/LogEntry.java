/*
 * Realm record for one log line: a tag, a message and the time it was written, kept both as a Date
 * and as epoch milliseconds. LoggingSystemRepository inserts these into its numbered log files and
 * later reads them back through the realmGet$ accessors to build an upload.
 */
package com.lw.tracking.mobile.cloudgps.core.Log;

import io.realm.RealmObject;
import io.realm.com_lw_tracking_mobile_cloudgps_core_Log_LogEntryRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.util.Date;

public class LogEntry extends RealmObject
        implements com_lw_tracking_mobile_cloudgps_core_Log_LogEntryRealmProxyInterface {

    /**
     * No-arg constructor Realm uses to create instances; when the object is Realm's proxy, it
     * first attaches its database context.
     */
    public LogEntry() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * Stamps the current time into both time fields, then stores the tag and message.
     */
    public LogEntry(String tag, String message) {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$entryTimeAsEpoch(new Date().getTime());
        realmSet$entryTime(new Date());
        realmSet$tag(tag);
        realmSet$message(message);
    }

    /**
     * entryTime must not be null, since getTime() is read from it first; both time fields then
     * hold the same instant.
     */
    public LogEntry(String tag, String message, Date entryTime) {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$entryTimeAsEpoch(entryTime.getTime());
        realmSet$entryTime(entryTime);
        realmSet$tag(tag);
        realmSet$message(message);
    }

    public Date entryTime;

    public long entryTimeAsEpoch;

    public String message;

    public String tag;

    @Override
    public Date realmGet$entryTime() {
        return entryTime;
    }

    @Override
    public long realmGet$entryTimeAsEpoch() {
        return entryTimeAsEpoch;
    }

    @Override
    public String realmGet$message() {
        return message;
    }

    @Override
    public String realmGet$tag() {
        return tag;
    }

    @Override
    public void realmSet$entryTime(Date entryTime) {
        this.entryTime = entryTime;
    }

    @Override
    public void realmSet$entryTimeAsEpoch(long entryTimeAsEpoch) {
        this.entryTimeAsEpoch = entryTimeAsEpoch;
    }

    @Override
    public void realmSet$message(String message) {
        this.message = message;
    }

    @Override
    public void realmSet$tag(String tag) {
        this.tag = tag;
    }

}
