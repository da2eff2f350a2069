/*
 * Serializable email and password pair. Its constructor starts both as empty strings.
 */
package com.lw.plsapidal.model.entities;

import java.io.Serializable;

public class SessionPayload implements Serializable {

    public String email;
    public String password;

    public SessionPayload(){
        this.email = "";
        this.password = "";
    }
}
