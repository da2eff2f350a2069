/*
 * Event name, data string and sender origin, all starting empty so that absent keys are not null.
 */
package com.lw.plsapidal.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class WebSocketMessage {

    public String event = "";
    public String data = "";
    public String senderOrigin= "";
}
