/*
 * Two outcomes of internet connectivity: connected, or connection failed.
 */
package com.zalrebex.project.core.events;

public enum ZangiNetworkChangeTypes {
    INTERNET_CONECTED, INTERNET_CONECTION_FAILED
}
