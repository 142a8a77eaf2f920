/*
 * Lists worker error codes with integer values; the companion maps each integer back to its entry
 * by value.
 */
package com.zalrebex.project.core.FileWorker

enum class FileWorkerError(val value: Int) {
    none(0),
    lngth(1),
    filePath(2),
    premium(3),
    unnormalUser(4),
    close(5),
    cunt(6),
    request(7),
    notFound(8),
    encrypt(9),
    decrypt(10);

    companion object : EnumCompanion<Int, FileWorkerError>(FileWorkerError.values().associateBy(FileWorkerError::value))
}
