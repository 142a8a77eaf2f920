/*
 * Provides current and new key strings by formatting timestamps from
 * ProjectWrapper.getEncriptionKey, with false giving the current key and true the new one. Each
 * value is treated as seconds and multiplied by 1000 into a Date. That Date is formatted with the
 * pattern ddmmyyyyhhmmssmm in the default time zone.
 */
package com.zalrebex.project.core.services.impl;

import com.zalrebex.project.core.services.ZangiSequreService;
import com.zalrebex.project.core.wrapper.ProjectWrapper;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ZangiSequreServiceImpl extends BaseService implements ZangiSequreService {
	
	String key;
	
	private String getLastFileModifyDate() {
        String date = "";
        
        long lastModified = ProjectWrapper.getEncriptionKey(false);
        Date d = new Date(lastModified * 1000);
        date = new SimpleDateFormat("ddmmyyyyhhmmssmm").format(d);
        
        return date;
    }
	
	private String getNewFileModifyDate() {
        String date = "";
        
        long lastModified = ProjectWrapper.getEncriptionKey(true);
        Date d = new Date(lastModified * 1000);
        date = new SimpleDateFormat("ddmmyyyyhhmmssmm").format(d);
        
        return date;
    }
	
	public String getCurrentKey(){
		return getLastFileModifyDate();
	}
	
	public String getNewKey(){
		return getNewFileModifyDate();
	}
	
	public void setCurrentKey(String key){
		this.key = key;
	}

	public boolean stop() {
		return false;
	}

	public boolean start() {
		return false;
	}
}
