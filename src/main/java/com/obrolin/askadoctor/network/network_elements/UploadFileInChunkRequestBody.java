/*
 * Request body for one chunk of a file upload, with the file's name and MIME type repeated in each
 * chunk.
 */
package com.obrolin.askadoctor.network.network_elements;

/**
 * One part of a file uploaded in chunks; parts are numbered from 1.
 */
public class UploadFileInChunkRequestBody {

    String FileName;
    /**
     * Raw bytes of this chunk only, not of the whole file.
     */
    byte[] FileData;
    /**
     * Runs from 1 to TotalPages; a file cut into 3 chunks is sent as pages 1, 2 and 3, each with
     * TotalPages 3.
     */
    int PageNumber;
    /**
     * The same value in every chunk of one file.
     */
    int TotalPages;
    /**
     * Repeated in every chunk, like FileName.
     */
    String MimeType;

    public String getFileName() {
        return FileName;
    }

    public void setFileName(String fileName) {
        this.FileName = fileName;
    }

    public byte[] getFileData() {
        return FileData;
    }

    public void setFileData(byte[] fileData) {
        this.FileData = fileData;
    }

    public int getPageNumber() {
        return PageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.PageNumber = pageNumber;
    }

    public int getTotalPages() {
        return TotalPages;
    }

    public void setTotalPages(int totalPages) {
        this.TotalPages = totalPages;
    }

    public String getMimeType() {
        return MimeType;
    }

    public void setMimeType(String mimeType) {
        this.MimeType = mimeType;
    }
}
