/*
 * Callback through which an upload hands its outcome back to the app.
 */
package com.norrilin.mobilesdk.util;

/**
 * Implemented by the app: gets the response body or an error string, with its code.
 */
public interface NetworkListener {
    void networkRequestCompleted(String result, int code);
}
