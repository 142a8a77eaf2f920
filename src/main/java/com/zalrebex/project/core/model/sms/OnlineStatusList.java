/*
 * Gson-mapped holder for one string bound to the JSON key StatusList; @Expose keeps it included
 * when Gson is set to skip unexposed fields.
 */
package com.zalrebex.project.core.model.sms;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class OnlineStatusList implements Serializable {

    @Expose
    @SerializedName("StatusList")
    private String statusList;

    public String getStatusList() {
        return statusList;
    }

    public void setStatusList(String statusList) {
        this.statusList = statusList;
    }
}
