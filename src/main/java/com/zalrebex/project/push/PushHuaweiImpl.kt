package com.zalrebex.project.push

/**
 * Log tag of the push package, shared by its files.
 */
internal const val TAG = "HuaweiPushKitImpl"
