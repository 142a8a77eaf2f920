/*
 * Declares a log tag that is visible only inside this file.
 */
package com.zalrebex.project.core.FileWorker

private const val TAG = "FileTransferManagerProgress"
