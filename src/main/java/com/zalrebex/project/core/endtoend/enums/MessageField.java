package com.zalrebex.project.core.endtoend.enums;

/**
 * The parts of a message that are encrypted, in the order a TreeMap keeps them.
 */
public enum MessageField {
    A_MSG_TEXT,
    B_MSG_THUMB,
    C_MSG_INFO,
    D_FILE_MSG_REMOTE_PATH,
    E_FILE
}
