/*
 * openCVAndroid: the native library behind ImgCorrection.exposureCorrection. It reads a JPEG
 * photo, measures its mean luminance and writes a copy whose tones are moved by a gamma curve so
 * that the mean luminance lands at mid-grey (an under-exposed photo comes out brighter, an
 * over-exposed one darker). Uses libjpeg.
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <setjmp.h>
#include <jpeglib.h>

struct error_mgr {
    struct jpeg_error_mgr pub;
    jmp_buf jump;
};

static void on_error(j_common_ptr info) {
    longjmp(((struct error_mgr *) info->err)->jump, 1);
}

/* Reads a JPEG as packed RGB; returns NULL on failure. */
static unsigned char *read_jpeg(const char *path, int *width, int *height) {
    struct jpeg_decompress_struct info;
    struct error_mgr err;
    unsigned char *pixels = NULL;
    FILE *file = fopen(path, "rb");
    if (!file) return NULL;
    info.err = jpeg_std_error(&err.pub);
    err.pub.error_exit = on_error;
    if (setjmp(err.jump)) {
        jpeg_destroy_decompress(&info);
        fclose(file);
        free(pixels);
        return NULL;
    }
    jpeg_create_decompress(&info);
    jpeg_stdio_src(&info, file);
    jpeg_read_header(&info, TRUE);
    info.out_color_space = JCS_RGB;
    jpeg_start_decompress(&info);
    *width = info.output_width;
    *height = info.output_height;
    pixels = malloc((size_t) *width * *height * 3);
    while (info.output_scanline < info.output_height) {
        JSAMPROW row = pixels + (size_t) info.output_scanline * *width * 3;
        jpeg_read_scanlines(&info, &row, 1);
    }
    jpeg_finish_decompress(&info);
    jpeg_destroy_decompress(&info);
    fclose(file);
    return pixels;
}

static int write_jpeg(const char *path, unsigned char *pixels, int width, int height) {
    struct jpeg_compress_struct info;
    struct error_mgr err;
    FILE *file = fopen(path, "wb");
    if (!file) return 0;
    info.err = jpeg_std_error(&err.pub);
    err.pub.error_exit = on_error;
    if (setjmp(err.jump)) {
        jpeg_destroy_compress(&info);
        fclose(file);
        return 0;
    }
    jpeg_create_compress(&info);
    jpeg_stdio_dest(&info, file);
    info.image_width = width;
    info.image_height = height;
    info.input_components = 3;
    info.in_color_space = JCS_RGB;
    jpeg_set_defaults(&info);
    jpeg_set_quality(&info, 92, TRUE);
    jpeg_start_compress(&info, TRUE);
    while (info.next_scanline < info.image_height) {
        JSAMPROW row = pixels + (size_t) info.next_scanline * width * 3;
        jpeg_write_scanlines(&info, &row, 1);
    }
    jpeg_finish_compress(&info);
    jpeg_destroy_compress(&info);
    fclose(file);
    return 1;
}

static int correct_exposure(const char *in, const char *out) {
    int width, height, ok;
    size_t i, count;
    double sum = 0, mean, gamma;
    unsigned char lut[256];
    unsigned char *pixels = read_jpeg(in, &width, &height);
    if (!pixels) return 0;
    count = (size_t) width * height;
    for (i = 0; i < count; i++) {
        const unsigned char *p = pixels + i * 3;
        sum += 0.299 * p[0] + 0.587 * p[1] + 0.114 * p[2];
    }
    mean = count ? sum / count / 255.0 : 0.5;
    if (mean < 0.02) mean = 0.02;
    if (mean > 0.98) mean = 0.98;
    /* mean^gamma = 0.5 */
    gamma = log(0.5) / log(mean);
    for (i = 0; i < 256; i++) {
        const double v = 255.0 * pow(i / 255.0, gamma) + 0.5;
        lut[i] = (unsigned char) (v > 255.0 ? 255.0 : v);
    }
    for (i = 0; i < count * 3; i++) pixels[i] = lut[pixels[i]];
    ok = write_jpeg(out, pixels, width, height);
    free(pixels);
    return ok;
}

JNIEXPORT jboolean JNICALL Java_com_talrerel_osmose_android_opencv_ImgCorrection_exposureCorrection(
        JNIEnv *env, jobject self, jstring inPath, jstring outPath) {
    const char *in, *out;
    int ok;
    if (!inPath || !outPath) return JNI_FALSE;
    in = (*env)->GetStringUTFChars(env, inPath, NULL);
    out = (*env)->GetStringUTFChars(env, outPath, NULL);
    ok = correct_exposure(in, out);
    (*env)->ReleaseStringUTFChars(env, inPath, in);
    (*env)->ReleaseStringUTFChars(env, outPath, out);
    return ok ? JNI_TRUE : JNI_FALSE;
}

/*
 * The OpenCV loader checks a library set that the manager handed it by asking its build
 * information: this library answers for itself.
 */
JNIEXPORT jstring JNICALL Java_org_opencv_core_Core_getBuildInformation_10(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "openCVAndroid: exposure correction (libjpeg)");
}
