package com.zalrebex.project.core.FileWorker

/**
 * Top-level in this package, so a second TAG declared here would not compile.
 */
internal const val TAG = "FileWorker"
