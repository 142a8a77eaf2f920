package com.zalrebex.project.core.model;

/** What is known of the device at the other end of a call. */
public class ZangiDeviceInfo {
}
