package com.galmemex.schnopsn.utility.data;

import java.util.Arrays;
import java.util.List;

/**
 * The countries a player can have (the SchnopsnSettingsData.CC_* codes); any other code counts as
 * unknown, which the settings keep as "OTHERS".
 */
public class Country {

    private static final List<String> CODES = Arrays.asList("AU", "AT", "BE", "BA", "BR", "BG", "CA", "CN", "CO", "HR",
            "CZ", "EG", "FR", "DE", "GR", "HU", "IS", "IE", "IT", "LI", "NL", "NZ", "NO", "PL", "RO", "RU", "RS", "SK",
            "SI", "ZA", "ES", "SE", "CH", "TH", "TR", "GB", "UA", "US");

    public static boolean isUnknownCountry(String code) {
        return code == null || !CODES.contains(code.toUpperCase());
    }

    /** The known country code for a code in any case (e.g. the server's "at" gives "AT"), else "OTHERS". */
    public static String getCountryCodeFromCode(String code) {
        return isUnknownCountry(code) ? "OTHERS" : code.toUpperCase();
    }
}
