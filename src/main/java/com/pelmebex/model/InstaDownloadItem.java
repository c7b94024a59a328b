package com.pelmebex.model;

import java.util.List;

/**
 * What a post page offers for download: sourceType 1 is a video (one item, with a preview image
 * in contentImageUrl), 2 is an image (one item per offered size). The list stays null until the
 * page has been parsed.
 */
public class InstaDownloadItem {

    private int sourceType;
    private List<DownloadItem> downloadItemList;
    private String contentImageUrl;

    public int getSourceType() {
        return sourceType;
    }

    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    public List<DownloadItem> getDownloadItemList() {
        return downloadItemList;
    }

    public void setDownloadItemList(List<DownloadItem> downloadItemList) {
        this.downloadItemList = downloadItemList;
    }

    public String getContentImageUrl() {
        return contentImageUrl;
    }

    public void setContentImageUrl(String contentImageUrl) {
        this.contentImageUrl = contentImageUrl;
    }
}
