package com.zalrebex.project.utils.link;

import java.util.ArrayList;
import java.util.List;

/**
 * What a web page says about itself: the address asked for and the one reached, its site, title,
 * description and pictures.
 */
public class SourceContent {
    public String url = "";
    public String finalUrl = "";
    public String cannonicalUrl = "";
    public String baseUrl = "";
    public String title = "";
    public String description = "";
    public List<String> images = new ArrayList<>();

    public String getUrl() { return url; }
    public String getFinalUrl() { return finalUrl; }
    public String getCannonicalUrl() { return cannonicalUrl; }
    public String getBaseUrl() { return baseUrl; }
    public String getTitle() { return title; }
    public String getDescription() { return description; }
    public List<String> getImages() { return images; }
}
