/*
 * Turns date text into Date values and Calendar values into display text. The parse methods read a
 * fixed pattern as GMT and return null when the text does not match. getDateHeader checks the
 * given Calendar against the device's current day through isSameDay to pick a Today or Yesterday
 * prefix.
 */
package com.obrolin.askadoctor.utils;

import android.text.Html;
import android.text.Spanned;
import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateTime {
    private static final String TAG = DateTime.class.getSimpleName();

    /**
     * Parses text like yyyy-MM-dd as midnight GMT of that day; a mismatch prints the stack trace
     * and yields null.
     */
    public static Date parseDateYMD (String date) {
        DateFormat gmtDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        gmtDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        Date parsedDate = null;
        try {
            parsedDate = gmtDateFormat.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return parsedDate;
    }

    public static Date parseDateMDY (String date) {
        DateFormat gmtDateFormat = new SimpleDateFormat("MM/dd/yyyy");
        gmtDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        Date parsedDate = null;
        try {
            parsedDate = gmtDateFormat.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return parsedDate;
    }

    /**
     * Needs a literal T between date and time and no zone suffix; the time is read as GMT, and a
     * failure is logged and gives null.
     */
    public static Date parseDateFromString (String date) {
        DateFormat gmtDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        gmtDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        Date parsedDate = null;
        try {
            parsedDate = gmtDateFormat.parse(date);
        } catch (ParseException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return parsedDate;
    }

    /**
     * Reads the Calendar's 12-hour fields despite the name: 13:05 gives HOUR 1, so "1:05 PM", and
     * 00:07 gives HOUR 0, shown as "12:07 AM"; minutes are padded to two digits.
     */
    public static String getHoursMinutesFromMillis (Calendar calendar) {
        String formattedTime = calendar.get(Calendar.HOUR) + ":";
        if (formattedTime.equals("0:"))
            formattedTime = "12:";

        String minutes = "" + calendar.get(Calendar.MINUTE);
        if (minutes.length() < 2)
            minutes = "0" + minutes;

        formattedTime += minutes;
        formattedTime += (calendar.get(Calendar.AM_PM) == Calendar.AM) ? " AM" : " PM";
        return formattedTime;
    }

    public static Spanned getDateHeader (Calendar calendar) {
        String formattedDate = "";

        Calendar todayCalendar = Calendar.getInstance();
        if (isSameDay(calendar, todayCalendar))
            formattedDate = "Today, ";
        else {
            // Calendar.add crosses month and year ends, so the first of a month is checked against
            // the previous month's last day.
            todayCalendar.add(Calendar.DATE, -1);
            if (isSameDay(calendar, todayCalendar))
                formattedDate = "Yesterday, ";
        }
        formattedDate += calendar.get(Calendar.DATE);
        // The suffix checks the text built so far, which ends with the day number: 22 gives 22 /
        // 10 = 2 and ends in 2, so nd; 31 gives st.
        String superText = "";
        // 10th to 19th always take "th"
        if (calendar.get(Calendar.DATE) / 10 == 1) superText = "th";
        else if (formattedDate.endsWith("1")) superText = "st";
        else if (formattedDate.endsWith("2")) superText = "nd";
        else if (formattedDate.endsWith("3")) superText = "rd";
        else superText = "th";
        // Html.fromHtml renders these tags as raised, smaller text in the returned Spanned.
        formattedDate += "<sup><small>" + superText + "</small></sup> ";
        formattedDate += calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()) + ", ";
        formattedDate += calendar.get(Calendar.YEAR);
        return Html.fromHtml(formattedDate);
    }

    /**
     * Compares date fields only, so the time of day is ignored, and each calendar is read in its
     * own time zone.
     */
    private static boolean isSameDay(Calendar cal1, Calendar cal2) {
        return cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH) &&
                cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH) &&
                cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR);
    }
}
