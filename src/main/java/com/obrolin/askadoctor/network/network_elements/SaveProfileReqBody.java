/*
 * Request body for saving the patient's profile, with fields matching those of
 * PatientProfileResponse.
 */
package com.obrolin.askadoctor.network.network_elements;

import java.util.Date;

/**
 * Body of SaveProfile. ImageData is the base64 of the photo, or null to keep it.
 */
public class SaveProfileReqBody {

    String FirstName;
    String LastName;
    String Gender;
    String City;
    /**
     * A Date here, while PatientProfileResponse returns the birthday as a String.
     */
    Date BirthDay;
    /**
     * Leaving it unset keeps it null, which the class comment says keeps the stored photo.
     */
    String ImageData;

    public String getFirstName() {
        return FirstName;
    }

    public void setFirstName(String firstName) {
        this.FirstName = firstName;
    }

    public String getLastName() {
        return LastName;
    }

    public void setLastName(String lastName) {
        this.LastName = lastName;
    }

    public String getGender() {
        return Gender;
    }

    public void setGender(String gender) {
        this.Gender = gender;
    }

    public String getCity() {
        return City;
    }

    public void setCity(String city) {
        this.City = city;
    }

    public Date getBirthDay() {
        return BirthDay;
    }

    /**
     * Null leaves the birthday unset in the body.
     */
    public void setBirthDay(Date birthDay) {
        this.BirthDay = birthDay;
    }

    public String getImageData() {
        return ImageData;
    }

    public void setImageData(String imageData) {
        this.ImageData = imageData;
    }
}
