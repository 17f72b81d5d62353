/*
 * Plain stand-in of the native VNC engine (not the real engine): what happens in a session. The
 * desktop server shows a stand-in device with two test-card displays; viewers get the server's
 * screen scaled into their framebuffer; input, clipboard, messages, displays and annotations.
 */
#include "vncsdk.h"

/* ---- the server's screen ---- */

static void test_card(server *s) {
    int x, y;
    for (y = 0; y < s->h; y++)
        for (x = 0; x < s->w; x++)
            s->base[y * s->w + x] = (x & 255) << 16 | (y & 255) << 8 | (128 * s->cur);
}

void screen_resize(server *s, int w, int h) {
    free(s->base);
    free(s->screen);
    s->w = w;
    s->h = h;
    s->base = calloc((size_t)w * h, 4);
    s->screen = calloc((size_t)w * h, 4);
}

void screen_init_desktop(server *s) {
    display d1 = { "Display 1", 0, 0, 1024, 768 }, d2 = { "Display 2", 1024, 0, 800, 600 };
    s->ndisp = 2;
    s->disps[0] = d1;
    s->disps[1] = d2;
    screen_resize(s, d1.w, d1.h);
    test_card(s);
    memcpy(s->screen, s->base, (size_t)s->w * s->h * 4);
}

typedef struct { int x0, y0, x1, y1; } rect;  /* inclusive */

static void grow(rect *r, int x, int y) {
    r->x0 = x < r->x0 ? x : r->x0;
    r->x1 = x > r->x1 ? x : r->x1;
    r->y0 = y < r->y0 ? y : r->y0;
    r->y1 = y > r->y1 ? y : r->y1;
}

/* Marks the pen's size x size square around (cx, cy) as covered by the line, and widens r to hold it. */
static void stamp(server *s, uint8_t *covered, rect *r, int cx, int cy, int size) {
    int x, y, h = size / 2;
    for (y = cy - h; y <= cy - h + (size > 0 ? size - 1 : 0); y++)
        for (x = cx - h; x <= cx - h + (size > 0 ? size - 1 : 0); x++) {
            if (x < 0 || y < 0 || x >= s->w || y >= s->h) continue;
            covered[y * s->w + x] = 1;
            grow(r, x, y);
        }
}

/* Oldest first, so the newest line is on top; each pixel a line covers is blended once. */
static void draw_annots(server *s, uint32_t *px) {
    uint8_t *covered = calloc((size_t)s->w * s->h, 1);  /* all 0 again after each line */
    annot *a;
    int i, t, x, y;
    for (a = s->annots; a; a = a->next) {
        uint32_t argb = a->color, alpha = argb >> 24;
        rect r = { s->w, s->h, -1, -1 };
        if (a->disp != s->cur) continue;
        for (i = 2; i < a->npts * 2; i += 2) {
            int x0 = a->pts[i - 2], y0 = a->pts[i - 1], dx = a->pts[i] - x0, dy = a->pts[i + 1] - y0;
            int steps = abs(dx) > abs(dy) ? abs(dx) : abs(dy);
            for (t = 0; t <= steps; t++)
                stamp(s, covered, &r, x0 + (steps ? dx * t / steps : 0), y0 + (steps ? dy * t / steps : 0), a->size);
        }
        for (y = r.y0; y <= r.y1; y++)
            for (x = r.x0; x <= r.x1; x++) {
                uint32_t *p = &px[y * s->w + x], out = 0;
                if (!covered[y * s->w + x]) continue;
                covered[y * s->w + x] = 0;
                for (i = 0; i < 24; i += 8)
                    out |= ((((argb >> i) & 255) * alpha + ((*p >> i) & 255) * (255 - alpha)) / 255) << i;
                *p = out;
            }
    }
    free(covered);
}

/* Recomposes the screen and sends the changed rectangle to the viewers. */
void screen_changed(JNIEnv *env, server *s) {
    size_t n = (size_t)s->w * s->h;
    uint32_t *next = malloc(n * 4);
    int x, y;
    rect r = { s->w, s->h, -1, -1 };
    conn *c;
    memcpy(next, s->base, n * 4);
    if (!s->android) draw_annots(s, next);
    for (y = 0; y < s->h; y++)
        for (x = 0; x < s->w; x++)
            if (next[y * s->w + x] != s->screen[y * s->w + x]) grow(&r, x, y);
    free(s->screen);
    s->screen = next;
    if (r.x1 < 0) return;
    for (c = s->conns; c; c = c->next) fb_send(env, c->v, r.x0, r.y0, r.x1 - r.x0 + 1, r.y1 - r.y0 + 1);
}

/* ---- the viewer's framebuffer ---- */

void fb_send(JNIEnv *env, viewer *v, int x, int y, int w, int h) {
    conn *c = live_conn(v);
    server *s;
    int vx0, vy0, vx1, vy1, vx, vy, bytes = v->pf.bpp / 8;
    if (!c || !v->fb || v->dead || !(c->perms & PERM_VIEW)) return;
    s = c->s;
    vx0 = (int)((int64_t)x * v->fw / s->w);
    vy0 = (int)((int64_t)y * v->fh / s->h);
    vx1 = (int)(((int64_t)(x + w) * v->fw + s->w - 1) / s->w);
    vy1 = (int)(((int64_t)(y + h) * v->fh + s->h - 1) / s->h);
    vx1 = vx1 > v->fw ? v->fw : vx1;
    vy1 = vy1 > v->fh ? v->fh : vy1;
    if (vx1 <= vx0 || vy1 <= vy0) return;
    for (vy = vy0; vy < vy1; vy++)
        for (vx = vx0; vx < vx1; vx++) {
            int sx = (int)((int64_t)vx * s->w / v->fw), sy = (int)((int64_t)vy * s->h / v->fh);
            uint32_t p = pf_pack(&v->pf, s->screen[sy * s->w + sx]);
            memcpy(v->fb + ((size_t)vy * v->fstride + vx) * bytes, &p, bytes);  /* little-endian */
        }
    v->received += (int64_t)(vx1 - vx0) * (vy1 - vy0) * bytes;
    call_void(env, v->fb_cb, "viewerFbUpdated", "(" VIEWER_T "IIII)V", local(env, v->jobj), vx0, vy0, vx1 - vx0, vy1 - vy0);
}

void ev_fb_full(JNIEnv *env, event *e) {
    viewer *v = e->p;
    conn *c = live_conn(v);
    if (c) fb_send(env, v, 0, 0, c->s->w, c->s->h);
}

JNIEXPORT jboolean JNICALL Java_com_lantarex_vncsdk_Viewer_nativeSetViewerFb(JNIEnv *env, jobject thiz, jlong ptr, jobject buffer,
                                                                              jlong pf, jint w, jint h, jint stride) {
    viewer *v = CPTR(viewer, ptr);
    const pixfmt *f = CPTR(pixfmt, pf);
    size_t need = (size_t)(stride > 0 ? stride : 0) * (h > 0 ? h : 0) * (f->bpp / 8);
    uint8_t *mem;
    if (w <= 0 || h <= 0 || stride < w) return fail("InvalidArgument");
    if (buffer) {
        if ((size_t)(*env)->GetDirectBufferCapacity(env, buffer) < need) return fail("InvalidArgument");
        mem = (*env)->GetDirectBufferAddress(env, buffer);
    } else {
        mem = calloc(need, 1);
    }
    lock();
    if (!v->fb_ref) free(v->fb);
    drop_global(env, &v->fb_ref);
    v->fb = mem;
    v->fb_ref = new_global(env, buffer);
    v->pf = *f;
    v->fw = w;
    v->fh = h;
    v->fstride = stride;
    ev_later(ev_fb_full, v, 0);
    unlock();
    return JNI_TRUE;
}

/* Checks the rectangle; the framebuffer's bytes per pixel, or 0 after recording the error. */
static int fb_rect(viewer *v, int x, int y, int w, int h) {
    if (!v->fb) return fail("InvalidState");
    if (x < 0 || y < 0 || w <= 0 || h <= 0 || x + w > v->fw || y + h > v->fh) return fail("InvalidArgument");
    return v->pf.bpp / 8;
}

JNIEXPORT jlong JNICALL Java_com_lantarex_vncsdk_Viewer_nativeGetViewerFbData(JNIEnv *env, jobject thiz, jlong ptr,
                                                                               jint x, jint y, jint w, jint h) {
    viewer *v = CPTR(viewer, ptr);
    int row, bytes = fb_rect(v, x, y, w, h);
    dbuf *b;
    if (!bytes) return 0;
    b = dbuf_new(NULL, w * h * bytes);
    for (row = 0; row < h; row++)
        memcpy(b->data + (size_t)row * w * bytes, v->fb + ((size_t)(y + row) * v->fstride + x) * bytes, (size_t)w * bytes);
    free(v->fb_data);
    v->fb_data = b;
    return JPTR(b);
}

JNIEXPORT jboolean JNICALL Java_com_lantarex_vncsdk_Viewer_nativeGetViewerFbDataAndroid(
    JNIEnv *env, jobject thiz, jlong ptr, jint x, jint y, jint w, jint h, jobject bitmap, jint bx, jint by) {
    viewer *v = CPTR(viewer, ptr);
    int i, bytes = fb_rect(v, x, y, w, h);
    jintArray argb;
    jint *px;
    if (!bytes) return JNI_FALSE;
    if (!bitmap || bx < 0 || by < 0 || bx + w > call_int(env, bitmap, "getWidth", "()I") ||
        by + h > call_int(env, bitmap, "getHeight", "()I"))
        return fail("InvalidArgument");
    px = malloc(sizeof(jint) * w * h);
    for (i = 0; i < w * h; i++) {
        uint32_t p = 0;
        memcpy(&p, v->fb + ((size_t)(y + i / w) * v->fstride + x + i % w) * bytes, bytes);
        px[i] = (jint)(0xFF000000u | pf_unpack(&v->pf, p));
    }
    argb = (*env)->NewIntArray(env, w * h);
    (*env)->SetIntArrayRegion(env, argb, 0, w * h, px);
    free(px);
    call_void(env, bitmap, "setPixels", "([IIIIIII)V", argb, 0, w, bx, by, w, h);
    return !(*env)->ExceptionCheck(env);
}

#define FB_GETTER(Name, field) \
    JNIEXPORT jint JNICALL Java_com_lantarex_vncsdk_Viewer_nativeGetViewerFb##Name(JNIEnv *env, jobject thiz, jlong ptr) { \
        return CPTR(viewer, ptr)->field; }
FB_GETTER(Width, fw)
FB_GETTER(Height, fh)
FB_GETTER(Stride, fstride)

JNIEXPORT jlong JNICALL Java_com_lantarex_vncsdk_Viewer_nativeGetViewerFbPixelFormat(JNIEnv *env, jobject thiz, jlong ptr) {
    viewer *v = CPTR(viewer, ptr);
    return v->fb ? JPTR(&v->pf) : fail("InvalidState");
}

/* ---- input ---- */

/* p = connection, i1 = 0 key / 1 pointer, then keysym and down, or mask, x, y and allow */
static void ev_input(JNIEnv *env, event *e) {
    conn *c = e->p;
    jobject sj;
    if (c->ended) return;
    c->last_input = now_ms();
    sj = local(env, c->s->jobj);
    if (e->i1 == 0 && (c->perms & PERM_KEYBOARD))
        call_bool(env, c->s->input_cb, "keyEventCallback", "(" SERVER_T "IZ)Z", sj, e->i2, e->i3);
    if (e->i1 == 1 && (c->perms & PERM_POINTER))
        call_bool(env, c->s->input_cb, "pointerEventCallback", "(" SERVER_T "IIIZ)Z", sj, e->i2 & 0xFFFF, e->i3, e->i4,
                  (jboolean)(e->i2 >> 16 & 1));
}

static void post_input(conn *c, int pointer, int a, int b, int d) {
    event *e = ev_new(ev_input, 0);
    e->p = c;
    e->i1 = pointer;
    e->i2 = a;
    e->i3 = b;
    e->i4 = d;
    ev_post(e);
}

static void key(conn *c, viewer *v, int keysym, int down) {
    int i;
    for (i = 0; i < v->nkeys && v->keys[i] != keysym; i++) {}
    if (down && i == v->nkeys && v->nkeys < 32) v->keys[v->nkeys++] = keysym;
    if (!down && i < v->nkeys) v->keys[i] = v->keys[--v->nkeys];
    post_input(c, 0, keysym, down, 0);
}

JNIEXPORT jboolean JNICALL Java_com_lantarex_vncsdk_Viewer_nativeSendKeyDown(JNIEnv *env, jobject thiz, jlong ptr, jint keysym, jint mods) {
    viewer *v = CPTR(viewer, ptr);
    conn *c = live_conn(v);
    if (!c) return fail("NotConnected");
    key(c, v, keysym, 1);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_lantarex_vncsdk_Viewer_nativeSendKeyUp(JNIEnv *env, jobject thiz, jlong ptr, jint keysym) {
    viewer *v = CPTR(viewer, ptr);
    conn *c = live_conn(v);
    if (!c) return fail("NotConnected");
    key(c, v, keysym, 0);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_lantarex_vncsdk_Viewer_nativeReleaseAllKeys(JNIEnv *env, jobject thiz, jlong ptr) {
    viewer *v = CPTR(viewer, ptr);
    conn *c = live_conn(v);
    if (!c) return fail("NotConnected");
    while (v->nkeys) key(c, v, v->keys[v->nkeys - 1], 0);
    return JNI_TRUE;
}

static void pointer(conn *c, viewer *v, int mask, int allow) {
    post_input(c, 1, mask | allow << 16, v->px, v->py);
}

JNIEXPORT jboolean JNICALL Java_com_lantarex_vncsdk_Viewer_nativeSendPointerEvent(JNIEnv *env, jobject thiz, jlong ptr, jint x,
                                                                                  jint y, jobject buttons, jboolean allow) {
    viewer *v = CPTR(viewer, ptr);
    conn *c = live_conn(v);
    if (!c) return fail("NotConnected");
    /* framebuffer coordinates, scaled to the server's screen */
    v->px = v->fb ? (int)((int64_t)x * c->s->w / v->fw) : x;
    v->py = v->fb ? (int)((int64_t)y * c->s->h / v->fh) : y;
    v->pmask = enum_mask(env, buttons) & 7;  /* left 1, middle 2, right 4 */
    pointer(c, v, v->pmask, allow);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_lantarex_vncsdk_Viewer_nativeSendScrollEvent(JNIEnv *env, jobject thiz, jlong ptr,
                                                                                 jint amount, jobject wheel) {
    viewer *v = CPTR(viewer, ptr);
    conn *c = live_conn(v);
    int vertical = enum_ordinal(env, wheel) == 1, button, i;
    if (!c) return fail("NotConnected");
    if (!wheel) return fail("InvalidArgument");
    button = vertical ? (amount > 0 ? 16 : 8) : (amount > 0 ? 64 : 32);
    for (i = 0; i < abs(amount); i++) {
        pointer(c, v, v->pmask | button, 1);
        pointer(c, v, v->pmask, 1);
    }
    return JNI_TRUE;
}

/* ---- clipboard ---- */

static void ev_clipboard(JNIEnv *env, event *e) {
    conn *c = e->p, *o;
    server *s = c->s;
    if (c->ended || !(c->perms & PERM_CLIPBOARD)) return;
    free(s->clipboard);
    s->clipboard = strdup(e->s);
    for (o = s->conns; o; o = o->next)
        if (o != c && live_conn(o->v) && (o->perms & PERM_CLIPBOARD)) {
            o->v->received += strlen(e->s);
            call_void(env, o->v->srv_cb, "serverClipboardTextChanged", "(" VIEWER_T "Ljava/lang/String;)V",
                      local(env, o->v->jobj), (*env)->NewStringUTF(env, e->s));
        }
}

JNIEXPORT jboolean JNICALL Java_com_lantarex_vncsdk_Viewer_nativeSendClipboardText(JNIEnv *env, jobject thiz, jlong ptr, jstring text) {
    conn *c = live_conn(CPTR(viewer, ptr));
    event *e;
    if (!c) return fail("NotConnected");
    if (!text) return fail("InvalidArgument");
    e = ev_new(ev_clipboard, 0);
    e->p = c;
    e->s = jstr(env, text);
    ev_post(e);
    return JNI_TRUE;
}

/* ---- messaging: p = connection, q = the message, i1 = towards the viewer ---- */

static void ev_message(JNIEnv *env, event *e) {
    conn *c = e->p;
    dbuf *b = e->q;
    if (!c->ended) {
        mgr *m = e->i1 ? &c->v->msg : &c->s->msg;
        if (e->i1) c->v->received += b->len;
        call_void(env, m->cb, "messageReceived", "(L" PKG "MessagingManager;" CONN_T "L" PKG "ImmutableDataBuffer;)V",
                  local(env, m->jobj), e->i1 ? NULL : conn_obj(env, c), dbuf_wrap(env, b));
    }
    free(b);
}

/* The server reaches each connection's viewer; a viewer reaches only its server. */
static conn *mgr_conn(mgr *m, jlong cptr) {
    conn *c = NULL;
    if (m->kind == H_SERVER) {
        if (!cptr) return fail("InvalidArgument"), NULL;
        for (c = ((server *)m->owner)->conns; c && c != CPTR(conn, cptr); c = c->next) {}
        if (c && c->state != ST_CONNECTED) c = NULL;
    } else {
        if (cptr) return fail("InvalidArgument"), NULL;
        c = live_conn(m->owner);
    }
    if (!c) fail("NotConnected");
    return c;
}

JNIEXPORT jboolean JNICALL Java_com_lantarex_vncsdk_MessagingManager_nativeSendMessage(JNIEnv *env, jobject thiz, jlong ptr,
                                                                                       jbyteArray msg, jlong cptr) {
    mgr *m = CPTR(mgr, ptr);
    conn *c;
    event *e;
    dbuf *b;
    if (!msg) return fail("InvalidArgument");
    if (!(c = mgr_conn(m, cptr))) return JNI_FALSE;
    b = array_buf(env, msg);
    e = ev_new(ev_message, 0);
    e->p = c;
    e->q = b;
    e->i1 = m->kind == H_SERVER;
    ev_post(e);
    return JNI_TRUE;
}

static jboolean set_mgr_cb(JNIEnv *env, jobject thiz, jlong ptr, jobject cb) {
    mgr *m = CPTR(mgr, ptr);
    lock();
    if (!m->jobj) m->jobj = (*env)->NewWeakGlobalRef(env, thiz);
    drop_global(env, &m->cb);
    m->cb = new_global(env, cb);
    unlock();
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_lantarex_vncsdk_MessagingManager_nativeSetCallback(JNIEnv *env, jobject thiz, jlong ptr, jobject cb) {
    return set_mgr_cb(env, thiz, ptr, cb);
}

/* ---- displays: a viewer sees its server's ---- */

static server *disp_server(jlong ptr) {
    mgr *m = CPTR(mgr, ptr);
    conn *c;
    if (m->kind == H_SERVER) return m->owner;
    c = live_conn(m->owner);
    return c ? c->s : NULL;
}

static void ev_displays(JNIEnv *env, event *e) {
    mgr *m = e->p;
    if (m->enabled) call_void(env, m->cb, "displaysChanged", "(L" PKG "DisplayManager;)V", local(env, m->jobj));
}

static void displays_changed(mgr *m) { ev_later(ev_displays, m, 0); }

static void ev_resized(JNIEnv *env, event *e) {
    server *s = e->p;
    conn *c;
    for (c = s->conns; c; c = c->next) {
        if (!live_conn(c->v)) continue;
        call_void(env, c->v->fb_cb, "serverFbSizeChanged", "(" VIEWER_T "II)V", local(env, c->v->jobj), s->w, s->h);
        fb_send(env, c->v, 0, 0, s->w, s->h);
    }
}

JNIEXPORT jboolean JNICALL Java_com_lantarex_vncsdk_DisplayManager_nativeSelectDisplay(JNIEnv *env, jobject thiz, jlong ptr, jint i) {
    mgr *m = CPTR(mgr, ptr);
    server *s = disp_server(ptr);
    conn *c;
    if (!s) return fail("NotConnected");
    if (m->kind == H_VIEWER && !(live_conn(m->owner)->perms & PERM_SELECT_DISPLAY)) return fail("NotPermitted");
    if (i < 0 || i >= s->ndisp) return fail("InvalidArgument");
    lock();
    s->cur = i;
    if (!s->android) {
        screen_resize(s, s->disps[i].w, s->disps[i].h);
        test_card(s);
        draw_annots(s, memcpy(s->screen, s->base, (size_t)s->w * s->h * 4));
        ev_later(ev_resized, s, 0);
    }
    displays_changed(&s->disp);
    for (c = s->conns; c; c = c->next) displays_changed(&c->v->disp);
    unlock();
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_lantarex_vncsdk_DisplayManager_nativeEnable(JNIEnv *env, jobject thiz, jlong ptr, jboolean on) {
    mgr *m = CPTR(mgr, ptr);
    m->enabled = on;
    if (on) displays_changed(m);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_lantarex_vncsdk_DisplayManager_nativeIsEnabled(JNIEnv *env, jobject thiz, jlong ptr) {
    return CPTR(mgr, ptr)->enabled;
}

JNIEXPORT jboolean JNICALL Java_com_lantarex_vncsdk_DisplayManager_nativeSetCallback(JNIEnv *env, jobject thiz, jlong ptr, jobject cb) {
    return set_mgr_cb(env, thiz, ptr, cb);
}

JNIEXPORT jint JNICALL Java_com_lantarex_vncsdk_DisplayManager_nativeGetDisplayCount(JNIEnv *env, jobject thiz, jlong ptr) {
    server *s = disp_server(ptr);
    return s ? s->ndisp : 0;
}

JNIEXPORT jint JNICALL Java_com_lantarex_vncsdk_DisplayManager_nativeGetDisplayIndex(JNIEnv *env, jobject thiz, jlong ptr) {
    server *s = disp_server(ptr);
    return s ? s->cur : -1;
}

static const display *disp_at(jlong ptr, int i) {
    server *s = disp_server(ptr);
    return s && i >= 0 && i < s->ndisp ? &s->disps[i] : (fail("InvalidArgument"), NULL);
}

JNIEXPORT jstring JNICALL Java_com_lantarex_vncsdk_DisplayManager_nativeGetId(JNIEnv *env, jobject thiz, jlong ptr, jint i) {
    char id[16];
    snprintf(id, sizeof id, "%d", i + 1);
    return disp_at(ptr, i) ? (*env)->NewStringUTF(env, id) : NULL;
}

JNIEXPORT jstring JNICALL Java_com_lantarex_vncsdk_DisplayManager_nativeGetName(JNIEnv *env, jobject thiz, jlong ptr, jint i) {
    const display *d = disp_at(ptr, i);
    return d ? (*env)->NewStringUTF(env, d->name) : NULL;
}

#define DISP_GETTER(Name, expr) \
    JNIEXPORT jint JNICALL Java_com_lantarex_vncsdk_DisplayManager_native##Name(JNIEnv *env, jobject thiz, jlong ptr, jint i) { \
        const display *d = disp_at(ptr, i); return d ? (expr) : 0; }
DISP_GETTER(GetOriginX, d->x)
DISP_GETTER(GetOriginY, d->y)
DISP_GETTER(GetResolutionX, d->w)
DISP_GETTER(GetResolutionY, d->h)

JNIEXPORT jboolean JNICALL Java_com_lantarex_vncsdk_DisplayManager_nativeIsPrimary(JNIEnv *env, jobject thiz, jlong ptr, jint i) {
    return disp_at(ptr, i) && i == 0;
}

JNIEXPORT jboolean JNICALL Java_com_lantarex_vncsdk_DisplayManager_nativeIsSelectDisplayAllowed(JNIEnv *env, jobject thiz, jlong ptr) {
    mgr *m = CPTR(mgr, ptr);
    conn *c = m->kind == H_VIEWER ? live_conn(m->owner) : NULL;
    return m->kind == H_SERVER || (c && (c->perms & PERM_SELECT_DISPLAY));
}

/* ---- annotations: kept by the server, drawn by a viewer (or the server itself) ---- */

static server *ann_server(mgr *m) {
    conn *c;
    if (m->kind == H_SERVER) return m->owner;
    c = live_conn(m->owner);
    return c && (c->perms & PERM_ANNOTATION) ? c->s : NULL;
}

void ann_check(JNIEnv *env, viewer *v) {
    int avail = !v->dead && ann_server(&v->ann) != NULL;
    if (avail == v->ann_available) return;
    v->ann_available = avail;
    v->ann.cur = NULL;
    call_void(env, v->ann.cb, "availabilityChanged", "(L" PKG "AnnotationManager;Z)V", local(env, v->ann.jobj), (jboolean)avail);
}

/* No drawing move extends a line after this: the next one starts a new line. */
static void end_line(server *s, annot *a) {
    conn *c;
    if (s->ann.cur == a) s->ann.cur = NULL;
    for (c = s->conns; c; c = c->next)
        if (c->v->ann.cur == a) c->v->ann.cur = NULL;
}

/* Removes what has expired, shows the rest and comes back for the next expiry. */
static void ev_sweep(JNIEnv *env, event *e) {
    server *s = e->p;
    annot **at = &s->annots, *a;
    int64_t now = now_ms();
    if (s->dead) return;  /* a destroyed server shows nothing */
    while ((a = *at)) {
        if (a->expire && a->expire <= now) {
            *at = a->next;
            end_line(s, a);
            free(a->pts);
            free(a);
        } else {
            at = &a->next;
        }
    }
    if (s->android) ann_publish(env, s);
    else screen_changed(env, s);
}

static void add_point(annot *a, int x, int y) {
    if (a->npts == a->cap) a->pts = realloc(a->pts, sizeof(int) * 2 * (a->cap = a->cap ? a->cap * 2 : 16));
    a->pts[a->npts * 2] = x;
    a->pts[a->npts++ * 2 + 1] = y;
}

static void sweep_at(server *s, int64_t when) { ev_later(ev_sweep, s, when - now_ms()); }

JNIEXPORT jboolean JNICALL Java_com_lantarex_vncsdk_AnnotationManager_nativeMovePenTo(JNIEnv *env, jobject thiz, jlong ptr,
                                                                                      jint x, jint y, jboolean draw) {
    mgr *m = CPTR(mgr, ptr);
    server *s = ann_server(m);
    annot *a = m->cur, **at;
    if (!s) return fail("NotAvailable");
    lock();
    if (draw && (!a || a->disp != s->cur)) {
        a = calloc(1, sizeof *a);
        a->owner = m->kind == H_VIEWER ? ((viewer *)m->owner)->c : NULL;
        a->color = m->pen_color;
        a->size = m->pen_size;
        a->disp = s->cur;
        for (at = &s->annots; *at; at = &(*at)->next) {}
        *at = a;  /* the newest goes last, drawn on top */
        m->cur = a;
        add_point(a, m->px, m->py);
    }
    if (draw) {
        add_point(a, x, y);
        a->expire = m->persist > 0 ? now_ms() + m->persist : 0;
        if (a->expire) sweep_at(s, a->expire);
        sweep_at(s, now_ms());
    } else {
        m->cur = NULL;
    }
    m->px = x;
    m->py = y;
    unlock();
    return JNI_TRUE;
}

/* Each selected annotation goes after the fade duration, or at once. */
static void clear_where(mgr *m, server *s, int all, conn *owner, int immediate) {
    int64_t when = now_ms() + (immediate || m->fade <= 0 ? 0 : m->fade);
    annot *a;
    for (a = s->annots; a; a = a->next)
        if (all || (owner ? a->owner == owner : a->owner != NULL)) {
            a->expire = when;
            end_line(s, a);
        }
    sweep_at(s, when);
}

JNIEXPORT jboolean JNICALL Java_com_lantarex_vncsdk_AnnotationManager_nativeClear(JNIEnv *env, jobject thiz, jlong ptr,
                                                                                  jboolean immediate, jlong cptr) {
    mgr *m = CPTR(mgr, ptr);
    server *s = ann_server(m);
    if (!s) return fail("NotAvailable");
    if (m->kind == H_VIEWER && cptr) return fail("InvalidArgument");
    lock();
    clear_where(m, s, 0, m->kind == H_VIEWER ? ((viewer *)m->owner)->c : CPTR(conn, cptr), immediate);
    unlock();
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_lantarex_vncsdk_AnnotationManager_nativeClearAll(JNIEnv *env, jobject thiz, jlong ptr, jboolean immediate) {
    mgr *m = CPTR(mgr, ptr);
    server *s = ann_server(m);
    if (!s) return;
    lock();
    clear_where(m, s, 1, NULL, immediate);
    unlock();
}

JNIEXPORT jboolean JNICALL Java_com_lantarex_vncsdk_AnnotationManager_nativeIsAvailable(JNIEnv *env, jobject thiz, jlong ptr) {
    return ann_server(CPTR(mgr, ptr)) != NULL;
}

JNIEXPORT jboolean JNICALL Java_com_lantarex_vncsdk_AnnotationManager_nativeSetCallback(JNIEnv *env, jobject thiz, jlong ptr, jobject cb) {
    return set_mgr_cb(env, thiz, ptr, cb);
}

#define ANN_PROPERTY(Name, field) \
    JNIEXPORT jint JNICALL Java_com_lantarex_vncsdk_AnnotationManager_nativeGet##Name(JNIEnv *env, jobject thiz, jlong ptr) { \
        return CPTR(mgr, ptr)->field; } \
    JNIEXPORT void JNICALL Java_com_lantarex_vncsdk_AnnotationManager_nativeSet##Name(JNIEnv *env, jobject thiz, jlong ptr, jint value) { \
        CPTR(mgr, ptr)->field = value; }
ANN_PROPERTY(PenColor, pen_color)
ANN_PROPERTY(PenSize, pen_size)
ANN_PROPERTY(PersistDuration, persist)
ANN_PROPERTY(FadeDuration, fade)
