/*
 * String helpers; isBlank treats null, empty and whitespace-only strings alike.
 */
package com.bridelin.eduapp.util;

import android.text.TextUtils;

import java.nio.charset.Charset;

/**
 * String utilities.
 */

public class StringUtils {
    private static final Charset UTF8_CHARSET = Charset.forName("UTF-8");
    private static final int BUFFER_SIZE = 8*1024;

    /**
     * trim strips characters up to U+0020, so "  " and "\t" count as blank.
     */
    public static boolean isBlank(final String str) {
        return (str == null || TextUtils.isEmpty(str.trim()));
    }

}
