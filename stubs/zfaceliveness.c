/* Plain stand-in of the zfaceliveness engine, not the real one. In an NV21 frame's Y plane the face
 * is the box of pixels whose brightness differs clearly from the top-left pixel's; an eye value is
 * the share of dark pixels in the box's upper-left or upper-right quarter, open above the threshold.
 * Both eyes closed, then both open, is liveness. The rotate mode, eyeShottime and quality are not used. */
#include <jni.h>
#include <stdlib.h>
#include <stdint.h>

typedef struct { jint region[4]; jboolean face, leftOpen, rightOpen; jfloat leftValue, rightValue; } info_t;

static struct {
    float threshold;
    int width, height, closedSeen, live, pixels;
    jint *image;
    const char *status;
} s;

#define FACE(type, name, ...) JNIEXPORT type JNICALL Java_zallenix_zfacelive_ZFaceLiveCapture_##name(JNIEnv *env, jobject self, ##__VA_ARGS__)
#define INFO(handle) ((info_t *) (intptr_t) (handle))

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

FACE(void, n_1create) {
    reset();
    s.width = s.height = 0;
}
FACE(void, n_1release) { reset(); }
FACE(void, n_1init) { reset(); }
FACE(void, n_1setRotateMode, jint mode) {}
FACE(void, n_1setParameter, jfloat threshold) {
    s.threshold = threshold;
}
FACE(void, n_1setFrameSize, jint width, jint height) {
    s.width = width;
    s.height = height;
}

FACE(jlong, n_1extractFaceInfo, jbyteArray nv21, jint eyeShottime, jfloat quality) {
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
FACE(void, n_1releaseFaceInfo, jlong info) { free(INFO(info)); }
FACE(jintArray, n_1faceInfo_1region, jlong info) {
    jintArray region = (*env)->NewIntArray(env, 4);
    (*env)->SetIntArrayRegion(env, region, 0, 4, INFO(info)->region);
    return region;
}
FACE(jboolean, n_1faceInfo_1detectedFace, jlong info) { return INFO(info)->face; }
FACE(jboolean, n_1faceInfo_1leftEyeOpen, jlong info) { return INFO(info)->leftOpen; }
FACE(jboolean, n_1faceInfo_1rightEyeOpen, jlong info) { return INFO(info)->rightOpen; }
FACE(jfloat, n_1faceInfo_1leftEyeValue, jlong info) { return INFO(info)->leftValue; }
FACE(jfloat, n_1faceInfo_1rightEyeValue, jlong info) { return INFO(info)->rightValue; }

FACE(jboolean, isDetectedLiveness) { return s.live; }
FACE(jintArray, getImage) {
    jintArray image = (*env)->NewIntArray(env, s.pixels);
    (*env)->SetIntArrayRegion(env, image, 0, s.pixels, s.image);
    return image;
}
FACE(jstring, getStatus) { return (*env)->NewStringUTF(env, s.status); }
