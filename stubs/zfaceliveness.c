/* Plain stand-in of the zfaceliveness engine (zallenix.zfacelive.ZFaceLiveCapture), not the real
 * one. On an NV21 frame's Y plane the face is the box of pixels whose brightness differs clearly
 * from the top-left pixel's; an eye value is the share of dark pixels in the box's upper-left or
 * upper-right quarter, the eye open above the threshold. Liveness is a face with both eyes closed
 * followed by one with both open. eyeShottime and quality are taken and not used. */
#include <jni.h>
#include <stdlib.h>
#include <stdint.h>

typedef struct { jint region[4]; jboolean face, leftOpen, rightOpen; jfloat leftValue, rightValue; } info_t;

static struct {
    float threshold;
    int width, height, mode, closedSeen, live, pixels;
    jint *image;
    const char *status;
} s;

static void reset(void) {
    free(s.image);
    s.image = NULL;
    s.pixels = s.closedSeen = s.live = 0;
    s.status = "none";
}

static float dark_share(const unsigned char *y, int stride, int x0, int y0, int w, int h) {
    int dark = 0;
    for (int j = y0; j < y0 + h; j++)
        for (int i = x0; i < x0 + w; i++) dark += y[j * stride + i] < 64;
    return w && h ? (float) dark / (w * h) : 0;
}

JNIEXPORT void JNICALL Java_zallenix_zfacelive_ZFaceLiveCapture_n_1create(JNIEnv *env, jobject self) {
    reset();
    s.width = s.height = s.mode = 0;
}
JNIEXPORT void JNICALL Java_zallenix_zfacelive_ZFaceLiveCapture_n_1release(JNIEnv *env, jobject self) { reset(); }
JNIEXPORT void JNICALL Java_zallenix_zfacelive_ZFaceLiveCapture_n_1init(JNIEnv *env, jobject self) { reset(); }
JNIEXPORT void JNICALL Java_zallenix_zfacelive_ZFaceLiveCapture_n_1setRotateMode(JNIEnv *env, jobject self, jint mode) { s.mode = mode; }
JNIEXPORT void JNICALL Java_zallenix_zfacelive_ZFaceLiveCapture_n_1setParameter(JNIEnv *env, jobject self, jfloat threshold) {
    s.threshold = threshold;
}
JNIEXPORT void JNICALL Java_zallenix_zfacelive_ZFaceLiveCapture_n_1setFrameSize(JNIEnv *env, jobject self, jint width, jint height) {
    s.width = width;
    s.height = height;
}

JNIEXPORT jlong JNICALL Java_zallenix_zfacelive_ZFaceLiveCapture_n_1extractFaceInfo(JNIEnv *env, jobject self, jbyteArray nv21, jint eyeShottime, jfloat quality) {
    info_t *info = calloc(1, sizeof *info);
    int w = s.width, h = s.height;
    if (w > 0 && h > 0 && (*env)->GetArrayLength(env, nv21) >= w * h) {
        jbyte *frame = (*env)->GetByteArrayElements(env, nv21, NULL);
        const unsigned char *y = (const unsigned char *) frame;
        s.image = realloc(s.image, sizeof(jint) * w * h);
        s.pixels = w * h;
        int x0 = w, y0 = h, x1 = -1, y1 = -1;
        for (int j = 0; j < h; j++)
            for (int i = 0; i < w; i++) {
                s.image[j * w + i] = 0xff000000 | y[j * w + i] * 0x010101;
                if (abs(y[j * w + i] - y[0]) > 40) {
                    if (i < x0) x0 = i;
                    if (i > x1) x1 = i;
                    if (j < y0) y0 = j;
                    if (j > y1) y1 = j;
                }
            }
        if (x1 >= 0) {
            int bw = x1 - x0 + 1, bh = y1 - y0 + 1;
            info->face = JNI_TRUE;
            info->region[0] = x0; info->region[1] = y0; info->region[2] = bw; info->region[3] = bh;
            info->leftValue = dark_share(y, w, x0, y0, bw / 2, bh / 2);
            info->rightValue = dark_share(y, w, x0 + bw / 2, y0, bw - bw / 2, bh / 2);
            info->leftOpen = info->leftValue > s.threshold;
            info->rightOpen = info->rightValue > s.threshold;
        }
        (*env)->ReleaseByteArrayElements(env, nv21, frame, JNI_ABORT);
    }
    if (info->face && !info->leftOpen && !info->rightOpen) s.closedSeen = 1;
    if (info->face && info->leftOpen && info->rightOpen && s.closedSeen) s.live = 1;
    s.status = !info->face ? "noface" : s.live ? "live" : info->leftOpen || info->rightOpen ? "open" : "closed";
    return (jlong) (intptr_t) info;
}
JNIEXPORT void JNICALL Java_zallenix_zfacelive_ZFaceLiveCapture_n_1releaseFaceInfo(JNIEnv *env, jobject self, jlong info) {
    free((info_t *) (intptr_t) info);
}
JNIEXPORT jintArray JNICALL Java_zallenix_zfacelive_ZFaceLiveCapture_n_1faceInfo_1region(JNIEnv *env, jobject self, jlong info) {
    jintArray region = (*env)->NewIntArray(env, 4);
    (*env)->SetIntArrayRegion(env, region, 0, 4, ((info_t *) (intptr_t) info)->region);
    return region;
}
JNIEXPORT jboolean JNICALL Java_zallenix_zfacelive_ZFaceLiveCapture_n_1faceInfo_1detectedFace(JNIEnv *env, jobject self, jlong info) {
    return ((info_t *) (intptr_t) info)->face;
}
JNIEXPORT jboolean JNICALL Java_zallenix_zfacelive_ZFaceLiveCapture_n_1faceInfo_1leftEyeOpen(JNIEnv *env, jobject self, jlong info) {
    return ((info_t *) (intptr_t) info)->leftOpen;
}
JNIEXPORT jboolean JNICALL Java_zallenix_zfacelive_ZFaceLiveCapture_n_1faceInfo_1rightEyeOpen(JNIEnv *env, jobject self, jlong info) {
    return ((info_t *) (intptr_t) info)->rightOpen;
}
JNIEXPORT jfloat JNICALL Java_zallenix_zfacelive_ZFaceLiveCapture_n_1faceInfo_1leftEyeValue(JNIEnv *env, jobject self, jlong info) {
    return ((info_t *) (intptr_t) info)->leftValue;
}
JNIEXPORT jfloat JNICALL Java_zallenix_zfacelive_ZFaceLiveCapture_n_1faceInfo_1rightEyeValue(JNIEnv *env, jobject self, jlong info) {
    return ((info_t *) (intptr_t) info)->rightValue;
}

JNIEXPORT jboolean JNICALL Java_zallenix_zfacelive_ZFaceLiveCapture_isDetectedLiveness(JNIEnv *env, jobject self) { return s.live; }
JNIEXPORT jintArray JNICALL Java_zallenix_zfacelive_ZFaceLiveCapture_getImage(JNIEnv *env, jobject self) {
    jintArray image = (*env)->NewIntArray(env, s.pixels);
    (*env)->SetIntArrayRegion(env, image, 0, s.pixels, s.image);
    return image;
}
JNIEXPORT jstring JNICALL Java_zallenix_zfacelive_ZFaceLiveCapture_getStatus(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, s.status);
}
