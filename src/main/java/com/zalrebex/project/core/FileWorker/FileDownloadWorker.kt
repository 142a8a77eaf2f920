package com.zalrebex.project.core.FileWorker

/**
 * Package-level constant, visible to every file in this package.
 */
const val TAG = "FileDownloadWorker"
