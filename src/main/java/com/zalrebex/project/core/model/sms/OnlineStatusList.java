package com.zalrebex.project.core.model.sms;

import com.google.gson.u.a_2;
import com.google.gson.u.c_2;

import java.io.Serializable;

public class OnlineStatusList implements Serializable {

    @a_2
    @c_2("StatusList")
    private String statusList;

    public String getStatusList() {
        return statusList;
    }

    public void setStatusList(String statusList) {
        this.statusList = statusList;
    }
}
