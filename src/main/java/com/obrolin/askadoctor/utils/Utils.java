/*
 * Stateless static helpers for URL query parsing, device and random ids, date parsing and
 * formatting, keyboard and focus handling, size and dp conversion, Indian mobile normalisation,
 * and simple animations. The date helpers build on parseDate, so its GMT zone and its null result
 * on bad input carry through to getFormattedTime and timestamp.
 */
package com.obrolin.askadoctor.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.obrolin.askadoctor.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

public class Utils {

    private static final String TAG = Utils.class.getSimpleName();

    /**
     * Returns null, not an empty map, when the URI has no query. Keys keep first-seen order and
     * repeated keys collect every value, so "a=1&a=2&b" gives a→[1,2] and b→[null].
     */
    public static Map<String, List<String>> splitQuery(Uri url) throws UnsupportedEncodingException {
        Map<String, List<String>> query_pairs = null;
        if (url.getQuery() != null) {
            query_pairs = new LinkedHashMap<>();
            String[] pairs = url.getQuery().split("&");
            for (String pair : pairs) {
                int idx = pair.indexOf("=");
                // A pair with no "=" or starting with "=" is used whole and undecoded as the key.
                String key = idx>0 ? URLDecoder.decode(pair.substring(0, idx), "UTF-8") : pair;
                if (!query_pairs.containsKey(key)) {
                    query_pairs.put(key, new LinkedList<String>());
                }
                // The value is null when there is no "=" or nothing follows it, so "a=" adds null.
                String value = idx > 0 && pair.length()>idx+1 ? URLDecoder.decode(pair.substring(idx + 1), "UTF-8") : null;
                query_pairs.get(key).add(value);
            }
        }
        return query_pairs;
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getRandomClientReferenceId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Parses as GMT using the default locale and returns null on a ParseException instead of
     * throwing.
     */
    public static Date parseDate(String date, String timeFormat) {
        DateFormat gmtDateFormat = new SimpleDateFormat(timeFormat, Locale.getDefault());
        gmtDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        Date parsedDate = null;
        try {
            parsedDate = gmtDateFormat.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return parsedDate;
    }

    public static String getCurrentTime(String timeFormat) {
        DateFormat simpleDateFormat = new SimpleDateFormat(
                timeFormat,Locale.getDefault());
        // Uses the zone ID "IST" regardless of the device zone.
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("IST"));
        Date date = new Date();
        return simpleDateFormat.format(date);
    }

    public static String covertToIsoDate(Date date) {
        TimeZone tz = TimeZone.getTimeZone("UTC");
        // Minute precision only, and Z writes a numeric offset, so output ends in +0000 because of
        // the UTC zone.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ");
        df.setTimeZone(tz);
        return df.format(date);
    }

    public static String getFormattedTime(String time, String format) {
        // The date is parsed as GMT, but this Calendar uses the device's default zone, so the
        // printed day, hour and minute are local.
        Calendar calendar = Calendar.getInstance();
        Date date = parseDate(time, format);
        calendar.setTime(date);
        int h = calendar.get(Calendar.HOUR_OF_DAY);
        int m = calendar.get(Calendar.MINUTE);
        int dayOfMonth = calendar.get(Calendar.DATE);

        SimpleDateFormat monthDate = new SimpleDateFormat("MMM");
        String month_name = monthDate.format(calendar.getTime());

        String hoursMinutes;
        // Only minutes are zero-padded, so hour 7 and minute 5 give "7:05".
        if (m < 10) {
            hoursMinutes = h + ":0" + m;
        } else {
            hoursMinutes = h + ":" + m;
        }
        return dayOfMonth + " " + month_name + " " + hoursMinutes;
    }

    public static long timestamp(String time, String timeFormat) {
        Date date = parseDate(time, timeFormat);
        // parseDate returns null on bad input, so an unparsable string makes this call throw
        // NullPointerException.
        return date.getTime();
    }

    public static boolean isPackageInstalled(String packagename, Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
    public static void hideKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity
                .getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Without a focused view there is no window token to hide the keyboard from, so nothing is
        // done.
        if(activity.getWindow().getCurrentFocus() != null) {
            inputMethodManager.hideSoftInputFromWindow(activity.getWindow().getCurrentFocus().getWindowToken(),
                    0);
        }
    }

    public static void manageFocus(final EditText... editTexts) {
        for (int i = 0; i < editTexts.length; i++) {
            // Each listener captures its own index, which is used to move focus to a neighbour.
            final int temp = i;
            editTexts[i].addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    Log.i(TAG, "on texr changed called");
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    Log.i(TAG, "Before texr changed called");
                }

                @Override
                public void afterTextChanged(Editable s) {
                    Log.i(TAG, "After texr changed called");
                    // Typing one character moves focus forward unless this is the last field, and
                    // clearing the field moves back unless it is the first; pasted text longer
                    // than one character moves nowhere.
                    if (s.length() == 1 && temp != editTexts.length - 1) {
                        editTexts[temp + 1].requestFocus();
                    } else if (s.length() == 0 && temp != 0) {
                        editTexts[temp - 1].requestFocus();
                    }
                }
            });
        }
    }
    /**
     * The size is in bytes, divided by 1024 per step, and the largest unit reaching 1 is chosen.
     * For example, 1536 gives "1.50 kb", 1048576 gives "1.00 mb", and 512 stays "0.50 kb". The
     * default locale may print a comma as the decimal separator.
     */
    public static String getHumanReadableSize(float size) {
        float bookSizeInKB = size / 1024;
        float bookSizeInMB = bookSizeInKB / 1024;
        float bookSizeInGB = bookSizeInMB / 1024;

        if (bookSizeInGB >= 1) {
            return String.format(Locale.getDefault(), "%.2f", bookSizeInGB) + " gb";
        } else if (bookSizeInMB >= 1) {
            return String.format(Locale.getDefault(), "%.2f", bookSizeInMB) + " mb";
        } else {
            return String.format(Locale.getDefault(), "%.2f", bookSizeInKB) + " kb";
        }
    }

    public static void resetEditTextStyle(Context context, EditText editText) {
        final int pxValueOf10Dp = Utils.getPxFromDp(context, 10);
        // Only the horizontal padding is replaced, and top and bottom padding are kept.
        editText.setPadding(pxValueOf10Dp, editText.getPaddingTop(),
                pxValueOf10Dp, editText.getPaddingBottom());
        if (android.os.Build.VERSION.SDK_INT < 21) {
            editText.setBackgroundResource(R.drawable.edittext_background);
        }
    }

    public static int getPxFromDp(Context context, int dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds positive results to the nearest pixel; 3dp at
        // density 1.5 gives 4.5 + 0.5 = 5.
        return (int) (dp * scale + 0.5f);
    }
    /**
     *
     * @param number which is either with country code stripped or with country code not stripped. -- This may be a landline no.
     * @return 0 -> not a valid mobile no. else -> mobile no. with country code stripped.
     */
    public static String getIndianMobileFromContactNumber(String number) {
        // Remove all characters except digits
        Character d1, d2;
        if(number != null && !number.isEmpty()) {
            String digits = number.replaceAll("\\D+", "");
            // After non-digits are stripped, only lengths 10 to 12 are considered.
            if (!digits.isEmpty() && 9 < digits.length() && digits.length() < 13) {
                // A 12-digit number must start with 91, which is removed, so "919000000000"
                // becomes "9000000000".
                if (digits.length() == 12) {
                    d1 = digits.charAt(0);
                    d2 = digits.charAt(1);
                    if (!(d1.equals('9') && d2.equals('1'))) {
                        return "0";
                    }
                    digits = digits.substring(2);
                } else if (digits.length() == 11) {
                    d1 = digits.charAt(0);
                    if (!d1.equals('0')) {
                        return "0";
                    }
                    digits = digits.substring(1);
                }
                d1 = digits.charAt(0);
                // The remaining ten digits count as mobile only if they start with 7, 8 or 9;
                // anything else falls through to "0".
                if (d1.equals('7') || d1.equals('8') || d1.equals('9')) {
                    return digits;
                }
            }
        }
        return "0";
    }

    public static Animation scaleAnimation(float fromX, float toX, float fromY, float toY, float pivotX, float pivotY, int duration) {
        // Pivots are fractions of the view's own size, so 0.5 and 0.5 scale around its centre; the
        // duration is in milliseconds.
        Animation anim = new ScaleAnimation(fromX, toX, fromY, toY, Animation.RELATIVE_TO_SELF, pivotX, Animation.RELATIVE_TO_SELF, pivotY);
        anim.setDuration(duration);
        return anim;
    }
    public static Animation translateAnimation(float fromXDelta, float toXDelta, float fromYDelta, float toYDelta, int duration) {
        // This constructor treats the deltas as absolute pixels, not fractions of the view.
        TranslateAnimation animation = new TranslateAnimation(fromXDelta, toXDelta, fromYDelta, toYDelta);
        animation.setDuration(duration);
        return animation;
    }
}
