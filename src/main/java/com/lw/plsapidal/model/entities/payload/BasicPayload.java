/*
 * Push info for BasicNotification pushes, holding only a uuid.
 */
package com.lw.plsapidal.model.entities.payload;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BasicPayload
{
    public String uuid;
}
