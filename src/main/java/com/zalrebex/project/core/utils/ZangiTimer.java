package com.zalrebex.project.core.utils;

import java.util.Timer;

/** A named timer whose thread does not keep the app alive. */
public class ZangiTimer extends Timer {
    public ZangiTimer(String name) {
        super(name, true);
    }
}
