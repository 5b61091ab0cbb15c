package com.galmemex.schnopsn.communication.data;

/**
 * The ad consent the player gave (IAB consent string). ConfirmLogon sends it as a JSON bean.
 */
public class AdConsentStatus {
    private final String consentString;

    public AdConsentStatus(String consentString) {
        this.consentString = consentString;
    }

    public String getConsentString() {
        return consentString;
    }
}
