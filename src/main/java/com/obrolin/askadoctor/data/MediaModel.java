/*
 * Mutable holder with public fields for one media report's metadata, local paths and download
 * flag, and no behavior.
 */
package com.obrolin.askadoctor.data;

public class MediaModel {

    public long mediaId;
    public String reportDescription;
    public String reportName;
    public float reportSize;
    public long reportDate;
    public String reportType;
    public String mimeType;
    public String mediaUUID;
    public String mediaThumbPath;
    public String mediaMainPath;
    public boolean isMainMediaDownloaded;
}
