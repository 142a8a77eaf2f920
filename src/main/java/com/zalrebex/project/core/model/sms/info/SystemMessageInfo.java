/*
 * Holds the fields of a system message's JSON payload for Jackson binding. Any property not
 * matched by a field is collected into additionalProperties by the any-setter and written back
 * flat by the any-getter. setType also derives mEnumType through SystemMsgInfoType.fromString, so
 * the parsed enum follows the raw string. Both the map field and the enum are kept out of JSON by
 * @JsonIgnore.
 */
package com.zalrebex.project.core.model.sms.info;

import com.zalrebex.project.core.model.sms.enums.SystemMsgInfoType;
import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class SystemMessageInfo implements Serializable {
    private String bonus;
    private String code;
    /**
     * Not a JSON property itself; its entries appear as top-level properties on output.
     */
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<>();
    private Integer day;
    private String currency;
    private Integer count;
    private String type;
    private String frequency;
    private String expTime;
    @JsonIgnore
    private SystemMsgInfoType mEnumType;

    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return additionalProperties;
    }

    // getters
    public String getBonus() {
        return bonus;
    }
    public String getCode() {
        return code;
    }
    public Integer getCount() {
        return count;
    }
    public String getCurrency() {
        return currency;
    }
    public Integer getDay() {
        return day;
    }
    @JsonIgnore
    public SystemMsgInfoType getEnumType() {
        return mEnumType;
    }
    public String getExpTime() {
        return expTime;
    }
    public String getFrequency() {
        return frequency;
    }
    public String getType() {
        return type;
    }

    /**
     * A repeated unknown key overwrites the earlier value.
     */
    @JsonAnySetter
    public void setAdditionalProperty(String key, Object value) {
        additionalProperties.put(key, value);
    }
    //setters
    public void setBonus(String bonus) {
        this.bonus = bonus;
    }
    public void setCode(String code) {
        this.code = code;
    }
    public void setCount(Integer count) {
        this.count = count;
    }
    public void setCurrency(String currency) {
        this.currency = currency;
    }
    public void setDay(Integer day) {
        this.day = day;
    }
    @JsonIgnore
    public void setEnumType(SystemMsgInfoType enumType) {
        mEnumType = enumType;
    }
    public void setExpTime(String expTime) {
        this.expTime = expTime;
    }
    public void setFrequency(String frequency) {
        this.frequency = frequency;
    }
    /**
     * An unknown or empty type leaves mEnumType null; a later setEnumType call can make it differ
     * from type.
     */
    public void setType(String type) {
        this.type = type;
        setEnumType(SystemMsgInfoType.fromString(type));
    }
}
