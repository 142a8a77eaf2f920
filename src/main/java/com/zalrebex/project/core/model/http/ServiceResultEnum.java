/*
 * ServiceResultEnum maps the server's result strings "OK" and "FAILED" to SUCCESS and FAILED.
 */
package com.zalrebex.project.core.model.http;

public enum ServiceResultEnum {
    SUCCESS("OK"),
    FAILED("FAILED");
    
    private String result;

    private ServiceResultEnum(String result) {
        this.result = result;
    }

    /**
     * Matches ignoring case, so "ok" gives SUCCESS. An unknown or null argument returns null,
     * because equalsIgnoreCase(null) is false.
     */
    public static ServiceResultEnum getStatus(String arg) {
        for (ServiceResultEnum sre : values()) {
            if (sre.getResult().equalsIgnoreCase(arg)) {
                return sre;
            }
        }
        return null;
    }

    public String getResult() {
        return this.result;
    }
}
