/*
 * Generic notification envelope whose pushInfo type T depends on the push type. The static factory
 * turns a push type number, given as text, into a Jackson TypeReference that binds T to the
 * matching payload class.
 */
package com.lw.plsapidal.model.entities.payload;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.type.TypeReference;
import com.lw.plsapidal.model.entities.CommandInfo;
import com.lw.plsapidal.model.enums.PLSEnums;

import java.util.Date;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class NotificationPayload<T>
{

    public long userId;
    public boolean isLocalized;
    public Date entryTime;
    public long epochEntryTime;
    public int type;
    public T pushInfo;
    public String installationId;
    public Map<String, String> message;
    public String _id;

    /**
     * Jackson needs this no-arg constructor, because otherwise the one-argument constructor would
     * be the only one.
     */
    public NotificationPayload(){};

    public NotificationPayload(T pushInfo)
    {
        this.pushInfo = pushInfo;
    }

    /**
     * Compares typeName with the decimal text of each PushTypes value, so "3" yields
     * NotificationPayload<AlertPayload>. SmartNotification's "5" and any other text yield Object,
     * which Jackson fills with maps. A null typeName throws NullPointerException.
     */
    public static TypeReference getNotificationTypeReference(String typeName){
        if (typeName.compareTo(String.valueOf(PLSEnums.PushTypes.MaintenanceReminder)) == 0)
            return  new TypeReference<NotificationPayload<MaintenancePayload>>(){};
        if (typeName.compareTo(String.valueOf(PLSEnums.PushTypes.DeviceCommandResponse)) == 0)
            return  new TypeReference<NotificationPayload<CommandInfo>>(){};
        if (typeName.compareTo(String.valueOf(PLSEnums.PushTypes.DeviceAlert)) == 0)
            return  new TypeReference<NotificationPayload<AlertPayload>>(){};
        if (typeName.compareTo(String.valueOf(PLSEnums.PushTypes.BasicNotification)) == 0)
            return  new TypeReference<NotificationPayload<BasicPayload>>(){};
        return new TypeReference<NotificationPayload<Object>>(){};
    }
}
