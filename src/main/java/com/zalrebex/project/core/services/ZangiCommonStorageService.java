/*
 * A service with start and stop for data shared across the device's users. It looks up countries
 * by code, ISO, id, title or search text, holds the active country, and stores and reads
 * registration records by user id.
 */
package com.zalrebex.project.core.services;

import com.zalrebex.project.core.model.country.Country;
import com.zalrebex.project.core.model.registr.RegistrationInfo;
import java.util.List;

/**
 * Storage shared by every user of the device: countries and the registration records.
 */
public interface ZangiCommonStorageService extends IBaseService {

    Country getActiveCountry();

    /**
     * Unlike the other lookups, this answers with a list, so one code may match several countries.
     */
    List<Country> getCountriesByCode(int code);

    Country getCountryByISO(String iso);

    Country getCountryById(int id);

    Country getCountryByTitle(String title);

    List<Country> getCountryList();

    List<Country> getFilteredCountryList(String searchKey);

    /**
     * This reads records that setRegistrationInfo stores.
     */
    RegistrationInfo getRegistrationInfoByUserId(String nativeId);

    void setActiveCountry(Country activeCountry);

    void setRegistrationInfo(RegistrationInfo registrationInfo);
}
