package com.zalrebex.project.core.model.sms

/**
 * Top-level, so it is private to this file; holds the simple class name.
 */
private val TAG = ZangiMessage::class.java.simpleName
