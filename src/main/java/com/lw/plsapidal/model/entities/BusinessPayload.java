/*
 * Serializable request body of an email and a package name. The constructor starts both as empty
 * strings, not null.
 */
package com.lw.plsapidal.model.entities;

import java.io.Serializable;

public class BusinessPayload implements Serializable {

    public String email;
    public String packageName;

    public BusinessPayload(){
        this.email = "";
        this.packageName = "";
    }
}
