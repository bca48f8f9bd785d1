/*
 * Holds one document's metadata for an add-to-report request: file names, MIME type, record date,
 * notes, a numeric category and a size, each behind a getter and setter that store the value
 * unchanged.
 */
package com.obrolin.askadoctor.network.network_elements;

public class AddToReportRequestBody {
    String FileName;
    String HumanisedFileName;
    String MimeType;
    /**
     * RecordDate stays a String, and no date format is checked or applied in this class.
     */
    String RecordDate;
    String Notes;
    /**
     * Category and Size are int here, while the documents listing response holds both as long, so
     * a value beyond the int range cannot be carried by this body.
     */
    int Category;
    int Size;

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

    public int getSize() {
        return Size;
    }

    public void setSize(int size) {
        Size = size;
    }
}
