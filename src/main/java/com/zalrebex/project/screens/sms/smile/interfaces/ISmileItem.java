package com.zalrebex.project.screens.sms.smile.interfaces;

import com.zalrebex.project.screens.sms.smile.model.SmileType;

/**
 * One tab of the smiles panel.
 */
public interface ISmileItem {
    SmileType getSmileType();
}
