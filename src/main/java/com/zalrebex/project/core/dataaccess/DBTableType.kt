/*
 * Maps each column kind to its SQL type text, including DEFAULT and autoincrement variants;
 * getType returns that text.
 */
package com.zalrebex.project.core.dataaccess

enum class DBTableType(var type: String) {
    DBINT("INT"),
    DBINT_DEFAULT("INT DEFAULT 0"),
    DBINT_AUTO("INTEGER PRIMARY KEY AUTOINCREMENT"),
    DBBIGINT("BIGINT"),
    DBBIGINT_DEFAULT("BIGINT DEFAULT 0"),
    DBSTRING("TEXT"),
    DBBLOB("BLOB"),
    DBBLOB_DEFAULT("BLOB DEFAULT NULL");


    companion object {
        fun getType(dbTableType: DBTableType): String {
            return dbTableType.type
        }
    }
}
