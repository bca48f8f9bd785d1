package com.obrolin.askadoctor.utils;

import android.widget.Toast;

import com.obrolin.askadoctor.MDApplication;
import com.obrolin.askadoctor.R;

/**
 * This class is used to make toast, instead of using Toast class every time
 */
public class ToastMaker {

    /**
     * Creates toast which is visible for a longer time
     * @param string the message for the toast
     */
    public static void makeLongToast(String string) {
        // Uses the application-wide context so toasts need no activity. MDApplication.mContext
        // must be set before any of these methods run.
        Toast toast = Toast.makeText(MDApplication.mContext, string, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * An int argument always selects this overload and is treated as a string resource id, never
     * as text.
     */
    public static void makeLongToast(int stringResourceId) {
        Toast toast = Toast.makeText(MDApplication.mContext, MDApplication.mContext.
                getString(stringResourceId), Toast.LENGTH_LONG);
        toast.show();
    }

    public static void makeShortToast(String string) {
        Toast toast = Toast.makeText(MDApplication.mContext, string, Toast.LENGTH_SHORT);
        toast.show();
    }

    public static void makeShortToast(int stringResourceId) {
        Toast toast = Toast.makeText(MDApplication.mContext, MDApplication.mContext.
                getString(stringResourceId), Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Generic error message which can be displayed for all errors
     */
    public static void throwGenericToast() {
        Toast toast = Toast.makeText(MDApplication.mContext, MDApplication.mContext.
                getString(R.string.generic_error_message), Toast.LENGTH_LONG);
        toast.show();
    }
}
