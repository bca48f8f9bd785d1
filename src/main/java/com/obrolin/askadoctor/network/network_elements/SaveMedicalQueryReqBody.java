/*
 * Carries a medical query text and an image name.
 */
package com.obrolin.askadoctor.network.network_elements;

public class SaveMedicalQueryReqBody {

    /**
     * Both fields start as empty strings, so the getters return non-null text until a setter
     * stores null; ImageName is declared after the accessors.
     */
    String MedicalQuery = "";

    public String getMedicalQuery() {
        return MedicalQuery;
    }

    public void setMedicalQuery(String medicalQuery) {
        MedicalQuery = medicalQuery;
    }

    public String getImageName() {
        return ImageName;
    }

    public void setImageName(String imageName) {
        ImageName = imageName;
    }

    String ImageName = "";

}
