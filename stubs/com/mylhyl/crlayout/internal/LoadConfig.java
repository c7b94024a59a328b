/*
 * Stand-in for com.mylhyl.crlayout.internal.LoadConfig of mylhyl's CommonRefreshLayout
 * (com.mylhyl:commonrefreshlayout), written for this project with only the members the app
 * calls: how the "loading more" footer looks. Unset values leave the footer layout as it is.
 */
package com.mylhyl.crlayout.internal;

public class LoadConfig {

    private String loadText;
    private Float loadTextSize;
    private Integer loadTextColor;
    private Integer loadViewBackgroundColor;
    private Integer loadViewHeight;

    public void setLoadText(String loadText) {
        this.loadText = loadText;
    }

    /** Text size in sp. */
    public void setLoadTextSize(float loadTextSize) {
        this.loadTextSize = loadTextSize;
    }

    /** A colour value (ARGB), not a resource id. */
    public void setLoadTextColor(int loadTextColor) {
        this.loadTextColor = loadTextColor;
    }

    /** A colour value (ARGB), not a resource id. */
    public void setLoadViewBackgroundColor(int loadViewBackgroundColor) {
        this.loadViewBackgroundColor = loadViewBackgroundColor;
    }

    /** Footer height in dp. */
    public void setLoadViewHeight(int loadViewHeight) {
        this.loadViewHeight = loadViewHeight;
    }

    public String getLoadText() {
        return loadText;
    }

    public Float getLoadTextSize() {
        return loadTextSize;
    }

    public Integer getLoadTextColor() {
        return loadTextColor;
    }

    public Integer getLoadViewBackgroundColor() {
        return loadViewBackgroundColor;
    }

    public Integer getLoadViewHeight() {
        return loadViewHeight;
    }
}
