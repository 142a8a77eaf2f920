package com.zalrebex.project.core.model.stickers;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import java.util.Map;

/** A bucket title in several languages: language code to name, with a "default" entry. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class StickerName {
    private Map<String, String> localeMap;

    public Map<String, String> getLocaleMap() {
        return localeMap;
    }

    public void setLocaleMap(Map<String, String> localeMap) {
        this.localeMap = localeMap;
    }
}
