/*
 * Opens the shared SQLite database, which holds a countries table seeded from
 * CountryListConstants.countries and a users table for account data. getDbConnector hands out one
 * instance per process using double-checked locking. A fresh install runs onCreate, which builds
 * both tables at version 3. An existing install goes through onUpgrade, whose steps are keyed on
 * the old version so that several versions can be crossed in one upgrade.
 */
package com.zalrebex.project.core.dataaccess;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalrebex.project.core.model.country.Country;

public class CommonDbConnector extends SQLiteOpenHelper {

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade, so each raise needs a matching
     * oldVersion branch there.
     */
    private static final int DATABASE_VERSION = 3;

    private static final String DATABASE_NAME = "zangi_common";

    /**
     * volatile lets the unlocked null check in getDbConnector see only a fully built instance
     * published by another thread.
     */
    private static volatile CommonDbConnector dbConnector;

    private static volatile Object lock = new Object();

    /**
     * The context passed on the first call is the one kept; contexts passed on later calls are
     * ignored.
     */
    public static CommonDbConnector getDbConnector(Context context) {
        if (dbConnector == null) {
            synchronized (lock) {
                if (dbConnector == null) {
                    dbConnector = new CommonDbConnector(context);
                }
            }
        }
        return dbConnector;
    }

    public CommonDbConnector(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createCountryTable(db);
        initCountryTableData(db);
        createUsersDB(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading from version 1 runs both branches, rebuilding countries and then adding users;
        // upgrading from version 2 only creates the users table.
        if (oldVersion < 2) {
            // The drop must come first because createCountryTable uses a plain CREATE TABLE, which
            // fails when the table already exists.
            deleteCountryTable(db);
            createCountryTable(db);
            initCountryTableData(db);
        }
        if (oldVersion < 3) {
            createUsersDB(db);
        }
    }

    /********************* CREATE COUNTRY TABLE ******************************************************/
    private void createCountryTable(SQLiteDatabase db) {
        String CREATE_ANDROID_TABLE = "CREATE TABLE countries (id INTEGER PRIMARY KEY AUTOINCREMENT, iso TEXT, title TEXT, code INT);";
        db.execSQL(CREATE_ANDROID_TABLE);
    }

    private void deleteCountryTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS countries");
    }

    private void initCountryTableData(SQLiteDatabase db) {
        for (Country country : CountryListConstants.countries) {
            // Values are bound as arguments, so titles containing quotes insert as given.
            db.execSQL("Insert into countries (iso, title, code) Values (? , ?, ? );", new Object[]{country.getIso(), country.getTitle(), country.getCode()});
        }
    }

    /********************* CREATE USERS TABLE ******************************************************/
    private void createUsersDB(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE users (id INTEGER PRIMARY KEY AUTOINCREMENT, user_id TEXT, user_password TEXT, user_country TEXT, is_generated_password INT);");
    }
}
