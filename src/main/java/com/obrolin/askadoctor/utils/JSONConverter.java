/*
 * Serializes any object to JSON with Gson and wraps its UTF-8 bytes as a Retrofit request body
 * typed application/json.
 */
package com.obrolin.askadoctor.utils;

import android.util.Log;

import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;

import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedInput;

public class JSONConverter {
    private static final String TAG = JSONConverter.class.getSimpleName();

    public static TypedInput getRawJson(Object object) {
        Gson gson = new Gson();
        String json = gson.toJson(object);
        TypedByteArray rawJsonInput = null;
        // Every Java platform supports UTF-8, so the catch, which would return null, is not
        // reached in practice.
        try {
            rawJsonInput = new TypedByteArray("application/json", json.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return rawJsonInput;
    }
}
