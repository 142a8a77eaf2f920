/*
 * Shared transfer helpers: a temporary directory path, file-size lookups for a path or a file URL,
 * and one lock object per id.
 */
package com.zalrebex.project.core.FileWorker

import com.zalrebex.project.core.ZFramework.ZFileManager
import com.zalrebex.project.core.services.impl.PathManager
import java.io.File
import java.net.URL

object FileWorkerStatic {
    internal fun getDocumentsDirectory(): String {
        return PathManager.ZANGI_DIR + "/.temp"
    }

    private val syncronizationObjects = HashMap<String, Any?>()
    fun getFileLenght(path: String?): Long? {
        return ZFileManager.getFileSize(path)
    }

    fun getFileLenght(url: URL?): Long? {
        return ZFileManager.getFileSize(url?.let { File(it.toURI()).path })
    }

    /**
     * Synchronized so two threads asking for the same id cannot both create an object; every call
     * for an id returns the same instance.
     */
    @Synchronized
    fun getSyncObj(id: String) : Any {
        var obj = syncronizationObjects[id]

        if (obj != null) {
            return obj
        }

        obj = Any()

        syncronizationObjects[id] = obj

        return obj

    }
}
