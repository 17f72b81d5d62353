/*
 * Plain stand-in of the native VNC engine (not the real engine): the Android server. It captures
 * through the app's MediaProjection into an ImageReader, and shows viewers' annotations with the
 * overlay helpers of com.lantarex.annotations.
 */
#include "vncsdk.h"

#define ANN_PKG "com/lantarex/annotations/"

JNIEXPORT jlong JNICALL Java_com_lantarex_vncsdk_Server_nativeCreateAndroid(JNIEnv *env, jobject thiz, jobject ctx, jobject projection) {
    jobject metrics, reader, listener, vdisplay;
    jclass ir, cb;
    int w, h, dpi;
    server *s;
    display d = { "Display 1", 0, 0, 0, 0 };
    if (!need_init()) return 0;
    metrics = call_obj(env, call_obj(env, ctx, "getResources", "()Landroid/content/res/Resources;"),
                       "getDisplayMetrics", "()Landroid/util/DisplayMetrics;");
    if (!metrics) return fail("InvalidArgument");
    cb = (*env)->GetObjectClass(env, metrics);
    w = (*env)->GetIntField(env, metrics, (*env)->GetFieldID(env, cb, "widthPixels", "I"));
    h = (*env)->GetIntField(env, metrics, (*env)->GetFieldID(env, cb, "heightPixels", "I"));
    dpi = (*env)->GetIntField(env, metrics, (*env)->GetFieldID(env, cb, "densityDpi", "I"));
    ir = find_class(env, "android/media/ImageReader");
    reader = (*env)->CallStaticObjectMethod(env, ir, (*env)->GetStaticMethodID(env, ir, "newInstance",
                                            "(IIII)Landroid/media/ImageReader;"), w, h, 1 /* RGBA_8888 */, 2);
    vdisplay = call_obj(env, projection, "createVirtualDisplay",
             "(Ljava/lang/String;IIIILandroid/view/Surface;Landroid/hardware/display/VirtualDisplay$Callback;"
             "Landroid/os/Handler;)Landroid/hardware/display/VirtualDisplay;",
             (*env)->NewStringUTF(env, "vncsdk"), w, h, dpi, 16 /* AUTO_MIRROR */,
             call_obj(env, reader, "getSurface", "()Landroid/view/Surface;"), NULL, NULL);
    cb = find_class(env, PKG "ServerImageCallback");
    listener = (*env)->NewObject(env, cb, (*env)->GetMethodID(env, cb, "<init>", "(" SERVER_T ")V"), thiz);
    call_void(env, reader, "setOnImageAvailableListener",
              "(Landroid/media/ImageReader$OnImageAvailableListener;Landroid/os/Handler;)V", listener, NULL);
    if ((*env)->ExceptionCheck(env)) return 0;
    s = server_new(env, thiz, "Android", 0);
    s->android = 1;
    s->ndisp = 1;
    d.w = w;
    d.h = h;
    s->disps[0] = d;
    screen_resize(s, w, h);
    s->ctx = new_global(env, ctx);
    s->reader = new_global(env, reader);
    s->vdisplay = new_global(env, vdisplay);
    s->image_cb = new_global(env, listener);
    return JPTR(s);
}

void android_stop(JNIEnv *env, server *s) {
    call_void(env, s->image_cb, "destroy", "()V");
    call_void(env, s->vdisplay, "release", "()V");
    call_void(env, s->reader, "close", "()V");
    ann_publish(env, s);  /* the overlay goes */
}

static void ev_screen(JNIEnv *env, event *e) {
    server *s = e->p;
    conn *c;
    if (e->i1) {  /* the capture changed size */
        for (c = s->conns; c; c = c->next)
            call_void(env, c->v->fb_cb, "serverFbSizeChanged", "(" VIEWER_T "II)V",
                      local(env, c->v->jobj), s->w, s->h);
        memset(s->screen, 0xFF, (size_t)s->w * s->h * 4);
    }
    screen_changed(env, s);
}

JNIEXPORT jboolean JNICALL Java_com_lantarex_vncsdk_ServerImageCallback_nativeOnImageAvailable(JNIEnv *env, jobject thiz,
                                                                                               jlong ptr, jobject reader) {
    server *s = CPTR(server, ptr);
    jobject image, plane, buffer;
    jbyteArray copy = NULL;
    uint8_t *px;
    int w, h, row, pix, x, y, resized;
    event *e;
    if (!s || s->dead || !reader) return JNI_FALSE;
    /* acquireNextImage: Robolectric's acquireLatestImage never returns */
    image = call_obj(env, reader, "acquireNextImage", "()Landroid/media/Image;");
    if (!image) return JNI_FALSE;
    plane = (*env)->GetObjectArrayElement(env, call_obj(env, image, "getPlanes", "()[Landroid/media/Image$Plane;"), 0);
    buffer = call_obj(env, plane, "getBuffer", "()Ljava/nio/ByteBuffer;");
    row = call_int(env, plane, "getRowStride", "()I");
    pix = call_int(env, plane, "getPixelStride", "()I");
    w = call_int(env, image, "getWidth", "()I");
    h = call_int(env, image, "getHeight", "()I");
    if (!(px = (*env)->GetDirectBufferAddress(env, buffer))) {
        copy = (*env)->NewByteArray(env, call_int(env, buffer, "remaining", "()I"));
        call_obj(env, buffer, "get", "([B)Ljava/nio/ByteBuffer;", copy);
        px = (uint8_t *)(*env)->GetByteArrayElements(env, copy, NULL);
    }
    lock();
    if ((resized = w != s->w || h != s->h)) screen_resize(s, w, h);
    for (y = 0; y < h; y++)
        for (x = 0; x < w; x++) {
            /* B, G, R, A: the order in which Robolectric's ImageReader, the only host of this
               stand-in, gives an RGBA_8888 plane */
            const uint8_t *p = px + (size_t)y * row + (size_t)x * pix;
            s->base[y * w + x] = p[2] << 16 | p[1] << 8 | p[0];
        }
    unlock();
    if (copy) (*env)->ReleaseByteArrayElements(env, copy, (jbyte *)px, JNI_ABORT);
    call_void(env, image, "close", "()V");
    e = ev_new(ev_screen, 0);
    e->p = s;
    e->i1 = resized;
    ev_post(e);
    return JNI_TRUE;
}

/* Publishes each line sequence as a LineSequenceAnnotation and shows or removes the overlay. */
void ann_publish(JNIEnv *env, server *s) {
    jclass lsa = find_class(env, ANN_PKG "LineSequenceAnnotation"), base = find_class(env, ANN_PKG "Annotation");
    jclass anns = find_class(env, ANN_PKG "Annotations"), overlay = find_class(env, ANN_PKG "AnnotationOverlay");
    jmethodID ctor = (*env)->GetMethodID(env, lsa, "<init>", "(JIZI[F)V");
    jobjectArray all;
    annot *a, *first = s->dead ? NULL : s->annots;  /* a destroyed server publishes none */
    int n = 0, i;
    for (a = first; a; a = a->next) n += a->npts >= 2;
    all = (*env)->NewObjectArray(env, n, base, NULL);
    for (a = first, n = 0; a; a = a->next) {
        jfloatArray pts;
        jfloat *f;
        if (a->npts < 2) continue;
        f = malloc(sizeof(jfloat) * a->npts * 2);
        for (i = 0; i < a->npts * 2; i++) f[i] = (jfloat)a->pts[i];
        pts = (*env)->NewFloatArray(env, a->npts * 2);
        (*env)->SetFloatArrayRegion(env, pts, 0, a->npts * 2, f);
        free(f);
        (*env)->SetObjectArrayElement(env, all, n++, (*env)->NewObject(env, lsa, ctor, JPTR(a->owner), a->color,
                                      (jboolean)(((uint32_t)a->color >> 24) != 255), a->size, pts));
    }
    (*env)->CallStaticVoidMethod(env, anns, (*env)->GetStaticMethodID(env, anns, "publishAnnotations",
                                 "([L" ANN_PKG "Annotation;)V"), all);
    if (n) {
        (*env)->CallStaticVoidMethod(env, overlay, (*env)->GetStaticMethodID(env, overlay, "addOverlayView",
                                     "(Landroid/content/Context;)V"), s->ctx);
        (*env)->CallStaticVoidMethod(env, overlay, (*env)->GetStaticMethodID(env, overlay, "invalidate", "()V"));
    } else {
        (*env)->CallStaticVoidMethod(env, overlay, (*env)->GetStaticMethodID(env, overlay, "removeOverlayView",
                                     "(Landroid/content/Context;)V"), s->ctx);
    }
}
