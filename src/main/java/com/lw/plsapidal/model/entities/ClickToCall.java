/*
 * Holds one click-to-call entry as Jackson or Gson maps it; CallCenterActivity lists entries by
 * identifier and dials phoneNumber.
 */
package com.lw.plsapidal.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A phone line the user can call from the app.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ClickToCall {

    public String identifier;
    public String phoneNumber;
    /**
     * Whether the terms at termsConditionsUrl are to be shown; like the number and the URL, this
     * flag has a setter but is read through its public field.
     */
    public boolean showTermsAndConditions;
    public String termsConditionsUrl;

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setShowTermsAndConditions(boolean showTermsAndConditions) {
        this.showTermsAndConditions = showTermsAndConditions;
    }

    public void setTermsConditionsUrl(String termsConditionsUrl) {
        this.termsConditionsUrl = termsConditionsUrl;
    }
}
