/*
 * Holds one account record as Jackson maps it from JSON: an email, a skin, a password and two
 * flags. Each value can be read either as a public field or through its getter and setter. Unknown
 * JSON keys are skipped rather than failing the mapping, and absent keys leave the strings null
 * and the flags false.
 */
package com.lw.plsapidal.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * An account kept on Parse for this installation.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Account {

    public String email;
    public String skin;
    public String password;
    public boolean defaultAccount;
    public boolean activated;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getSkin() {
        return skin;
    }

    public void setSkin(String skin) {
        this.skin = skin;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isDefaultAccount() {
        return defaultAccount;
    }

    public void setDefaultAccount(boolean defaultAccount) {
        this.defaultAccount = defaultAccount;
    }

    public boolean isActivated() {
        return activated;
    }

    public void setActivated(boolean activated) {
        this.activated = activated;
    }
}
