/*
 * Builds file paths under the private document directory and creates the folders they need. A
 * subclass picks its folder through folderName, and folderPath appends it. Construction creates
 * that folder. getMessagePathByKey creates each folder named in the key before it returns
 * folderPath plus the key.
 */
package com.zalrebex.project.core.utils.Path

import com.zalrebex.project.core.Categories.getCount
import com.zalrebex.project.core.ZFramework.ZFileManager
import com.zalrebex.project.core.services.impl.PathManager

open class BasePath {
    open fun getMessagePathByKey(key: String?): String {
        if (key == null)
            return ""
        createSubDirectory(key)

        return folderPath + key
    }

    private fun createFolderIfNeeded() {
        val folderPath = folderPath
        if (!ZFileManager.fileExists(folderPath))
            ZFileManager.createDirectory(folderPath)
    }

    internal fun createSubDirectory(key: String) {
        val components = key.split("/")
        var path = folderPath
        if (!ZFileManager.fileExists(path))
            ZFileManager.createDirectory(path)

        // Every component but the last is a folder. For example, "a/b/c.gif" splits into [a, b,
        // c.gif], so a/ and a/b/ are created and the loop stops at c.gif. A key with no slash
        // creates nothing.
        for (j in 0.rangeTo(components.getCount()).step(1)) {
            if (j == components.getCount() - 1)
                break
            path += components[j] + "/"
            if (!ZFileManager.fileExists(path))
                ZFileManager.createDirectory(path)
        }
    }

    internal val folderPath: String
        get() = if (folderName != "") PathManager.getPrivateDocumentDirectoryPath() + folderName +  "/" else PathManager.getPrivateDocumentDirectoryPath()
    internal open val folderName: String
        get() = ""


    /**
     * This runs in the base constructor, so a subclass's folderName override is already used here.
     */
    init {
        createFolderIfNeeded()
    }
}
