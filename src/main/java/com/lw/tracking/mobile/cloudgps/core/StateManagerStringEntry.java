/*
 * Realm row that pairs a unique name with a string value, used by StateManager's Realm-backed
 * putString and getString.
 */
package com.lw.tracking.mobile.cloudgps.core;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.com_lw_tracking_mobile_cloudgps_core_StateManagerStringEntryRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class StateManagerStringEntry extends RealmObject
        implements com_lw_tracking_mobile_cloudgps_core_StateManagerStringEntryRealmProxyInterface {

    /**
     * As the primary key, name picks the row that insertOrUpdate replaces.
     */
    @PrimaryKey
    public String name;
    public String value;

    /**
     * Realm needs this constructor to create instances; a proxy instance attaches its database
     * context first.
     */
    public StateManagerStringEntry() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    @Override
    public String realmGet$name() {
        return name;
    }

    @Override
    public String realmGet$value() {
        return value;
    }

    @Override
    public void realmSet$name(String name) {
        this.name = name;
    }

    @Override
    public void realmSet$value(String value) {
        this.value = value;
    }

}
