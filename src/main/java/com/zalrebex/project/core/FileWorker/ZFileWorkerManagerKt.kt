@file:JvmName("ZFileWorkerManagerKt")

package com.zalrebex.project.core.FileWorker

/**
 * Log tag shared by the file worker code in this package. JvmName fixes the Java-facing class
 * name.
 */
internal val TAG = "ZFileWorkerManager"
