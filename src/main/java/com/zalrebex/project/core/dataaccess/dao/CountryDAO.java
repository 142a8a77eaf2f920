/*
 * Reads country rows from the countries table through GetDBHelper.getCommonReadableDb and turns
 * each row into a Country. Single lookups go through the two getCountryWithQuery overloads, which
 * return the first matching row or null. List queries hand their cursor to fillCountriesWithQuery.
 * Every row is mapped by position in cursorToCountry, so every query must yield the columns in the
 * order id, iso, title, code. Each method opens and closes its own cursor in a finally block, and
 * nothing is written back.
 */
package com.zalrebex.project.core.dataaccess.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.project.core.model.country.Country;

import java.util.ArrayList;
import java.util.List;

public class CountryDAO {
    private static final String TAG = "CountryDAO";

    private Context context;
    /**
     * Projection for the query() calls; its order fixes the positional indices 0 to 3 that
     * cursorToCountry reads.
     */
    public static final String[] columns =
            new String[]{
                    "id",
                    "iso",
                    "title",
                    "code"
            };
    /**
     * Sort used only by getCountryList; the filtered list sorts by title in its own SQL.
     */
    private static final String orderBy = "title ASC";

    public CountryDAO(Context context) {
        this.context = context;
    }

    /**
     * Maps the row under the cursor by position, not by column name, so the cursor must expose id,
     * iso, title and code in that order; it does not move the cursor.
     */
    private Country cursorToCountry(Cursor cursor) {
        Country object = new Country();
        object.setId(cursor.getInt(0));
        object.setIso(cursor.getString(1));
        object.setTitle(cursor.getString(2));
        object.setCode(cursor.getInt(3));
        return object;
    }

    /**
     * Appends every row from first to last onto the given list and returns that same list; an
     * empty cursor leaves it unchanged. The caller still owns the cursor and closes it.
     */
    private List<Country> fillCountriesWithQuery(List<Country> countryList, Cursor cursor) {
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                Country itemData = cursorToCountry(cursor);
                countryList.add(itemData);
                cursor.moveToNext();
            }
        }
        return countryList;
    }

    private Country getCountryWithQuery(String column, String _value) {
        SQLiteDatabase db = GetDBHelper.getCommonReadableDb(context);
        String table = "countries";
        String selection = column + "=?";
        Cursor cursor = null;
        Country country = null;
        try {
            // The value is bound as a selection argument, so quotes in it need no escaping; only
            // the first matching row is mapped, and null comes back when none match.
            cursor = db.query(table, columns, selection, new String[]{String.valueOf(_value)}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    country = cursorToCountry(cursor);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return country;
    }

    private Country getCountryWithQuery(String column, int id) {
        SQLiteDatabase db = GetDBHelper.getCommonReadableDb(context);
        String table = "countries";
        // The int is concatenated into the selection, so column id and 42 give id=42; an int
        // cannot carry quote characters.
        String selection = column + "=" + id;
        Cursor cursor = null;
        Country country = null;
        try {
            cursor = db.query(table, columns, selection, null, null, null, null);
            if (cursor.moveToFirst()) {
                country = cursorToCountry(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return country;
    }

    public List<Country> getCountriesByCode(int _code) {
        List<Country> countryList = new ArrayList<Country>();
        SQLiteDatabase db = GetDBHelper.getCommonReadableDb(context);
        String table = "countries";
        String column = "code";

        String selection = column + "=" + _code;
        Cursor cursor = null;
        try {
            cursor = db.query(table, columns, selection, null, null, null, null);
            // The list is fully built before the finally block closes the cursor, so the returned
            // list is complete.
            return fillCountriesWithQuery(countryList, cursor);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Synchronized on this DAO instance, unlike the other lookups; the ISO value is matched
     * exactly through a bound argument.
     */
    synchronized public Country getCountryByISO(String _phoneIso) {
        String column = "iso";
        return getCountryWithQuery(column, _phoneIso);
    }

    public Country getCountryById(int _countryId) {
        String column = "id";
        return getCountryWithQuery(column, _countryId);
    }

    @Deprecated
    public Country getCountryByTitle(String _title) {
        _title.replaceAll("'", "''");
        String column = "title";
        return getCountryWithQuery(column, _title);
    }

    public List<Country> getCountryList() {
        List<Country> countryList = new ArrayList<Country>();
        SQLiteDatabase db = GetDBHelper.getCommonReadableDb(context);
        String table = "countries";
        Cursor cursor = null;
        try {
            cursor = db.query(table, columns, null, null, null, null, orderBy);
            return fillCountriesWithQuery(countryList, cursor);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private static final String SQL_WILDCARD_ALL = "%";
    private static final String SQL_WILDCARD_ONE = "_";

    public List<Country> getFilteredCountryList(String _searchKey) {
        List<Country> countryList = new ArrayList<Country>();
        SQLiteDatabase db = GetDBHelper.getCommonReadableDb(context);
        // When the key holds % or _, those would act as LIKE wildcards, so an escape character is
        // declared and each literal !, % and _ is prefixed with !. The ! is doubled first so the
        // later replacements are not escaped twice. Example: key a_b becomes a!_b and the bound
        // pattern a!_b%. A null key throws NullPointerException here.
        boolean escapeStr = _searchKey.contains(SQL_WILDCARD_ALL) || _searchKey.contains(SQL_WILDCARD_ONE);
        String appendwhereStr = " like ? ";
        if (escapeStr) {
            appendwhereStr = appendwhereStr + " escape '!' ";
            _searchKey = _searchKey.replaceAll("!", "!!").replaceAll("%", "!%").replaceAll("_", "!_");
        }

        // Matches rows whose title or code starts with the key, with the same pattern bound to
        // both placeholders. c.* relies on the table's own column order matching the indices used
        // in cursorToCountry.
        String query = "select c.* from countries c " +
                " where (c.title" + appendwhereStr + " OR c.code" + appendwhereStr + ") "
                + "ORDER BY " + "c.title ASC ;";
        String search = _searchKey + "%";
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query, new String[]{search, search});
            return fillCountriesWithQuery(countryList, cursor);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
