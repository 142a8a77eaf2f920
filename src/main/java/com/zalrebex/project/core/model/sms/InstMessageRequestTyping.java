package com.zalrebex.project.core.model.sms;

import com.google.gson.Gson;

/**
 * A typing notice: who it goes to, what is being done (typing, recording …) and the sender's
 * e-mail; sent as JSON.
 */
public class InstMessageRequestTyping {
    private String to;
    private int type;
    private String email;

    public InstMessageRequestTyping(String to, int type, String email) {
        this.to = to;
        this.type = type;
        this.email = email;
    }

    public String getTo() {
        return to;
    }

    public int getType() {
        return type;
    }

    public String getEmail() {
        return email;
    }

    public String toJsonString() {
        return new Gson().toJson(this);
    }
}
