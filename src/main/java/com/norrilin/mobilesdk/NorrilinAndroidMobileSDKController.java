/*
 * Keeps one process-wide card image width: the app writes it before an upload, and the upload task
 * reads it back.
 */
package com.norrilin.mobilesdk;

/**
 * The SDK's single controller. It holds the card image width that the app sets and the upload
 * task reads to choose the JPEG density.
 */
public class NorrilinAndroidMobileSDKController {
    private static final NorrilinAndroidMobileSDKController instance = new NorrilinAndroidMobileSDKController();

    /**
     * Zero until setWidth is called.
     */
    private int width;

    public static NorrilinAndroidMobileSDKController getInstance() {
        return instance;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }
}
