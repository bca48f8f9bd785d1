/*
 * Holds one document entry from a documents listing: content, file names, MIME type, record date,
 * notes, a category, a deleted flag and a size, each reached through a getter and setter that
 * store the value unchanged.
 */
package com.obrolin.askadoctor.network.network_elements;

public class GetAllDocumentsResponseBody {
    String Content;
    String FileName;
    String HumanisedFileName;
    String MimeType;
    String RecordDate;
    String Notes;
    /**
     * Category and Size are long here but int in the add-to-report bodies, so moving these values
     * into those bodies needs a narrowing cast that drops the high bits of large values.
     */
    long Category;
    /**
     * Deleted is false on any object where setDeleted was never called.
     */
    boolean Deleted;
    long Size;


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

    public void setHumanisedFileName(String humanisedfileName) {
        this.HumanisedFileName = humanisedfileName;
    }

    public String getMimeType() {
        return MimeType;
    }

    public void setMimeType(String mimeType) {
        this.MimeType = mimeType;
    }

    public long getCategory() {
        return Category;
    }

    public void setCategory(long category) {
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

    public long getSize() {
        return Size;
    }

    public void setSize(long size) {
        Size = size;
    }
}
