// Stand-in for Razorpay's Checkout (com.razorpay:checkout), whose payment servers can't be had
// here. open() answers as the gateway would once its sheet closes, through the activity's public
// onPaymentSuccess(String) / onPaymentError(int, String), which the real Checkout also calls:
// unpaid (PAYMENT_CANCELED) unless a test has set paidPaymentId. Nothing in the app sets it.
package com.razorpay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class Checkout {

    public static final int PAYMENT_CANCELED = 0;

    /** Set by tests only: the payment id open() then answers as paid. Null answers unpaid. */
    public static String paidPaymentId;

    public void setPublicKey(String key) {
    }

    public void open(final Activity activity, JSONObject options) {
        final String paymentId = paidPaymentId;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (paymentId != null) {
                        activity.getClass().getMethod("onPaymentSuccess", String.class).invoke(activity, paymentId);
                    } else {
                        activity.getClass().getMethod("onPaymentError", int.class, String.class)
                                .invoke(activity, PAYMENT_CANCELED, "Payment cancelled: no payment gateway here");
                    }
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }
}
