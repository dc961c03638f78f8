/*
 * A plain value pair for one site tile: a drawable resource id and the url it opens.
 */
package com.videodownloader.browser.main.ui.pages;

/** A site tile: its picture and its address. */
public class Site {
    public int image;
    public String url;

    public Site(int image, String url) {
        this.image = image;
        this.url = url;
    }
}
