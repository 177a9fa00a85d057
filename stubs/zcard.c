/* Plain stand-in of the zcard engine (zcardany, zpassportany), not the real one. The document is the
 * box of the pixels whose brightness differs clearly from the top-left pixel's. JPEG is decoded with
 * libjpeg, NV21 read by its Y plane. The option and check arguments are not used. */
#include <jni.h>
#include <setjmp.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <jpeglib.h>

typedef struct { jint *px; int w, h, x, y, cw, ch; } doc_t; /* the image, ARGB, and the box */
static doc_t card, passport;

#define CARD(type, name, ...) JNIEXPORT type JNICALL Java_zallenix_zcard_zcardany_##name(JNIEnv *env, jobject self, ##__VA_ARGS__)
#define PASSPORT(type, name, ...) JNIEXPORT type JNICALL Java_zallenix_zcard_zpassportany_##name(JNIEnv *env, jobject self, ##__VA_ARGS__)

static int luma(jint p) {
    return (((p >> 16) & 255) * 77 + ((p >> 8) & 255) * 150 + (p & 255) * 29) >> 8;
}

static void clear(doc_t *d) {
    free(d->px);
    memset(d, 0, sizeof *d);
}

/* Keeps the image px (w x h, freed later) and finds the box: 1 when there is one. */
static jint find(doc_t *d, jint *px, int w, int h) {
    clear(d);
    if (!px || w <= 0 || h <= 0) { free(px); return 0; }
    d->px = px; d->w = w; d->h = h;
    int bg = luma(px[0]), x0 = w, y0 = h, x1 = -1, y1 = -1;
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++)
            if (abs(luma(px[y * w + x]) - bg) > 40) {
                if (x < x0) x0 = x;
                if (x > x1) x1 = x;
                if (y < y0) y0 = y;
                if (y > y1) y1 = y;
            }
    if (x1 < 0) return 0;
    d->x = x0; d->y = y0; d->cw = x1 - x0 + 1; d->ch = y1 - y0 + 1;
    return 1;
}

static jint from_argb(JNIEnv *env, doc_t *d, jintArray image, int w, int stride) {
    int h = stride > 0 ? (*env)->GetArrayLength(env, image) / stride : 0;
    if (w <= 0 || w > stride) h = 0;
    jint *px = malloc(sizeof(jint) * w * h), *src = (*env)->GetIntArrayElements(env, image, NULL);
    for (int y = 0; y < h; y++) memcpy(px + y * w, src + y * stride, sizeof(jint) * w);
    (*env)->ReleaseIntArrayElements(env, image, src, JNI_ABORT);
    return find(d, px, w, h);
}

static jint from_nv21(JNIEnv *env, doc_t *d, jbyteArray frame, int w, int h) {
    if (w <= 0 || h <= 0 || (*env)->GetArrayLength(env, frame) < w * h) return find(d, NULL, 0, 0);
    jbyte *y = (*env)->GetByteArrayElements(env, frame, NULL);
    jint *px = malloc(sizeof(jint) * w * h);
    for (int i = 0; i < w * h; i++) px[i] = 0xff000000 | (y[i] & 255) * 0x010101;
    (*env)->ReleaseByteArrayElements(env, frame, y, JNI_ABORT);
    return find(d, px, w, h);
}

struct error { struct jpeg_error_mgr mgr; jmp_buf jump; };

static void on_error(j_common_ptr c) {
    longjmp(((struct error *) c->err)->jump, 1);
}

/* Decodes a JPEG file, or size bytes at buf, and finds the box; 0 when it can't be read. */
static jint from_jpeg(doc_t *d, FILE *file, const unsigned char *buf, unsigned long size) {
    struct jpeg_decompress_struct c;
    struct error e;
    jint *volatile px = NULL;
    c.err = jpeg_std_error(&e.mgr);
    e.mgr.error_exit = on_error;
    if (setjmp(e.jump)) {
        jpeg_destroy_decompress(&c);
        free(px);
        return find(d, NULL, 0, 0);
    }
    jpeg_create_decompress(&c);
    if (file) jpeg_stdio_src(&c, file); else jpeg_mem_src(&c, buf, size);
    jpeg_read_header(&c, TRUE);
    c.out_color_space = JCS_RGB;
    jpeg_start_decompress(&c);
    int w = c.output_width, h = c.output_height;
    px = malloc(sizeof(jint) * w * h);
    JSAMPARRAY row = (*c.mem->alloc_sarray)((j_common_ptr) &c, JPOOL_IMAGE, w * 3, 1);
    while (c.output_scanline < c.output_height) {
        jint *out = px + c.output_scanline * w;
        jpeg_read_scanlines(&c, row, 1);
        for (int x = 0; x < w; x++) out[x] = 0xff000000 | row[0][3 * x] << 16 | row[0][3 * x + 1] << 8 | row[0][3 * x + 2];
    }
    jpeg_finish_decompress(&c);
    jpeg_destroy_decompress(&c);
    return find(d, px, w, h);
}

static jint from_jpeg_buffer(JNIEnv *env, doc_t *d, jbyteArray buffer, int size) {
    int length = (*env)->GetArrayLength(env, buffer);
    jbyte *buf = (*env)->GetByteArrayElements(env, buffer, NULL);
    jint found = from_jpeg(d, NULL, (unsigned char *) buf, size < length ? size : length);
    (*env)->ReleaseByteArrayElements(env, buffer, buf, JNI_ABORT);
    return found;
}

static jint from_file(JNIEnv *env, doc_t *d, jstring name) {
    const char *path = (*env)->GetStringUTFChars(env, name, NULL);
    FILE *file = fopen(path, "rb");
    (*env)->ReleaseStringUTFChars(env, name, path);
    if (!file) return find(d, NULL, 0, 0);
    jint found = from_jpeg(d, file, NULL, 0);
    fclose(file);
    return found;
}

static jintArray crop(JNIEnv *env, doc_t *d) {
    jintArray out = (*env)->NewIntArray(env, d->cw * d->ch);
    for (int y = 0; y < d->ch; y++)
        (*env)->SetIntArrayRegion(env, out, y * d->cw, d->cw, d->px + (d->y + y) * d->w + d->x);
    return out;
}

/* The box scaled to w x h as NV21: its brightness, then neutral colour. */
static jbyteArray crop_nv21(JNIEnv *env, doc_t *d, int w, int h) {
    if (!d->cw || w <= 0 || h <= 0) w = h = 0;
    int n = w * h + (w + 1) / 2 * ((h + 1) / 2) * 2;
    jbyteArray array = (*env)->NewByteArray(env, n);
    jbyte *out = (*env)->GetByteArrayElements(env, array, NULL);
    memset(out + w * h, 128, n - w * h);
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++) out[y * w + x] = luma(d->px[(d->y + y * d->ch / h) * d->w + d->x + x * d->cw / w]);
    (*env)->ReleaseByteArrayElements(env, array, out, 0);
    return array;
}

CARD(void, create) { clear(&card); }
CARD(void, release) { clear(&card); }
CARD(jint, detectBuffer, jintArray image, jint width, jint stride) { return from_argb(env, &card, image, width, stride); }
CARD(jint, detectJPGBuffer, jbyteArray buffer, jint size) { return from_jpeg_buffer(env, &card, buffer, size); }
CARD(jint, detectBufferNV21, jbyteArray frame, jint width, jint height) { return from_nv21(env, &card, frame, width, height); }
CARD(jint, detect, jstring name) { return from_file(env, &card, name); }
CARD(jintArray, crop, jint option) { return crop(env, &card); }
CARD(jint, getCropWidth) { return card.cw; }
CARD(jint, getCropHeight) { return card.ch; }
CARD(jbyteArray, n_1cropNV21, jint width) {
    return crop_nv21(env, &card, width, card.cw ? card.ch * width / card.cw & ~1 : 0);
}

PASSPORT(void, create) { clear(&passport); }
PASSPORT(void, release) { clear(&passport); }
PASSPORT(jint, detect, jintArray image, jint width, jint stride, jint check) { return from_argb(env, &passport, image, width, stride); }
PASSPORT(jint, detectFromJPGBuffer, jbyteArray buffer, jint size, jint check) { return from_jpeg_buffer(env, &passport, buffer, size); }
PASSPORT(jint, detectBufferNV21, jbyteArray frame, jint width, jint height, jint check) { return from_nv21(env, &passport, frame, width, height); }
PASSPORT(jint, detectFromFile, jstring name, jint check) { return from_file(env, &passport, name); }
PASSPORT(jintArray, crop) { return crop(env, &passport); }
PASSPORT(jint, getCropWidth) { return passport.cw; }
PASSPORT(jint, getCropHeight) { return passport.ch; }
PASSPORT(jbyteArray, n_1cropNV21) { return crop_nv21(env, &passport, passport.cw, passport.ch); }
