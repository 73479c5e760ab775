package com.rensatec.login;

import java.util.Locale;

/**
 * Converts the ISO 3166 alpha-3 country codes of the profile service to alpha-2.
 */
public class CountryCodeHelper {

    /**
     * "ESP" gives "ES". An unknown code throws, so requestProfileExtend falls back to its default.
     */
    public static String iso3CountryCodeToIso2CountryCode(String iso3CountryCode) {
        for (String iso2CountryCode : Locale.getISOCountries()) {
            // Case is ignored, so "esp" also gives "ES". A null code matches nothing and throws.
            if (new Locale("", iso2CountryCode).getISO3Country().equalsIgnoreCase(iso3CountryCode)) {
                return iso2CountryCode;
            }
        }
        throw new IllegalArgumentException("Unknown ISO 3166 alpha-3 country code: " + iso3CountryCode);
    }
}
