/*
 * Declares the backend's HTTP calls for Retrofit 1, which builds an implementation from it, as
 * RestAPI does with adapter.create. Each method returns void and takes a Callback last, so
 * Retrofit runs the request asynchronously and hands that callback either the reply, parsed into
 * the Callback's type parameter, or an error. Every call outside the External paths carries
 * device_id and auth_key as headers, and no External call does. Most bodies are TypedInput, so the
 * caller supplies the bytes and MIME type; the two chunked uploads and addToReportSection pass
 * objects that the adapter's converter serializes.
 */
package com.obrolin.askadoctor.network;

import com.obrolin.askadoctor.network.network_elements.AddToReportRequestBody;
import com.obrolin.askadoctor.network.network_elements.AddToReportResponseBody;
import com.obrolin.askadoctor.network.network_elements.AppInfo;
import com.obrolin.askadoctor.network.network_elements.ChatMessage;
import com.obrolin.askadoctor.network.network_elements.ConnectedUser;
import com.obrolin.askadoctor.network.network_elements.DoctorInfo;
import com.obrolin.askadoctor.network.network_elements.DropdownSetDifferentialResponsebody;
import com.obrolin.askadoctor.network.network_elements.GPChatDoctorResponseBody;
import com.obrolin.askadoctor.network.network_elements.GetAllDocumentsResponseBody;
import com.obrolin.askadoctor.network.network_elements.InviteDoctorResponse;
import com.obrolin.askadoctor.network.network_elements.LinkedUser;
import com.obrolin.askadoctor.network.network_elements.LoginResponse;
import com.obrolin.askadoctor.network.network_elements.PatientProfileResponse;
import com.obrolin.askadoctor.network.network_elements.SignupResponse;
import com.obrolin.askadoctor.network.network_elements.UploadFileInChunkRequestBody;

import java.util.List;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.Query;
import retrofit.mime.TypedInput;

public interface AppService
{

    /**
     * AppType and OS are fixed in the path, so every call asks for the same pair and the method
     * takes only the callback.
     */
    @GET("/BrownSugar/api/External/GetAppInfo?AppType=2&OS=1")
    void getAppInfo(Callback<AppInfo> callback);

    /**
     * Callback<Void> means success carries no value; only success or failure reaches the caller.
     */
    @POST("/BrownSugar/api/App/SaveVersion")
    void sendAppVersion(@Header("device_id") String deviceId, @Header("auth_key") String authKey, @Body TypedInput body, Callback<Void> callback);


    /**
     * Sends the OS and app ids as headers and parses the reply as an AppInfo.
     */
    @GET("/BrownSugar/api/External/GetLatestAppVersion")
    void getCurrentAppVersionName(@Header("os_type") int osId, @Header("app_type") int appId, Callback<AppInfo> callback);

    /**
     * Same endpoint without the id headers; the reply must be a single number for the Float
     * conversion to succeed.
     */
    @GET("/BrownSugar/api/External/GetLatestAppVersion")
    void getCurrentAppVersionName(Callback<Float> callback);


    /**
     * Like the other External calls, sends no device_id or auth_key headers.
     */
    @POST("/BrownSugar/api/External/OtpRequest")
    void otpRequest(@Body TypedInput input, Callback<Void> callback);

    /**
     * Shares LoginResponse as its result type with signIn, so both flows hand back the same shape.
     */
    @POST("/BrownSugar/api/External/OtpVerify")
    void otpVerify(@Body TypedInput input, Callback<LoginResponse> callback);

    @POST("/BrownSugar/api/External/Signin")
    void signIn(@Body TypedInput input, Callback<LoginResponse> callback);

    @POST("/BrownSugar/api/External/PatientSignup")
    void patientSignUp(@Body TypedInput input, Callback<SignupResponse> callback);

    /**
     * Posts under patientApp, while the other payment calls post under PatientV4.
     */
    @POST("/BrownSugar/api/patientApp/PaymentFailed")
    void sendPaymentFailed(@Header("device_id") String deviceId, @Header("auth_key") String authKey, @Body TypedInput body, Callback<Void> callback);

    @POST("/BrownSugar/api/App/StartChat")
    void sendStartChat(@Header("device_id") String deviceId, @Header("auth_key") String authKey, @Body TypedInput body, Callback<Integer> callback);

    /**
     * Of the PatientV4 payment calls, only PaymentStarted parses a Boolean reply; Succeeded and
     * Cancelled expect no body value.
     */
    @POST("/BrownSugar/api/PatientV4/PaymentStarted")
    void sendPaymentStarted(@Header("device_id") String deviceId, @Header("auth_key") String authKey, @Body TypedInput body, Callback<Boolean> callback);

    @POST("/BrownSugar/api/PatientV4/PaymentSucceeded")
    void sendPaymentSucceeded(@Header("device_id") String deviceId, @Header("auth_key") String authKey, @Body TypedInput body, Callback<Void> callback);

    @POST("/BrownSugar/api/PatientV4/PaymentCancelled")
    void sendPaymentCancelled(@Header("device_id") String deviceId, @Header("auth_key") String authKey, @Body TypedInput body, Callback<Void> callback);

    /**
     * Posts to SaveProfile and parses a Boolean reply.
     */
    @POST("/BrownSugar/api/PatientV4/SaveProfile")
    void EditUserInfo(@Header("device_id") String deviceId, @Header("auth_key") String authKey, @Body TypedInput body, Callback<Boolean> callback);

    /**
     * The reply is parsed as one LinkedUser object, not as a list.
     */
    @GET("/BrownSugar/api/PatientV4/GetMyDoctors")
    void getMyDoctor(@Header("device_id") String deviceId, @Header("auth_key") String authKey, Callback<LinkedUser> callback);

    @GET("/BrownSugar/api/PatientV4/GetMyProfile")
    void getPatientProfile(@Header("device_id") String deviceId, @Header("auth_key") String authKey, Callback<PatientProfileResponse> callback);

    /**
     * Same endpoint as inviteDoctorUsingCode below; this one parses the reply as
     * InviteDoctorResponse.
     */
    @POST("/BrownSugar/api/PatientV4/InviteDoctorUsingCode")
    void sendInviteDoctorUsingCode(@Header("device_id") String deviceId, @Header("auth_key") String authKey, @Body TypedInput body, Callback<InviteDoctorResponse> callback);

    /**
     * Same request as sendInviteDoctorUsingCode, but the reply only converts when the server sends
     * a bare true or false.
     */
    @POST("/BrownSugar/api/PatientV4/InviteDoctorUsingCode")
    void inviteDoctorUsingCode(@Header("device_id") String deviceId, @Header("auth_key") String authKey, @Body TypedInput body, Callback<Boolean> callback);

    @POST("/BrownSugar/api/PatientV4/InviteDoctorUsingDeviceId")
    void inviteDocUsingDeviceId(@Header("device_id") String deviceId, @Header("auth_key") String authKey, @Body TypedInput body, Callback<InviteDoctorResponse> callback);

    @POST("/BrownSugar/api/App/Invite")
    void inviteDoctor(@Header("device_id") String deviceId, @Header("auth_key") String authKey, @Body TypedInput body, Callback<InviteDoctorResponse> callback);

    /**
     * Accept and decline both parse a Boolean; hideInvite below parses an Integer instead.
     */
    @POST("/BrownSugar/api/App/AcceptInvite")
    void acceptInvite(@Header("device_id") String deviceId, @Header("auth_key") String authKey, @Body TypedInput body, Callback<Boolean> callback);

    @POST("/BrownSugar/api/App/DeclineInvite")
    void declineInvite(@Header("device_id") String deviceId, @Header("auth_key") String authKey, @Body TypedInput body, Callback<Boolean> callback);

    @POST("/BrownSugar/api/App/HideInvite")
    void hideInvite(@Header("device_id") String deviceId, @Header("auth_key") String authKey, @Body TypedInput body, Callback<Integer> callback);

    /**
     * The doctor is chosen by the DoctorDeviceId query value; Retrofit leaves a null value out of
     * the URL.
     */
    @GET("/BrownSugar/api/Doctor/GetPublicProfile")
    void getPublicProfile(@Header("device_id") String deviceId, @Header("auth_key") String authKey, @Query("DoctorDeviceId") String doctor_device_id, Callback<DoctorInfo> callback);

    /**
     * A GET to SendWelcomeMessages whose reply is parsed as an Integer.
     */
    @GET("/BrownSugar/api/PatientV4/SendWelcomeMessages")
    void getWelcomeMessages(@Header("device_id") String deviceId, @Header("auth_key") String authKey, Callback<Integer> callback);

    @POST("/BrownSugar/api/App/ChangePin")
    void changePin(@Header("device_id") String deviceId, @Header("auth_key") String authKey, @Body TypedInput body, Callback<Void> callback);

    /**
     * SetPin and ChangePin above both take the new data as a raw body and return no value.
     */
    @POST("/BrownSugar/api/App/SetPin")
    void setpin(@Header("device_id") String deviceId, @Header("auth_key") String authKey, @Body TypedInput body, Callback<Void> callback);

    /**
     * Reads GetMyDocuments into a list of GetAllDocumentsResponseBody; an empty JSON array gives
     * an empty list.
     */
    @GET("/BrownSugar/api/App/GetMyDocuments")
    void getAllReports(@Header("device_id") String device_id, @Header("auth_key") String mAuthKey, Callback<List<GetAllDocumentsResponseBody>> callback);

    /**
     * searchString is sent as a query parameter and URL-encoded by Retrofit.
     */
    @GET("/BrownSugar/api/PatientV4/SearchDoctors")
    void searchDoctors(@Header("device_id") String device_id, @Header("auth_key") String mAuthKey, @Query("searchString") String searchString, Callback<List<ConnectedUser>> callback);

    /**
     * dropdownSetId goes out as the data query parameter, and a null hashString omits oldHash
     * from the query.
     */
    @GET("/BrownSugar/api/App/GetDropdownEntriesDifferential")
    void getDropdownEntriesDifferentialWithOldHash(@Query("data") long dropdownSetId, @Query("oldHash") String hashString, @Header("device_id") String device_id, @Header("auth_key") String mAuthKey, Callback<DropdownSetDifferentialResponsebody> callback);

    /**
     * Posts to SaveMedicalQuery2, unlike saveMedicalQuery below, which posts to SaveMedicalQuery;
     * both parse an Integer reply.
     */
    @POST("/BrownSugar/api/PatientV4/SaveMedicalQuery2")
    void saveMedicalQueryAs(@Header("device_id") String device_id, @Header("auth_key") String mAuthKey, @Body TypedInput body, Callback<Integer> callback);

    @POST("/BrownSugar/api/PatientV4/SaveMedicalQuery")
    void saveMedicalQuery(@Header("device_id") String device_id, @Header("auth_key") String mAuthKey, @Body TypedInput body, Callback<Integer> callback);

    /**
     * FileName picks the image; the reply is parsed as a String rather than raw bytes.
     */
    @GET("/BrownSugar/api/App/GetImage")
    void getImage(@Header("device_id") String device_id, @Header("auth_key") String mAuthKey, @Query("FileName") String fileName, Callback<String> callback);

    @POST("/BrownSugar/api/App/UploadImage")
    void uploadImage(@Header("device_id") String device_id, @Header("auth_key") String mAuthKey, @Body TypedInput body, Callback<String> callback);

    /**
     * The body is an UploadFileInChunkRequestBody object serialized by the converter; each call
     * carries one such body and gets a String reply.
     */
    @POST("/BrownSugar/api/App/UploadChunkedImage")
    void uploadChunkedImage(@Header("device_id") String device_id, @Header("auth_key") String mAuthKey, @Body UploadFileInChunkRequestBody body, Callback<String> callback);

    /**
     * Same body type as uploadChunkedImage, posted to UploadChunkedFile instead.
     */
    @POST("/BrownSugar/api/App/UploadChunkedFile")
    void uploadChunkedFile(@Header("device_id") String device_id, @Header("auth_key") String mAuthKey, @Body UploadFileInChunkRequestBody body, Callback<String> callback);

    /**
     * PageNumber goes out as a String, so callers convert the page index themselves.
     */
    @GET("/BrownSugar/api/App/GetMessageHistory")
    void getChatMessages(@Header("device_id") String device_id, @Header("auth_key") String mAuthKey, @Query("TargetDeviceId") String targetDeviceId, @Query("PageNumber") String pageNumber, Callback<List<ChatMessage>> callback);

    @GET("/BrownSugar/api/PatientV4/GetGpChatDoctors")
    void getGPDoctors(@Header("device_id") String device_id, @Header("auth_key") String mAuthKey, Callback<List<GPChatDoctorResponseBody>> callback);

    /**
     * Sends an AddToReportRequestBody object through the converter and parses the reply as
     * AddToReportResponseBody.
     */
    @POST("/BrownSugar/api/App/AddToReportSection")
    void addToReportSection(@Header("device_id") String device_id, @Header("auth_key") String mAuthKey, @Body AddToReportRequestBody body, Callback<AddToReportResponseBody> callback);

    /**
     * No auth headers; the doctor is looked up by the InviteCode query value alone.
     */
    @GET("/BrownSugar/api/External/GetDoctorPublicProfile")
    void getDoctorPublicProfile(@Query("InviteCode") String inviteCode, Callback<DoctorInfo> callback);

    /**
     * Unlike GetPublicProfile, this POSTs a raw body to identify the doctor and parses the reply
     * as a LinkedUser.
     */
    @POST("/BrownSugar/api/App/GetDoctorInfo")
    void getDoctorInfo(@Header("device_id") String device_id, @Header("auth_key") String mAuthKey, @Body TypedInput body, Callback<LinkedUser> callback);
}
