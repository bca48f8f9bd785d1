/*
 * Static validation helpers that check request bodies and stored preferences before the app acts
 * on them. Each field check tests its fields in a fixed order, stops at the first failure and
 * returns false. It shows a long toast for that failure only when isOnButtonPressed is true, so
 * the same check can run silently. Several checks read stored values from the AppPreferences
 * singleton, such as the saved PIN, mobile number and install referrer. The email and phone
 * helpers at the end are reused by the sign-up, invite and sign-in checks.
 */
package com.obrolin.askadoctor.utils;

import android.text.TextUtils;
import android.util.Patterns;

import com.obrolin.askadoctor.R;
import com.obrolin.askadoctor.network.network_elements.ChangePinReqBody;
import com.obrolin.askadoctor.network.network_elements.InviteDoctor;
import com.obrolin.askadoctor.network.network_elements.SaveProfileReqBody;
import com.obrolin.askadoctor.network.network_elements.SetPin;
import com.obrolin.askadoctor.network.network_elements.SignIn;
import com.obrolin.askadoctor.network.network_elements.User;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Checks {

    public static boolean allKeysPresent(){
        // True only when all six stored values are non-empty; each getter must return non-null,
        // because calling equals on a null result throws NullPointerException.
        if ((AppPreferences.getInstance().getDeviceId().equals("")) ||
                (AppPreferences.getInstance().getAuthKey().equals("")) ||
                (AppPreferences.getInstance().getAuthKeyMsg().equals("")) ||
                (AppPreferences.getInstance().getPublicChannelId().equals("")) ||
                (AppPreferences.getInstance().getPrivateChannelId().equals(""))||
                (AppPreferences.getInstance().getGcmId().equals("")))
                return false;
        else
            return true;
    }

    /**
     * Only the first failing field produces a message, so a body missing both first and last name
     * reports only the first name.
     */
    public static boolean SaveUserCheck(SaveProfileReqBody saveProfileReqBody, boolean isOnButtonPressed) {
        if (saveProfileReqBody.getFirstName().equals("")) {
            if (isOnButtonPressed)
                ToastMaker.makeLongToast(R.string.error_first_name_missing);
            return false;
        } else if (saveProfileReqBody.getLastName().equals("")) {
            if (isOnButtonPressed)
                ToastMaker.makeLongToast(R.string.error_last_name_missing);
            return false;
        } else if (!saveProfileReqBody.getGender().equals("Male") && !saveProfileReqBody.getGender().equals("Female")) {
            if (isOnButtonPressed)
                ToastMaker.makeLongToast(R.string.error_select_gender);
            return false;
        } else if (saveProfileReqBody.getCity().equals("")) {
            if (isOnButtonPressed)
                ToastMaker.makeLongToast(R.string.error_city_missing);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Each empty check runs before the matching format check, so a blank mobile number or email
     * reports "missing" rather than "invalid". For example, mobile "98765" is non-empty but has
     * length 5, so isValidPhoneNumber fails and the invalid-mobile toast is shown.
     */
    public static boolean simpleSignUpCheck(User registeredUser, boolean isOnButtonPressed){
        if(registeredUser.getFirst_name().equals("")){
            if(isOnButtonPressed)
            ToastMaker.makeLongToast(R.string.error_first_name_missing);
            return false;
        } else if(registeredUser.getLast_name().equals("")){
            if(isOnButtonPressed)
            ToastMaker.makeLongToast(R.string.error_last_name_missing);
            return false;
        } else if(!registeredUser.getGender().equals("Male") && !registeredUser.getGender().equals("Female")){
            if(isOnButtonPressed)
            ToastMaker.makeLongToast(R.string.error_select_gender);
            return false;
        } else if(registeredUser.getCity().equals("")){
            if(isOnButtonPressed)
            ToastMaker.makeLongToast(R.string.error_city_missing);
            return false;
        } else if(registeredUser.getMobile_number().equals("")){
            if(isOnButtonPressed)
                ToastMaker.makeLongToast(R.string.error_mobile_number_missing);
            return false;
        } else if(!isValidPhoneNumber(registeredUser.getMobile_number())){
            if(isOnButtonPressed)
                ToastMaker.makeLongToast(R.string.error_invalid_mobile_number);
            return false;
        }
        else if(registeredUser.getEmail().equals("")){
            if(isOnButtonPressed)
            ToastMaker.makeLongToast(R.string.error_email_missing);
            return false;
        } else if(!isEmailValid(registeredUser.getEmail())){
            if(isOnButtonPressed)
            ToastMaker.makeLongToast(R.string.error_invalid_email_address);
            return false;
        } else {
        return true;
        }
    }

    public static boolean patientSignUpCheck(User registeredUser, boolean isOnButtonPressed){
        // Because of short-circuit evaluation, the GCM id is read only after the profile checks
        // pass; an empty GCM id still returns false, but it shows no toast.
        if(simpleSignUpCheck(registeredUser, isOnButtonPressed) && !registeredUser.getGcm_id().equals("")){
            return true;
        } else {
            return false;
        }
    }

    /**
     * Runs the name check, then the phone-presence check, then the phone-format check, with a
     * distinct doctor-specific message for each.
     */
    public static boolean allowToInvite(InviteDoctor inviteDoctorReqBody, boolean isOnButtonPressed){
        if(inviteDoctorReqBody.getName().equals("")){
            if(isOnButtonPressed)
            ToastMaker.makeLongToast(R.string.error_doctor_name_not_entered);
            return false;
        } else if(inviteDoctorReqBody.getPhoneNumber().equals("")){
            if(isOnButtonPressed)
            ToastMaker.makeLongToast(R.string.error_doctor_mob_no_not_entered);
            return false;
        } else if(!isValidPhoneNumber(inviteDoctorReqBody.getPhoneNumber())){
            if(isOnButtonPressed)
            ToastMaker.makeLongToast(R.string.error_invalid_doctors_number);
            return false;
        }
        else {
            return true;
        }
    }

    public static boolean pinSetCheck(SetPin set_pin, boolean isOnButtonPressed){
        if(set_pin.getPin().equals("")) {
            if (isOnButtonPressed)
                ToastMaker.makeLongToast(R.string.error_pin_is_not_set);
            return false;
        } else if(set_pin.getPin().length() != 4){
            if(isOnButtonPressed)
                ToastMaker.makeLongToast(R.string.error_pin_must_be_4_digit);
            return false;
        } else if(set_pin.getPin().equals(AppPreferences.getInstance().getPASSWORD())) {
            if (isOnButtonPressed)
                ToastMaker.makeLongToast(R.string.error_pin_same_as_older_one);
            return false;
        } else {
            return true;
        }
    }

    /**
     * The stored mobile number decides first: with a number saved, the result depends on whether a
     * password is also stored; with none saved, the install referrer decides.
     */
    public static String appState(){
        String mobileNo = AppPreferences.getInstance().getMobile();

        if(!mobileNo.equals("") && !AppPreferences.getInstance().getPASSWORD().equals("")){
            return "Returning Set User";
        } else if(!mobileNo.equals("") && AppPreferences.getInstance().getPASSWORD().equals("")){
            return "Returning Unset User";
        } else if(AppPreferences.getInstance().getInstallReferrer().equals("organic")){
            return  "organic";
        } else if(!AppPreferences.getInstance().getInstallReferrer().equals("organic")){
            return  "inorganic";
        }

        return "default";
    }

    /**
     * Applies the same empty-then-format order as sign-up, but only to the mobile number.
     */
    public static boolean sendSignIn(SignIn signInReq, boolean isOnButtonPressed){
        if (signInReq.getMobile_number().equals("")) {
            if (isOnButtonPressed)
                ToastMaker.makeLongToast(R.string.error_mobile_number_missing);
            return false;
        } else if(!isValidPhoneNumber(signInReq.getMobile_number())){
            if(isOnButtonPressed)
                ToastMaker.makeLongToast(R.string.error_invalid_mobile_number);
            return false;
        } else {
            return true;
        }
    }

    public static boolean canChangePin(ChangePinReqBody changePinReqBody, boolean isOnButtonPressed){
        // Only the old PIN is checked here, against the stored PASSWORD; the new PIN is not
        // examined by this method.
        if(!changePinReqBody.getOldPin().equals(AppPreferences.getInstance().getPASSWORD())){
            if(isOnButtonPressed) {
                ToastMaker.makeLongToast(R.string.error_enter_original_pin_correctly);
            }
            return false;
        } else {
            return true;
        }
    }

    public static boolean isEmailValid(String email) {
        boolean isValid = false;

        String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";

        // CASE_INSENSITIVE lets the [A-Z] suffix class match lowercase letters; the pattern is
        // recompiled on every call.
        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(email);
        if (matcher.matches()) {
            isValid = true;
        }
        return isValid;
    }

    public static boolean isValidPhoneNumber(CharSequence target) {
        // TextUtils.isEmpty returns true for null, so null input returns false here without an
        // exception. The length must be exactly 10, so a number with a country prefix such as
        // "+919876543210" (length 13) is rejected before the pattern runs.
        if (TextUtils.isEmpty(target) || (target.length() != 10)) {
            return false;
        }
        else if (Patterns.PHONE.matcher(target).matches()) {
            return true;
        } else {
            return false;
        }
    }
}
