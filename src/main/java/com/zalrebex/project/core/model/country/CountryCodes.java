package com.zalrebex.project.core.model.country;

import com.zalrebex.project.utils.CountryListUtils;

/** Looks up a country's ISO code by its name, in the app's country list. */
public class CountryCodes {
    private static final CountryCodes instance = new CountryCodes();

    public static CountryCodes getInstance() {
        return instance;
    }

    /** Null when the name is unknown. */
    public String getCode(String countryName) {
        return countryName == null ? null : CountryListUtils.getInstance().getCodeByCountryName(countryName.trim());
    }
}
