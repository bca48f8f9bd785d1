package com.obrolin.askadoctor.utils;

/**
 * It contains the constant values for CursorLoader that is used to load LiveChats List,
 * Doctors List, Reports List.
 */
public final class CursorLoaderConstants {

    /**
     * Id used for loading Live Chats List
     */
    public static final int LIVE_CHATS_CURSOR_LOADER = 1;

    /**
     * Id used for loading Doctor List for Report Sharing
     */
    public static final int DOCTOR_LIST_CURSOR_LOADER_FOR_REPORT_SHARING = 2;

    /**
     * Id used for loading Doctor List.
     */
    public static final int DOCTOR_LIST_CURSOR_LOADER = 3;

    /**
     * Id used for Loading Report List.
     */
    public static final int REPORT_LIST_CURSOR_LOADER = 4;

}
