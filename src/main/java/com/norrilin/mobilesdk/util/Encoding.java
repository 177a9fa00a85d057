/*
 * Turns raw bytes into an Android Base64 string for text transport.
 */
package com.norrilin.mobilesdk.util;

import android.util.Base64;

public class Encoding {
    // Base64 with the default flags, which break lines; the caller strips the line breaks.
    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.DEFAULT);
    }
}
