/*
 * Each of prepare, start, pause and stop has an _OK and a _NOK constant.
 */
package com.zalrebex.project.core.events;

public enum ZangiMediaPluginEventTypes {
    PREPARED_OK, PREPARED_NOK, STARTED_OK, STARTED_NOK, PAUSED_OK, PAUSED_NOK, STOPPED_OK, STOPPED_NOK
}
