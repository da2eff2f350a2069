/*
 * Same fields and types as RequestCommandBody, with no defaults or annotations.
 */
package com.lw.plsapidal.model.entities;

public class RequestCommandData {

    public int id;
    public int user_id;
    public String imei;
    public int ttl;
    public int type;
    public int status;
    public String source;
    public int senderId;
}
