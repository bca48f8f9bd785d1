/*
 * Holds the profile fields the service returns; each is a String and stays null when absent.
 */
package com.obrolin.askadoctor.network.network_elements;

/**
 * The patient's profile as GetMyProfile returns it. BirthDay starts with yyyy-MM-dd.
 */
public class PatientProfileResponse {

    /**
     * First and last name are kept apart, as in SaveProfileReqBody.
     */
    String FirstName;
    String LastName;
    String Gender;
    String City;
    /**
     * The photo as a URL, while ImageData can carry it inline.
     */
    String ProfileImageUrl;
    /**
     * A String, not a Date as in SaveProfileReqBody; the date part is its first ten characters,
     * e.g. substring(0, 10) of "1990-05-17T00:00:00" gives "1990-05-17".
     */
    String BirthDay;
    /**
     * Photo data sent inline with the profile, beside ProfileImageUrl.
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

    public String getProfileImageUrl() {
        return ProfileImageUrl;
    }

    public void setProfileImageUrl(String profileImageUrl) {
        this.ProfileImageUrl = profileImageUrl;
    }

    public String getBirthDay() {
        return BirthDay;
    }

    public void setBirthDay(String birthDay) {
        this.BirthDay = birthDay;
    }

    public String getImageData() {
        return ImageData;
    }

    public void setImageData(String imageData) {
        this.ImageData = imageData;
    }
}
