package com.zalrebex.project.push

/**
 * Private top-level, so it is visible only within this file.
 */
private const val TAG = "HuaweiPushKitImpl"
