/*
 * Builds the list of numbers taken from a list of JIDs, keeping input order.
 */
package com.zalrebex.project.core.model.sms;

import android.text.TextUtils;

import com.zalrebex.project.core.utils.ZangiEngineUtils;

import java.util.ArrayList;
import java.util.List;

public class InstMessageRequestStatuses {
    private List<String> froms = new ArrayList<>();

    /**
     * A null or empty number is skipped, so the list can be shorter than the input; a null
     * userJids list throws NullPointerException at the loop.
     */
    public InstMessageRequestStatuses(List<String> userJids) {
        for (String s : userJids) {
            String number = ZangiEngineUtils.getNumberFromJid(s);
            if (!TextUtils.isEmpty(number)) {
                froms.add(number);
            }
        }
    }

    public List<String> getFroms() {
        return froms;
    }

    /**
     * Replaces the list outright, discarding the numbers the constructor extracted.
     */
    public void setFroms(List<String> froms) {
        this.froms = froms;
    }
}
