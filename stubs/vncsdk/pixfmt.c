/*
 * Plain stand-in of the native VNC engine (not the real engine): PixelFormat and
 * ImmutablePixelFormat. There is no green shift argument: green sits directly above the lower of
 * red and blue.
 */
#include "vncsdk.h"

static pixfmt g_Rgb888 = { 32, 24, { 255, 255, 255 }, { 16, 8, 0 } };
static pixfmt g_Bgr888 = { 32, 24, { 255, 255, 255 }, { 0, 8, 16 } };
static pixfmt g_Rgb565 = { 16, 16, { 31, 63, 31 }, { 11, 5, 0 } };
static pixfmt g_Rgb555 = { 16, 15, { 31, 31, 31 }, { 10, 5, 0 } };

static int bits(int max) { return __builtin_popcount((unsigned)max); }

uint32_t pf_pack(const pixfmt *pf, uint32_t rgb) {
    uint32_t v = 0;
    int i;
    for (i = 0; i < 3; i++) {
        uint32_t c = (rgb >> (16 - 8 * i)) & 0xFF;
        v |= ((c * pf->max[i] + 127) / 255) << pf->shift[i];
    }
    return v;
}

uint32_t pf_unpack(const pixfmt *pf, uint32_t v) {
    uint32_t rgb = 0;
    int i;
    for (i = 0; i < 3; i++)
        rgb |= (((v >> pf->shift[i]) & pf->max[i]) * 255 / pf->max[i]) << (16 - 8 * i);
    return rgb;
}

JNIEXPORT jlong JNICALL Java_com_lantarex_vncsdk_PixelFormat_nativeCreate(JNIEnv *env, jclass c, jint bpp, jint depth,
                                                                           jint rmax, jint gmax, jint bmax,
                                                                           jint rshift, jint bshift) {
    pixfmt f = { bpp, depth, { rmax, gmax, bmax }, { rshift, 0, bshift } };
    uint64_t used = 0;
    int i, lower = rshift <= bshift ? 0 : 2;
    if (!need_init()) return 0;
    if ((bpp != 8 && bpp != 16 && bpp != 32) || depth <= 0 || depth > bpp) return fail("InvalidArgument");
    for (i = 0; i < 3; i++)
        if (f.max[i] <= 0 || (f.max[i] & (f.max[i] + 1))) return fail("InvalidArgument");
    f.shift[1] = f.shift[lower] + bits(f.max[lower]);
    for (i = 0; i < 3; i++) {
        uint64_t mask = (uint64_t)f.max[i] << (f.shift[i] < 0 ? 0 : f.shift[i]);
        if (f.shift[i] < 0 || f.shift[i] + bits(f.max[i]) > bpp || (used & mask)) return fail("InvalidArgument");
        used |= mask;
    }
    pixfmt *p = malloc(sizeof *p);
    *p = f;
    return JPTR(p);
}

JNIEXPORT void JNICALL Java_com_lantarex_vncsdk_PixelFormat_nativeDestroy(JNIEnv *env, jobject o, jlong ptr) {
    free(CPTR(pixfmt, ptr));
}

#define STANDARD(name) \
    JNIEXPORT jlong JNICALL Java_com_lantarex_vncsdk_ImmutablePixelFormat_native##name(JNIEnv *env, jclass c) { \
        return JPTR(&g_##name); }
STANDARD(Rgb888)
STANDARD(Bgr888)
STANDARD(Rgb565)
STANDARD(Rgb555)

#define GETTER(name, expr) \
    JNIEXPORT jint JNICALL Java_com_lantarex_vncsdk_ImmutablePixelFormat_native##name(JNIEnv *env, jobject o, jlong ptr) { \
        const pixfmt *pf = CPTR(pixfmt, ptr); return expr; }
GETTER(Bpp, pf->bpp)
GETTER(Depth, pf->depth)
GETTER(RedMax, pf->max[0])
GETTER(GreenMax, pf->max[1])
GETTER(BlueMax, pf->max[2])
GETTER(RedShift, pf->shift[0])
GETTER(GreenShift, pf->shift[1])
GETTER(BlueShift, pf->shift[2])
