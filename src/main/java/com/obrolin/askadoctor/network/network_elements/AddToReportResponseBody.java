/*
 * Holds what comes back after a document is added to a report: the same metadata fields as the
 * request, plus content, a deleted flag and a document path, each with a getter and setter that
 * store and return the value as is.
 */
package com.obrolin.askadoctor.network.network_elements;

public class AddToReportResponseBody {
    /**
     * Content is a plain String, and this class does no decoding or length check on it.
     */
    String Content;
    String FileName;
    String HumanisedFileName;
    String MimeType;
    String RecordDate;
    String Notes;
    /**
     * Category is an int, matching the request body; unlike the request, this response keeps no
     * Size field.
     */
    int Category;
    /**
     * Deleted is false on any instance where setDeleted was never called.
     */
    boolean Deleted;
    String DocumentPath;

    public String getContent() {
        return Content;
    }

    public void setContent(String content) {
        this.Content = content;
    }

    public String getFileName() {
        return FileName;
    }

    public void setFileName(String fileName) {
        this.FileName = fileName;
    }

    public String getHumanisedFileName() {
        return HumanisedFileName;
    }

    public void setHumanisedFileName(String humanisedFileName) {
        this.HumanisedFileName = humanisedFileName;
    }

    public String getMimeType() {
        return MimeType;
    }

    public void setMimeType(String mimeType) {
        this.MimeType = mimeType;
    }

    public int getCategory() {
        return Category;
    }

    public void setCategory(int category) {
        this.Category = category;
    }

    public String getRecordDate() {
        return RecordDate;
    }

    public void setRecordDate(String recordDate) {
        this.RecordDate = recordDate;
    }

    public String getNotes() {
        return Notes;
    }

    public void setNotes(String notes) {
        this.Notes = notes;
    }

    public boolean isDeleted() {
        return Deleted;
    }

    public void setDeleted(boolean deleted) {
        this.Deleted = deleted;
    }

    public String getDocumentPath() {
        return DocumentPath;
    }

    public void setDocumentPath(String documentPath) {
        this.DocumentPath = documentPath;
    }
}
