package com.zalrebex.project.core.dataaccess.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.project.core.dataaccess.CommonDbConnector;
import com.zalrebex.project.core.dataaccess.DBConnector;
import com.zalrebex.project.core.services.impl.ConversationsCache;

/**
 * Opens and keeps the databases the DAOs work on: the signed-in user's DBConnector and the shared
 * CommonDbConnector. Without a signed-in user the user database is null. The clear methods drop
 * the kept references after their connector is closed.
 */
public class GetDBHelper {
    private static SQLiteDatabase readableDb;
    private static SQLiteDatabase writableDb;
    private static SQLiteDatabase commonReadableDb;
    private static SQLiteDatabase commonWritableDb;

    public static synchronized SQLiteDatabase getReadableDb(Context context) {
        if (readableDb == null || !readableDb.isOpen()) {
            DBConnector connector = DBConnector.Companion.getDbConnector(context);
            readableDb = connector == null ? null : connector.getReadableDatabase();
        }
        return readableDb;
    }

    public static synchronized SQLiteDatabase getWritableDb(Context context) {
        if (writableDb == null || !writableDb.isOpen()) {
            DBConnector connector = DBConnector.Companion.getDbConnector(context);
            writableDb = connector == null ? null : connector.getWritableDatabase();
        }
        return writableDb;
    }

    public static synchronized SQLiteDatabase getCommonReadableDb(Context context) {
        if (commonReadableDb == null || !commonReadableDb.isOpen()) {
            commonReadableDb = CommonDbConnector.getDbConnector(context).getReadableDatabase();
        }
        return commonReadableDb;
    }

    public static synchronized SQLiteDatabase getCommonWritableDb(Context context) {
        if (commonWritableDb == null || !commonWritableDb.isOpen()) {
            commonWritableDb = CommonDbConnector.getDbConnector(context).getWritableDatabase();
        }
        return commonWritableDb;
    }

    public static synchronized void clearDBReferences() {
        readableDb = null;
        writableDb = null;
        ConversationsCache.INSTANCE.deleteAllConversations(); // the chats kept for the closed user database
    }

    public static synchronized void clearCommonDBReferences() {
        commonReadableDb = null;
        commonWritableDb = null;
    }
}
