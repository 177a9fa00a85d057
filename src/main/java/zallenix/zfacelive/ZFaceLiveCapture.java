/*
 * Java side of a native face liveness capture, which loads three native libraries when the class
 * is first used. The constructor creates the native object and sets a 0.45 threshold; callers then
 * set frame size and rotation, call init, and feed NV21 frames to extractFaceInfo. Each frame's
 * result comes back as a native handle whose fields are copied into a ZFaceInfo before the handle
 * is freed. release frees the native object.
 */
package zallenix.zfacelive;

import zallenix.base.Rect;

public class ZFaceLiveCapture {
    static {
        System.loadLibrary("cvlibbase");
        System.loadLibrary("cvlibcore");
        System.loadLibrary("zfaceliveness");
    }

    /**
     * Kept only as a copy of the size last passed to setFrameSize; no shown method reads them.
     */
    private int width;
    private int height;

    public ZFaceLiveCapture() {
        // The native object must exist before the threshold is set, so create runs first.
        n_create();
        n_setParameter(0.45f);
    }

    public void release() {
        n_release();
    }

    public void setFrameSize(int width, int height) {
        this.width = width;
        this.height = height;
        n_setFrameSize(width, height);
    }

    public void setRotateMode(int mode) {
        n_setRotateMode(mode);
    }

    public void init() {
        n_init();
    }

    public ZFaceInfo extractFaceInfo(byte[] nv21, int eyeShottime) {
        // Quality is fixed at 10.0; the returned long is a native handle that is valid only until
        // n_releaseFaceInfo below.
        long info = n_extractFaceInfo(nv21, eyeShottime, 10.0f);

        ZFaceInfo faceInfo = new ZFaceInfo();
        faceInfo.region = new Rect(n_faceInfo_region(info));
        faceInfo.detectedFace = n_faceInfo_detectedFace(info);
        faceInfo.leftEyeOpen = n_faceInfo_leftEyeOpen(info);
        faceInfo.rightEyeOpen = n_faceInfo_rightEyeOpen(info);
        faceInfo.leftEyeValue = n_faceInfo_leftEyeValue(info);
        faceInfo.rightEyeValue = n_faceInfo_rightEyeValue(info);

        // Freed only after every field has been read; a native call that throws earlier skips this
        // release.
        n_releaseFaceInfo(info);
        return faceInfo;
    }

    public native boolean isDetectedLiveness();

    public native int[] getImage();

    public native String getStatus();

    private native void n_create();

    private native void n_release();

    private native void n_init();

    private native boolean n_process(byte[] nv21, int eyeShottime);

    private native void n_setRotateMode(int mode);

    private native int[] n_getFaceRegion();

    private native void n_setFrameSize(int width, int height);

    private native void n_setParameter(float liveThreshold);

    private native long n_extractFaceInfo(byte[] nv21, int eyeShottime, float quality);

    private native void n_releaseFaceInfo(long info);

    private native int[] n_faceInfo_region(long info);

    private native boolean n_faceInfo_detectedFace(long info);

    private native boolean n_faceInfo_leftEyeOpen(long info);

    private native boolean n_faceInfo_rightEyeOpen(long info);

    private native float n_faceInfo_leftEyeValue(long info);

    private native float n_faceInfo_rightEyeValue(long info);
}
