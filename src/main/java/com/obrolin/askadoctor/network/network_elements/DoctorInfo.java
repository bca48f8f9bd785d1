/*
 * Holds a doctor's profile as one object: name, location, description, patient count, appointment
 * number, speciality and patient invite link as text, image data as a String, and workplaces,
 * academic positions and education as String arrays. Getters and setters pass values straight
 * through.
 */
package com.obrolin.askadoctor.network.network_elements;

public class DoctorInfo {

    String Name;
    String Location;
    String Description;
    /**
     * PatientCount is text here, while ConnectedUser keeps the same figure as an int.
     */
    String PatientCount;
    String AppointmentPhoneNumber;
    /**
     * ImageData starts as an empty string instead of null, so getImageData returns a non-null
     * value unless setImageData is given null; every other field starts null.
     */
    String ImageData = "";
    /**
     * The array getters and setters share the array itself, so editing a returned or passed-in
     * array changes this object's data.
     */
    String[] WorkPlace;
    String[] AcademicPositions;
    String[] Education;
    String Speciality;
    String InviteLinkForPatient;





    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getLocation() {
        return Location;
    }

    public void setLocation(String location) {
        Location = location;
    }

    public String getDescription() {
        return Description;
    }

    public void setDescription(String description) {
        Description = description;
    }

    public String getPatientCount() {
        return PatientCount;
    }

    public void setPatientCount(String patientCount) {
        PatientCount = patientCount;
    }

    public String getAppointmentPhoneNumber() {
        return AppointmentPhoneNumber;
    }

    public void setAppointmentPhoneNumber(String appointmentPhoneNumber) {
        AppointmentPhoneNumber = appointmentPhoneNumber;
    }

    public String getImageData() {
        return ImageData;
    }

    public void setImageData(String imageData) {
        ImageData = imageData;
    }

    public String[] getWorkPlace() {
        return WorkPlace;
    }

    public void setWorkPlace(String[] workPlace) {
        WorkPlace = workPlace;
    }

    public String[] getAcademicPositions() {
        return AcademicPositions;
    }

    public void setAcademicPositions(String[] academicPositions) {
        AcademicPositions = academicPositions;
    }

    public String[] getEducation() {
        return Education;
    }

    public void setEducation(String[] education) {
        Education = education;
    }

    public String getSpeciality() {
        return Speciality;
    }

    public void setSpeciality(String speciality) {
        Speciality = speciality;
    }

    public String getInviteLinkForPatient() {
        return InviteLinkForPatient;
    }

    public void setInviteLinkForPatient(String inviteLinkForPatient) {
        InviteLinkForPatient = inviteLinkForPatient;
    }
}
