/*
 * Wraps a country DAO and a users DAO built from the base service context. It offers country
 * lookups and reads and upserts of registration info. It also keeps one active country in memory
 * that is never written to storage. start opens the common database connector for the context, and
 * stop closes it and clears the helper's common database references, so data calls are meant to
 * run between the two.
 */
package com.zalrebex.project.core.services.impl;

import com.zalrebex.project.core.dataaccess.CommonDbConnector;
import com.zalrebex.project.core.dataaccess.dao.CountryDAO;
import com.zalrebex.project.core.dataaccess.dao.GetDBHelper;
import com.zalrebex.project.core.dataaccess.dao.UsersDao;
import com.zalrebex.project.core.model.country.Country;
import com.zalrebex.project.core.model.registr.RegistrationInfo;
import com.zalrebex.project.core.services.ZangiCommonStorageService;

import java.util.List;

public class ZangiCommonStorageServiceImpl extends BaseService implements ZangiCommonStorageService{
	
    /**
     * Held only in memory; it stays null until setActiveCountry is called and is never passed to
     * either DAO.
     */
    private Country activeCountry = null;
    private CountryDAO countryDAO;
    private UsersDao usersDao;
    
    /**
     * Both DAOs are built from getContext() here, so the base service context must already be
     * available when this constructor runs.
     */
    public ZangiCommonStorageServiceImpl() {
        this.countryDAO = new CountryDAO(this.getContext());
        this.usersDao = new UsersDao(this.getContext());
    }
    
    @Override
    public Country getActiveCountry() {
        return activeCountry;
    }

    @Override
    public List<Country> getCountriesByCode(int code) {
        return this.countryDAO.getCountriesByCode(code);
    }

    @Override
    public Country getCountryByISO(String iso) {
        return this.countryDAO.getCountryByISO(iso);
    }

    @Override
    public Country getCountryById(int id) {
        return this.countryDAO.getCountryById(id);
    }

    @Override
    public Country getCountryByTitle(String title) {
        return this.countryDAO.getCountryByTitle(title);
    }

    @Override
    public List<Country> getCountryList() {
        return this.countryDAO.getCountryList();
    }

    @Override
    public List<Country> getFilteredCountryList(String searchKey) {
        return this.countryDAO.getFilteredCountryList(searchKey);
    }

    @Override
    public RegistrationInfo getRegistrationInfoByUserId(String nativeId) {
        return this.usersDao.getRegistrationInfoByUserId(nativeId);
    }

    @Override
    public void setActiveCountry(Country activeCountry) {
        this.activeCountry = activeCountry;
    }

    @Override
    public synchronized void setRegistrationInfo(RegistrationInfo registrationInfo) {
        RegistrationInfo exist = this.getRegistrationInfoByUserId(registrationInfo.getUserId());
        if (exist == null) {
            this.usersDao.insertRegistrationInfo(registrationInfo);
        } else {
            this.usersDao.update(registrationInfo);
        }
    }

    @Override
    public boolean start() {
        // init db in start
        CommonDbConnector.getDbConnector(this.getContext());
        return true;
    }

    @Override
    public boolean stop() {
        // close db
        CommonDbConnector.getDbConnector(this.getContext()).close();
        // Runs only after close(), so the references cleared here point to a database that is
        // already closed.
        GetDBHelper.clearCommonDBReferences();
        return true;
    }

}
