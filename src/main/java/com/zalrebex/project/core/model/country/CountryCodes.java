package com.zalrebex.project.core.model.country;

import com.zalrebex.project.core.dataaccess.CountryListConstants;

import java.util.HashMap;
import java.util.Locale;

/** Looks up a country's ISO code by its name (case-insensitive). */
public class CountryCodes {
    private static CountryCodes instance;
    private final HashMap<String, String> isoByName = new HashMap<>();

    private CountryCodes() {
        for (Country country : CountryListConstants.countries) {
            isoByName.put(country.getTitle().toLowerCase(Locale.ENGLISH), country.getIso());
        }
    }

    public static synchronized CountryCodes getInstance() {
        if (instance == null) instance = new CountryCodes();
        return instance;
    }

    /** Null when the name is unknown. */
    public String getCode(String countryName) {
        return countryName == null ? null : isoByName.get(countryName.trim().toLowerCase(Locale.ENGLISH));
    }
}
