/*
 * Keeps the app's per-user settings in one private SharedPreferences store, reached through a
 * single instance that init must create before getInstance returns anything but null. Simple
 * values are read with a fixed default and written through one shared editor followed by apply.
 * Lists and maps are stored as Gson JSON strings. Each add or remove call reads the whole string,
 * decodes it, changes it and writes the full result back. These JSON entries hold pending
 * analytics profile properties, a hash per dropdown item set, a chat doctor list, and payment
 * records keyed by doctor device id that wait to be marked as synced.
 */
package com.obrolin.askadoctor.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obrolin.askadoctor.analytics.MixpanelProperty;
import com.obrolin.askadoctor.network.network_elements.GPChatDoctorResponseBody;
import com.obrolin.askadoctor.network.network_elements.SaveMedicalQueryAsReqBody;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AppPreferences {

    private static final String TAG=AppPreferences.class.getSimpleName();

    /**
     * Public key names, so outside code can pass them to remove(String) to clear a single entry.
     */
    public static final String AUTH_KEY="auth_key";
    public static final String DEVICE_ID="device_id";

    /**
     * Default that getInstallReferrer returns when saveReferrer has never stored a value.
     */
    public static final String ORGANIC_INSTALL_REFERER_TYPE = "organic";

    private static final String FIRST_NAME="first_name";
    private static final String LAST_NAME="last_name";
    private static final String PROFILE_URL="profile_url";
    private static final String EMAIL="email";
    private static final String DoB="DoB";
    private static final String PASSWORD="password";
    private static final String MOBILE="mobile";
    /**
     * Key for getLastAppName and setLastAppName; when nothing is stored under it, reads return
     * 4.0.
     */
    private static final String LAST_APP_NAME="0.0";
    private static final String GCM_ID="gcm_id";
    private static final String GENDER="gender";
    private static final String REQ_ID="req_id";
    private static final String AUTH_KEY_MSG="auth_key_for_msg";
    private static final String PUBLIC_CHANNEL_ID="public_channel_id";
    private static final String PRIVATE_CHANNEL_ID="private_channel_id";
    private static final String CITY="city";
    private static final String CAN_ASK_MEDICAL_QUESTION="can_ask_medical_question";
    private static final String IS_USER_IFO_CAPTURED="is_use_info_captured";
    private static final String FIRST_TIME_DIRECT_CHAT_OPENED="first_time_direct_chat_opened";
    private static final String T_ND_C="tndc";
    private static final String MY_FIRST_DOCTOR="MyFirstDoctor";
    private static final String MY_FIRST_DOCTOR_FACE="MyFirstDoctorFace";
    private static final String MY_FIRST_DOCTOR_SPECIALITY="MyFirstDoctorSpeciality";
    private static final String MY_FIRST_DOCTOR_CITY="MyFirstDoctorCity";
    private static final String MY_FIRST_DOCTOR_DEVICE_ID="MyFirstDoctorDeviceId";
    private static final String APP_OWNER_FACE="app_owner_face";
    private static final String GP_ID="gp_id";
    private static final String IS_FIRST_OPEN="is_first_open";
    /**
     * Keys from here to MIXPANEL_EVENTS hold Gson JSON text rather than single values, so they
     * must be written and read with matching TypeTokens.
     */
    private static final String MIXPANEL_PROFILE_PROPERTIES = "mixpanel_profile_properties";
    private static final String DROPDOWN_ITEM_SET_HASH_HASHMAP_JSON="dropdown_item_set_hash";
    private static final String GP_DOCTOR_LIST="gp_doctor_list";
    private static final String NONSYNCED_PAYMENT_SUCCESS_HASHMAP="nonsynced_payment_success_list";
    private static final String MIXPANEL_EVENTS="mixpanel_events";
    private static final String INSTALL_REFERRER ="install_referrer";
    private static final String REFERRER_DOC_INFO_FETCHED="referrer_doc_info_fetched";
    private static final String REFERRER_CHAT_THANKS_DOCTOR_MESSAGE_SHOWN="thanks_doctor_message_shown";

    /**
     * Stays null until init runs; getInstance never creates it lazily, so any call made before
     * init gets null.
     */
    private static AppPreferences ourInstance;
    private SharedPreferences sharedPreferences;
    /**
     * One editor is reused by every setter. apply commits everything pending on this editor to
     * memory at once and writes it to disk in the background.
     */
    private SharedPreferences.Editor editor;
    private Context context;

    /**
     * Calling init again replaces the earlier instance with a new one that reads the same store.
     */
    public static void init(Context context) {
        ourInstance = new AppPreferences(context);
    }

    public static AppPreferences getInstance() {
        return ourInstance;
    }

    private AppPreferences(Context context) {
        this.context=context;
        // MODE_PRIVATE limits the file to this app.
        sharedPreferences=context.getSharedPreferences((String) null, Context.MODE_PRIVATE);
        editor=sharedPreferences.edit();
    }

    public void clearAppPref(){
        // Removes every key, including auth and device ids. Every getter then falls back to its
        // default; for example, isFirstTimeAppOpen returns true again.
        editor.clear().apply();
    }

    public void remove(String key){
        editor.remove(key).apply();
    }

    /**
     * Each plain string getter returns an empty string rather than null when its key is unset,
     * unless it shows a different default.
     */
    public String getDeviceId(){
        return sharedPreferences.getString(DEVICE_ID,"");
    }

    public void setDeviceId(String device_id){
        editor.putString(DEVICE_ID,device_id);
        editor.apply();
    }

    public String getAuthKey(){
        return sharedPreferences.getString(AUTH_KEY,"");
    }

    public void setAuthKey(String auth_key){
        editor.putString(AUTH_KEY,auth_key);
        editor.apply();
    }

    public String getAuthKeyMsg(){
        return sharedPreferences.getString(AUTH_KEY_MSG,"");
    }

    public void setAuthKeyMsg(String auth_key){
        editor.putString(AUTH_KEY_MSG,auth_key);
        editor.apply();
    }

    public String getPublicChannelId(){
        return sharedPreferences.getString(PUBLIC_CHANNEL_ID,"");
    }

    public void setPublicChannelId(String channel_id){
        editor.putString(PUBLIC_CHANNEL_ID,channel_id);
        editor.apply();
    }

    public String getPrivateChannelId(){
        return sharedPreferences.getString(PRIVATE_CHANNEL_ID,"");
    }

    public void setPrivateChannelId(String channel_id){
        editor.putString(PRIVATE_CHANNEL_ID,channel_id);
        editor.apply();
    }

    public String getGcmId(){
        return sharedPreferences.getString(GCM_ID,"");
    }

    public void setGcmId(String gcmId){
        editor.putString(GCM_ID,gcmId);
        editor.apply();
    }

    public String getMobile(){
        return sharedPreferences.getString(MOBILE,"");
    }

    public void setMobile(String mobile){
        editor.putString(MOBILE,mobile);
        editor.apply();
    }

    public String getFirstName(){
        return sharedPreferences.getString(FIRST_NAME,"");
    }

    public void setFirstName(String firstName){
        editor.putString(FIRST_NAME,firstName);
        editor.apply();
    }

    public String getLastName(){
        return sharedPreferences.getString(LAST_NAME,"");
    }

    public void setLastName(String lastName){
        editor.putString(LAST_NAME,lastName);
        editor.apply();
    }

    public String getGender(){
        return sharedPreferences.getString(GENDER,"");
    }

    public void setGender(String gender){
        editor.putString(GENDER,gender);
        editor.apply();
    }

    public String getEMAIL(){
        return sharedPreferences.getString(EMAIL,"");
    }

    public void setEmail(String email){
        editor.putString(EMAIL,email);
        editor.apply();
    }

    public String getProfileUrl(){
        return sharedPreferences.getString(PROFILE_URL,"");
    }

    public void setProfileUrl(String profileUrl){
        editor.putString(PROFILE_URL,profileUrl);
        editor.apply();
    }

    public String getDoB(){
        return sharedPreferences.getString(DoB,"");
    }

    public void setDoB(String dob){
        editor.putString(DoB,dob);
        editor.apply();
    }

    public String getPASSWORD(){
        return sharedPreferences.getString(PASSWORD,"");
    }

    public void setPassword(String password){
        editor.putString(PASSWORD,password);
        editor.apply();
    }

    public String getCity() {
        return sharedPreferences.getString(CITY, "");
    }

    public void setCity(String city) {
        editor.putString(CITY,city);
        editor.apply();
    }

    public void saveReferrer(String rawReferrer){
        editor.putString(INSTALL_REFERRER,rawReferrer);
        editor.apply();
    }

    public String getInstallReferrer() {
        // Falls back to "organic", so this getter gives an empty value only if an empty referrer
        // was explicitly saved.
        return sharedPreferences.getString(INSTALL_REFERRER, ORGANIC_INSTALL_REFERER_TYPE);
    }

    public void setReferrerDocInfoFetched(boolean referrerDocInfoFetched) {
        editor.putBoolean(REFERRER_DOC_INFO_FETCHED,referrerDocInfoFetched).apply();
    }

    public boolean isReferrerDocInfoFetched() {
        return sharedPreferences.getBoolean(REFERRER_DOC_INFO_FETCHED,false);
    }

    /**
     * A one-way flag: once set, only clearAppPref or remove turns it back to false.
     */
    public void setReferrerThankDocWindowShown() {
        editor.putBoolean(REFERRER_CHAT_THANKS_DOCTOR_MESSAGE_SHOWN,true).apply();
    }

    public boolean isReferrerThankDocWindowShown() {
        return sharedPreferences.getBoolean(REFERRER_CHAT_THANKS_DOCTOR_MESSAGE_SHOWN,false);
    }

    public String getLastAppName(){
        return sharedPreferences.getString(LAST_APP_NAME,"4.0");
    }

    public void setLastAppName(String lastAppName){
        editor.putString(LAST_APP_NAME,lastAppName);
        editor.apply();
    }

    public String getReqId() {
        return sharedPreferences.getString(REQ_ID,"");
    }

    public void setReqId(String reqId) {
        editor.putString(REQ_ID,reqId);
        editor.apply();
    }

    public boolean getCanAskMedicalQuestion() {
        // Defaults to true, so a fresh install counts as allowed until false is stored.
        return sharedPreferences.getBoolean(CAN_ASK_MEDICAL_QUESTION,true);
    }

    public void setCanAskMedicalQuestion(boolean canAskMedicalQuestion) {
        editor.putBoolean(CAN_ASK_MEDICAL_QUESTION, canAskMedicalQuestion);
        editor.apply();
    }

    public boolean getIsUserInfoCapture() {
        return sharedPreferences.getBoolean(IS_USER_IFO_CAPTURED,false);
    }

    public void setIsUserInfoCapture(boolean isUserInfoCaptured) {
        editor.putBoolean(IS_USER_IFO_CAPTURED, isUserInfoCaptured);
        editor.apply();
    }

    public boolean isFirstTimeChatWindowDirectOpened() {
        return sharedPreferences.getBoolean(FIRST_TIME_DIRECT_CHAT_OPENED,false);
    }

    /**
     * Only ever stores true; it can be reset only by clearing or removing the key.
     */
    public void setFirstTimeDirectChatOpened() {
        editor.putBoolean(FIRST_TIME_DIRECT_CHAT_OPENED, true);
        editor.apply();
    }

    public boolean getTndC() {
        return sharedPreferences.getBoolean(T_ND_C,false);
    }

    public void setTndC(boolean tndcAccepted) {
        editor.putBoolean(T_ND_C, tndcAccepted);
        editor.apply();
    }

    public String getMyFirstDoctor(){
        return sharedPreferences.getString(MY_FIRST_DOCTOR,"Priya Nair");
    }

    public void setMyFirstDoctorName(String firstDoctor){
        editor.putString(MY_FIRST_DOCTOR,firstDoctor);
        editor.apply();
    }

    public String getMyFirstDoctorDeviceId(){
        return sharedPreferences.getString(MY_FIRST_DOCTOR_DEVICE_ID,"");
    }

    public void setMyFirstDoctorDeviceId(String my_first_doctor_device_id){
        editor.putString(MY_FIRST_DOCTOR_DEVICE_ID,my_first_doctor_device_id);
        editor.apply();
    }

    public String getMyFirstDoctorFace(){
        return sharedPreferences.getString(MY_FIRST_DOCTOR_FACE,"");
    }

    public void setMyFirstDoctorFace(String firstDoctorFace){
        editor.putString(MY_FIRST_DOCTOR_FACE,firstDoctorFace);
        editor.apply();
    }

    public String getMyFirstDoctorSpeciality(){
        return sharedPreferences.getString(MY_FIRST_DOCTOR_SPECIALITY,"Senior Medical Manager");
    }

    public void setMyFirstDoctorSpeciality(String firstDoctorSpeciality){
        editor.putString(MY_FIRST_DOCTOR_SPECIALITY, firstDoctorSpeciality);
        editor.apply();
    }

    public String getMyFirstDoctorCity(){
        return sharedPreferences.getString(MY_FIRST_DOCTOR_CITY,"");
    }

    public void setMyFirstDoctorCity(String firstDoctorCity){
        editor.putString(MY_FIRST_DOCTOR_CITY, firstDoctorCity);
        editor.apply();
    }

    public String getAppOwnersFace(){
        return sharedPreferences.getString(APP_OWNER_FACE,"");
    }

    public void setAppOwnersFace(String appOwnersFace){
        editor.putString(APP_OWNER_FACE, appOwnersFace);
        editor.apply();
    }

    public String getGPId(){
        return sharedPreferences.getString(GP_ID,"");
    }

    public void setGPId(String gpId){
        editor.putString(GP_ID, gpId);
        editor.apply();
    }

    public boolean isFirstTimeAppOpen(){
        // Defaults to true on a fresh store. setFirstTimeAppOpened stores false, so the stored
        // flag is the opposite of what the method name suggests.
        return sharedPreferences.getBoolean(IS_FIRST_OPEN, true);
    }

    public void setFirstTimeAppOpened(){
        editor.putBoolean(IS_FIRST_OPEN, false);
        editor.apply();
    }

    /**
     * Appends to the stored list instead of replacing it, so duplicates build up. For example,
     * stored [a] plus [a, b] becomes [a, a, b]. A null argument throws from addAll.
     */
    public void addProfileProperties(List<MixpanelProperty> mixpanelProperties){
        String mixpanelProfilePropertiesJson;
        List<MixpanelProperty> mixpanelProfileProperties = new ArrayList<>();
        mixpanelProfilePropertiesJson = sharedPreferences.getString(MIXPANEL_PROFILE_PROPERTIES, "");
        if(!TextUtils.isEmpty(mixpanelProfilePropertiesJson)){
            // The TypeToken lets Gson rebuild MixpanelProperty objects; without it the elements
            // would decode as generic maps.
            mixpanelProfileProperties = new Gson().fromJson(mixpanelProfilePropertiesJson, new TypeToken<List<MixpanelProperty>>() {}.getType());
        }

        mixpanelProfileProperties.addAll(mixpanelProperties);

        editor.putString(MIXPANEL_PROFILE_PROPERTIES, new Gson().toJson(mixpanelProfileProperties)).apply();
    }

    /**
     * Returns true whenever any JSON is stored, even "[]". For example, addProfileProperties with
     * an empty list still stores "[]", and this method then returns true.
     */
    public boolean haveNonSyncedMixpanelProfileProperties(){
        String mixpanelProfilePropertiesJson = sharedPreferences.getString(MIXPANEL_PROFILE_PROPERTIES, "");

        if(TextUtils.isEmpty(mixpanelProfilePropertiesJson)){
            return false;
        } else {
            return true;
        }
    }

    /**
     * Reads and deletes in one call, so a second call returns an empty list. The caller holds the
     * only remaining copy of the properties.
     */
    public List<MixpanelProperty> getProfilePropertiesAndRemoveFromPrefs(){
        String mixpanelProfilePropertiesJson;
        List<MixpanelProperty> mixpanelProfileProperties = new ArrayList<>();
        mixpanelProfilePropertiesJson = sharedPreferences.getString(MIXPANEL_PROFILE_PROPERTIES, "");

        if(!TextUtils.isEmpty(mixpanelProfilePropertiesJson)){
            mixpanelProfileProperties = new Gson().fromJson(mixpanelProfilePropertiesJson, new TypeToken<List<MixpanelProperty>>() {}.getType());
        }

        editor.remove(MIXPANEL_PROFILE_PROPERTIES).apply();

        return mixpanelProfileProperties;
    }

    /**
     * Gson writes the Integer keys as JSON strings, for example {"7":"abc"}, and the TypeToken
     * turns them back into Integer on read so lookups by int still match. Storing a repeated id
     * replaces its earlier hash.
     */
    public void addHashForDropdownItemSet(int dropDownItemSetId, String hash){
        String hashForDropdownItemSetHashmapJson;
        HashMap<Integer, String> dropdownItemSetHash;
        hashForDropdownItemSetHashmapJson = sharedPreferences.getString(DROPDOWN_ITEM_SET_HASH_HASHMAP_JSON, "");
        if(!TextUtils.isEmpty(hashForDropdownItemSetHashmapJson)){
            dropdownItemSetHash = new Gson().fromJson(hashForDropdownItemSetHashmapJson, new TypeToken<HashMap<Integer, String>>() {}.getType());
        } else {
            dropdownItemSetHash = new HashMap<>();
        }
        dropdownItemSetHash.put(dropDownItemSetId, hash);

        editor.putString(DROPDOWN_ITEM_SET_HASH_HASHMAP_JSON, new Gson().toJson(dropdownItemSetHash)).apply();
    }

    public String getHashForDropdownItemSet(int dropdownItemSetId){
        String hashForDropdownItemSetHashmapJson;
        HashMap<Integer, String> dropdownItemSetHash;
        // Returns "" when no map is stored at all, but null when a map exists without this id,
        // because HashMap.get yields null in that case.
        String dropdownItemHash = "";
        hashForDropdownItemSetHashmapJson = sharedPreferences.getString(DROPDOWN_ITEM_SET_HASH_HASHMAP_JSON, "");
        if(!TextUtils.isEmpty(hashForDropdownItemSetHashmapJson)){
            dropdownItemSetHash = new Gson().fromJson(hashForDropdownItemSetHashmapJson, new TypeToken<HashMap<Integer, String>>() {}.getType());
            dropdownItemHash = dropdownItemSetHash.get(dropdownItemSetId);
        }

        return dropdownItemHash;
    }

    /**
     * A null or empty list leaves the previously stored list in place rather than clearing it.
     */
    public void storeGPChatDoctors(List<GPChatDoctorResponseBody> gpChatDoctorResponseBodyList) {

        if(gpChatDoctorResponseBodyList != null && !gpChatDoctorResponseBodyList.isEmpty()) {
            editor.putString(GP_DOCTOR_LIST, new Gson().toJson(gpChatDoctorResponseBodyList)).apply();
        }
    }

    public List<GPChatDoctorResponseBody> getGPChatDoctors() {
        List<GPChatDoctorResponseBody> gpChatDoctorResponseBodies = new ArrayList<>();

        // With no stored entry, the contains check returns a new empty list, so the "[]" default
        // below is only a fallback.
        if(sharedPreferences.contains(GP_DOCTOR_LIST)){
            String json = sharedPreferences.getString(GP_DOCTOR_LIST, "[]");
            Type listType = new TypeToken<List<GPChatDoctorResponseBody>>(){}.getType();
            gpChatDoctorResponseBodies = new Gson().fromJson(json, listType);
        }

        return gpChatDoctorResponseBodies;
    }

    /**
     * Records are keyed by doctor device id, so a second record for the same doctor replaces the
     * first. A null request throws at getDoctorDeviceId.
     */
    public void addNonsynedPaymentSuccessInSharedPref(SaveMedicalQueryAsReqBody medicalQueryAsReqBody){
        String nonSyncedPaymentSuccessHashmapJson;
        HashMap<String, SaveMedicalQueryAsReqBody> nonSyncedPaymentSuccessHashmap = new HashMap<>();
        nonSyncedPaymentSuccessHashmapJson = sharedPreferences.getString(NONSYNCED_PAYMENT_SUCCESS_HASHMAP, "");
        if(!TextUtils.isEmpty(nonSyncedPaymentSuccessHashmapJson)){
            nonSyncedPaymentSuccessHashmap = new Gson().fromJson(nonSyncedPaymentSuccessHashmapJson, new TypeToken<HashMap<String, SaveMedicalQueryAsReqBody>>() {}.getType());
        }

        nonSyncedPaymentSuccessHashmap.put(medicalQueryAsReqBody.getDoctorDeviceId(), medicalQueryAsReqBody);

        editor.putString(NONSYNCED_PAYMENT_SUCCESS_HASHMAP, new Gson().toJson(nonSyncedPaymentSuccessHashmap)).apply();
    }

    /**
     * Does nothing when no map is stored. Removing an absent id still rewrites the unchanged map.
     */
    public void setPaymentSuccessStatusSyncedToServer(String doctorDeviceId){
        String nonSyncedPaymentSuccessHashmapJson;
        HashMap<String, SaveMedicalQueryAsReqBody> nonSyncedPaymentSuccessHashmap;
        nonSyncedPaymentSuccessHashmapJson = sharedPreferences.getString(NONSYNCED_PAYMENT_SUCCESS_HASHMAP, "");
        if(!TextUtils.isEmpty(nonSyncedPaymentSuccessHashmapJson)){
            nonSyncedPaymentSuccessHashmap = new Gson().fromJson(nonSyncedPaymentSuccessHashmapJson, new TypeToken<HashMap<String, SaveMedicalQueryAsReqBody>>() {}.getType());
            nonSyncedPaymentSuccessHashmap.remove(doctorDeviceId);
            editor.putString(NONSYNCED_PAYMENT_SUCCESS_HASHMAP, new Gson().toJson(nonSyncedPaymentSuccessHashmap)).apply();
        }
    }

    /**
     * Returns a map freshly decoded from the JSON, so changes to it are not stored; the add method
     * and the synced setter are the only ways to change the stored map.
     */
    public HashMap<String, SaveMedicalQueryAsReqBody> getAllNonSyncedPaymentSuccess(){
        String nonSyncedPaymentSuccessHashmapJson;
        HashMap<String, SaveMedicalQueryAsReqBody> nonSyncedPaymentSuccessHashmap = new HashMap<>();

        nonSyncedPaymentSuccessHashmapJson = sharedPreferences.getString(NONSYNCED_PAYMENT_SUCCESS_HASHMAP, "");
        if(!TextUtils.isEmpty(nonSyncedPaymentSuccessHashmapJson)){
            nonSyncedPaymentSuccessHashmap = new Gson().fromJson(nonSyncedPaymentSuccessHashmapJson, new TypeToken<HashMap<String, SaveMedicalQueryAsReqBody>>() {}.getType());
        }

        return nonSyncedPaymentSuccessHashmap;
    }

    /**
     * Returns false both when no map is stored and when the map lacks this doctor device id.
     */
    public boolean hasNonSyncedPaymentSuccessForDeviceId(String doctorDeviceId){
        String nonSyncedPaymentSuccessHashmapJson;
        HashMap<String, SaveMedicalQueryAsReqBody> nonSyncedPaymentSuccessHashmap;
        nonSyncedPaymentSuccessHashmapJson = sharedPreferences.getString(NONSYNCED_PAYMENT_SUCCESS_HASHMAP, "");
        if(!TextUtils.isEmpty(nonSyncedPaymentSuccessHashmapJson)){
            nonSyncedPaymentSuccessHashmap = new Gson().fromJson(nonSyncedPaymentSuccessHashmapJson, new TypeToken<HashMap<String, SaveMedicalQueryAsReqBody>>() {}.getType());
            return nonSyncedPaymentSuccessHashmap.containsKey(doctorDeviceId);
        }

        return false;
    }
}
