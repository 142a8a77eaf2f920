package com.zalrebex.project.screens.sms.smile.model;

/**
 * Kinds of tabs in the smiles panel.
 */
public enum SmileType {
    EMOJI,
    GIF,
    RECENT,
    BUCKET,
    MARKET,
    SETTINGS
}
