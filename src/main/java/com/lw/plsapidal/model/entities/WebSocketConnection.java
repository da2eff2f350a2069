/*
 * Connection record whose channel, user id, liveness flag, source and sender id default to empty,
 * zero or false. host alone has no default and may be null.
 */
package com.lw.plsapidal.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class WebSocketConnection {

    public String channel = "";
    public long user_id = 0;
    public boolean is_alive = false;
    public String source = "";
    public String senderId = "";
    public String host;
}
