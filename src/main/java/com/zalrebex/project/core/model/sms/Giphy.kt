package com.zalrebex.project.core.model.sms

import android.database.Cursor
import com.zalrebex.project.core.services.impl.PathManager
import com.zalrebex.project.core.utils.Path.PathType
import java.io.File
import java.io.Serializable

/** A saved gif (row of gif_Table), keyed by its Giphy id. */
class Giphy(
    var id: String?,
    var time: Long,
    var width: Int,
    var height: Int,
    var path: String?,
    var thumbPath: String?
) : Serializable {

    constructor(cursor: Cursor) : this(
        cursor.getString(cursor.getColumnIndexOrThrow("gif_id")),
        cursor.getLong(cursor.getColumnIndexOrThrow("gif_time")),
        cursor.getInt(cursor.getColumnIndexOrThrow("gif_width")),
        cursor.getInt(cursor.getColumnIndexOrThrow("gif_height")),
        cursor.getString(cursor.getColumnIndexOrThrow("gif_path")),
        cursor.getString(cursor.getColumnIndexOrThrow("gif_thumb_path"))
    )

    companion object {
        /** Where the gif of this id is stored. */
        @JvmStatic
        fun gifPath(id: String?): String = PathManager.getMessagePath(id, PathType.gif)

        /** Where the gif's thumbnail is stored. */
        @JvmStatic
        fun gifThumbPath(id: String?): String = PathManager.getMessagePath(id, PathType.thumbnail)

        @JvmStatic
        fun isGifThumbExist(id: String?): Boolean = File(gifThumbPath(id)).exists()
    }
}
