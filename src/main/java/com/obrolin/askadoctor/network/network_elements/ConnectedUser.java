/*
 * Extends Doctor with the profile, chat and connection state kept for one linked user: channels,
 * last message text and time, demographic text, profile details, an invite code and link, a
 * patient count, and flags for what has already been fetched or downloaded. Every accessor only
 * reads or writes one field, so no flag changes on its own; whatever code fetches a profile, a
 * chat history or an image has to set the matching flag itself.
 */
package com.obrolin.askadoctor.network.network_elements;

public class ConnectedUser extends Doctor {

    /**
     * Boolean fields without initializers start false, so a new or partly filled instance reports
     * no image, history or profile as loaded and reports not connected.
     */
    boolean AcceptingNewPatients;
    String Speciality;
    boolean IsGpChatDoctor;
    String OneToOneChannel;
    String PublicChannel;
    String ProfileImagePath;
    String ProfileImageUrl;
    String LastMessage;
    String LastMessageAt;
    String Notes;
    /**
     * Age is held as a String, so any numeric comparison has to parse it first.
     */
    String Age;
    String Gender;
    /**
     * device_id keeps its lowercase, underscored spelling, unlike most fields here, and its
     * accessors are getDevice_id and setDevice_id.
     */
    String device_id;
    int UserType;
    boolean isChatHistoryDownloaded;
    String InviteCode;
    boolean isProfileFetched;
    String location;
    String description;
    String academicPositions;
    String education;
    String appointmentPhoneNumber;
    /**
     * patientCount is an int here, while DoctorInfo keeps PatientCount as a String, so copying
     * between the two needs a conversion.
     */
    int patientCount;
    String inviteLinkForPatient;
    /**
     * imageDownloadState is set to 0 at creation; any other value arrives only through
     * setImageDownloadState, and this class gives no meaning to any value.
     */
    int imageDownloadState = 0;
    boolean isConnected;
    /**
     * workplaces is a single String, whereas DoctorInfo keeps WorkPlace as a String array, so
     * moving data between them needs joining or splitting.
     */
    String workplaces;

    /**
     * isImageDownloaded is separate from imageDownloadState, and nothing in this class keeps the
     * two in step, so updating one leaves the other unchanged.
     */
    boolean isImageDownloaded;

    public boolean isImageDownloaded() {
        return isImageDownloaded;
    }

    /**
     * Setter names vary: setIsImageDownloaded, setIsGpChatDoctor and setIsChatHistoryDownloaded
     * carry an Is prefix, while setProfileFetched and setConnected do not, so callers must use the
     * exact names.
     */
    public void setIsImageDownloaded(boolean isImageDownloaded) {
        this.isImageDownloaded = isImageDownloaded;
    }

    public String getDevice_id() {
        return device_id;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public String getAge() {
        return Age;
    }

    public void setAge(String age) {
        Age = age;
    }

    public String getGender() {
        return Gender;
    }

    public void setGender(String gender) {
        Gender = gender;
    }


    public String getNotes() {
        return Notes;
    }

    public void setNotes(String notes) {
        Notes = notes;
    }
    public String getPublicChannel() {
        return PublicChannel;
    }

    public void setPublicChannel(String publicChannel) {
        PublicChannel = publicChannel;
    }

    public String getProfileImagePath() {
        return ProfileImagePath;
    }

    public void setProfileImagePath(String profileImagePath) {
        ProfileImagePath = profileImagePath;
    }

    public String getOneToOneChannel() {
        return OneToOneChannel;
    }

    public void setOneToOneChannel(String oneToOneChannel) {
        OneToOneChannel = oneToOneChannel;
    }

    public boolean isGpChatDoctor() {
        return IsGpChatDoctor;
    }

    public void setIsGpChatDoctor(boolean IsGpChatDoctor) {
        this.IsGpChatDoctor = IsGpChatDoctor;
    }

    public String getSpeciality() {
        return Speciality;
    }

    public void setSpeciality(String speciality) {
        Speciality = speciality;
    }

    public String getLastMessage() {
        return LastMessage;
    }

    public void setLastMessage(String lastMessage) {
        LastMessage = lastMessage;
    }

    public String getLastMessageAt() {
        return LastMessageAt;
    }

    public void setLastMessageAt(String lastMessageAt) {
        LastMessageAt = lastMessageAt;
    }

    public int getUserType() {
        return UserType;
    }

    public void setUserType(int userType) {
        UserType = userType;
    }

    public boolean isAcceptingNewPatients() {
        return AcceptingNewPatients;
    }

    public void setAcceptingNewPatients(boolean acceptingNewPatients) {
        this.AcceptingNewPatients = acceptingNewPatients;
    }

    public String getProfileImageUrl() {
        return ProfileImageUrl;
    }

    public void setProfileImageUrl(String profileImageUrl) {
        ProfileImageUrl = profileImageUrl;
    }

    public boolean isChatHistoryDownloaded() {
        return isChatHistoryDownloaded;
    }

    public void setIsChatHistoryDownloaded(boolean chatHistoryDownloaded) {
        isChatHistoryDownloaded = chatHistoryDownloaded;
    }

    public String getInviteCode() {
        return InviteCode;
    }

    public void setInviteCode(String inviteCode) {
        InviteCode = inviteCode;
    }

    public boolean isProfileFetched() {
        return isProfileFetched;
    }

    public void setProfileFetched(boolean profileFetched) {
        isProfileFetched = profileFetched;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAcademicPositions() {
        return academicPositions;
    }

    public void setAcademicPositions(String academicPositions) {
        this.academicPositions = academicPositions;
    }

    public String getEducation() {
        return education;
    }

    public void setEducation(String education) {
        this.education = education;
    }

    public String getAppointmentPhoneNumber() {
        return appointmentPhoneNumber;
    }

    public void setAppointmentPhoneNumber(String appointmentPhoneNumber) {
        this.appointmentPhoneNumber = appointmentPhoneNumber;
    }

    public int getPatientCount() {
        return patientCount;
    }

    public void setPatientCount(int patientCount) {
        this.patientCount = patientCount;
    }

    public String getInviteLinkForPatient() {
        return inviteLinkForPatient;
    }

    public void setInviteLinkForPatient(String inviteLinkForPatient) {
        this.inviteLinkForPatient = inviteLinkForPatient;
    }

    public int getImageDownloadState() {
        return imageDownloadState;
    }

    public void setImageDownloadState(int imageDownloadState) {
        this.imageDownloadState = imageDownloadState;
    }

    public boolean isConnected() {
        return isConnected;
    }

    public void setConnected(boolean connected) {
        isConnected = connected;
    }

    public String getWorkplaces() {
        return workplaces;
    }

    public void setWorkplaces(String workplaces) {
        this.workplaces = workplaces;
    }
}
