@file:JvmName("ZFileWorkerManagerKt")

package com.zalrebex.project.core.FileWorker

/**
 * Private to this file: the other files of this package each declare their own tag. JvmName fixes
 * the Java-facing class name.
 */
private val TAG = "ZFileWorkerManager"
