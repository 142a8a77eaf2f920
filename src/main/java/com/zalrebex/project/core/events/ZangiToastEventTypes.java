package com.zalrebex.project.core.events;

/** Kinds of ZangiToastEventArgs; nothing in the app raises one yet, so no constants are named. */
public enum ZangiToastEventTypes {
}
