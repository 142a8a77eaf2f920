package com.zalrebex.project.items;

/**
 * A language of the language list.
 */
public class LanguageListItem {
    private String language;

    public LanguageListItem(String language) {
        this.language = language;
    }

    public String getLanguage() { return language; }
}
