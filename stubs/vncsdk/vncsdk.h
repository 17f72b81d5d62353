/*
 * Plain stand-in of the native VNC engine behind com.lantarex.vncsdk (not the real engine):
 * the declarations shared by the stand-in's C files. Sessions stay inside one process.
 */
#ifndef VNCSDK_STANDIN_H
#define VNCSDK_STANDIN_H

#define _GNU_SOURCE
#include <stdio.h>

#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

/* javac -h output, so that gcc checks every native against the Java declaration */
#include "com_lantarex_vncsdk_AnnotationManager.h"
#include "com_lantarex_vncsdk_CloudConnector.h"
#include "com_lantarex_vncsdk_CloudListener.h"
#include "com_lantarex_vncsdk_DataBuffer.h"
#include "com_lantarex_vncsdk_DataStore.h"
#include "com_lantarex_vncsdk_DirectTcpConnector.h"
#include "com_lantarex_vncsdk_DirectTcpListener.h"
#include "com_lantarex_vncsdk_DirectUdpConnector.h"
#include "com_lantarex_vncsdk_DirectUdpListener.h"
#include "com_lantarex_vncsdk_DisplayManager.h"
#include "com_lantarex_vncsdk_EventLoop.h"
#include "com_lantarex_vncsdk_ImmutableDataBuffer.h"
#include "com_lantarex_vncsdk_ImmutablePixelFormat.h"
#include "com_lantarex_vncsdk_Library.h"
#include "com_lantarex_vncsdk_Logger.h"
#include "com_lantarex_vncsdk_MessagingManager.h"
#include "com_lantarex_vncsdk_PixelFormat.h"
#include "com_lantarex_vncsdk_Private.h"
#include "com_lantarex_vncsdk_RsaKey.h"
#include "com_lantarex_vncsdk_Server.h"
#include "com_lantarex_vncsdk_ServerImageCallback.h"
#include "com_lantarex_vncsdk_Viewer.h"

#define PKG "com/lantarex/vncsdk/"
#define SERVER_T "L" PKG "Server;"      /* JNI type descriptors */
#define VIEWER_T "L" PKG "Viewer;"
#define CONN_T "L" PKG "Connection;"
#define JPTR(p) ((jlong)(intptr_t)(p))
#define CPTR(type, h) ((type *)(intptr_t)(h))

enum { LOG_ERROR, LOG_BASIC, LOG_FULL, LOG_DEBUG };

/* core.c: state, errors, JNI helpers */
extern int g_initialized;
void lock(void);
void unlock(void);
int fail(const char *code);                 /* records the last error, returns 0 */
int need_init(void);                        /* 0 with NotInitialized before init */
int64_t now_ms(void);
JNIEnv *get_env(void);
jclass find_class(JNIEnv *env, const char *name);     /* cached global reference */
char *jstr(JNIEnv *env, jstring s);                   /* malloc'd copy, NULL for null */
jobject enum_value(JNIEnv *env, const char *cls, const char *name);
int enum_ordinal(JNIEnv *env, jobject e);
int enum_mask(JNIEnv *env, jobject iterable);         /* bit per ordinal */
jobject enum_set(JNIEnv *env, const char *cls, int mask);  /* EnumSet of the ordinals' bits */
jobject local(JNIEnv *env, jobject weak);            /* local reference of a weak one */
/* Calls a method of o by name; nothing (zero) when o is null. */
jobject call_obj(JNIEnv *env, jobject o, const char *name, const char *sig, ...);
jint call_int(JNIEnv *env, jobject o, const char *name, const char *sig, ...);
jboolean call_bool(JNIEnv *env, jobject o, const char *name, const char *sig, ...);
void call_void(JNIEnv *env, jobject o, const char *name, const char *sig, ...);
jobject new_global(JNIEnv *env, jobject o);           /* NULL for null */
void drop_global(JNIEnv *env, jobject *o);
void bury(void *p);                                   /* freed at shutdown */

/* core.c: the event queue run by EventLoop.run and Private.eventLoopStep */
typedef struct event event;
typedef void (*event_fn)(JNIEnv *env, event *e);
struct event {
    event *next;
    int64_t due;
    event_fn fn;
    void *p, *q;            /* stand-in objects (kept until shutdown) */
    jobject o1, o2, o3;     /* global references, deleted after delivery */
    int i1, i2, i3, i4;
    char *s, *t;            /* freed after delivery */
};
event *ev_new(event_fn fn, int64_t delay_ms);
void ev_post(event *e);
void ev_later(event_fn fn, void *p, int64_t delay_ms);  /* posts an event that carries only p */
void ev_remove(JNIEnv *env, int (*match)(JNIEnv *, event *, void *), void *arg);

/* store.c: buffers, logger, data store, RSA key */
typedef struct { jsize len; uint8_t data[]; } dbuf;
dbuf *dbuf_new(const void *data, jsize len);
dbuf *array_buf(JNIEnv *env, jbyteArray a);           /* a copy of a Java byte array */
jobject dbuf_wrap(JNIEnv *env, dbuf *b);              /* new ImmutableDataBuffer(ptr) */
void log_msg(int level, const char *fmt, ...);
dbuf *rsa_public(JNIEnv *env, char fingerprint[65]);  /* the server key, made when missing */

/* pixfmt.c */
typedef struct { int bpp, depth, max[3], shift[3]; } pixfmt;  /* red, green, blue */
uint32_t pf_pack(const pixfmt *pf, uint32_t rgb);
uint32_t pf_unpack(const pixfmt *pf, uint32_t v);


/* session.c: servers, viewers and their connections */
enum { PERM_VIEW = 1, PERM_KEYBOARD = 2, PERM_POINTER = 4, PERM_CLIPBOARD = 8, PERM_ANNOTATION = 16,
       PERM_SELECT_DISPLAY = 32, PERM_LISTEN = 64, PERM_ALL = 127 };
enum { ST_NEW, ST_PEER, ST_WAIT_PEER, ST_AUTH, ST_WAIT_AUTH, ST_AUTHENTICATE, ST_CONNECTED };
enum { V_DISCONNECTED, V_CONNECTING, V_CONNECTED, V_DISCONNECTING };
enum { H_SERVER = 1, H_VIEWER };

typedef struct server server;
typedef struct viewer viewer;
typedef struct conn conn;
typedef struct annot annot;

/* Connection handlers and managers are embedded in their server or viewer; kind tells which. */
typedef struct { int kind; void *owner; } handler;
typedef struct {
    int kind;
    void *owner;
    jobject jobj;   /* weak reference to the Java manager, known once it sets a callback */
    jobject cb;
    int enabled, pen_color, pen_size, persist, fade;
    annot *cur;     /* the line sequence that drawing moves extend */
    int px, py;
} mgr;

typedef struct { const char *name; int x, y, w, h; } display;

struct server {
    int dead, service, android;
    jobject jobj;                                   /* weak reference to the Java Server */
    jobject sec_cb, conn_cb, input_cb, agent_cb;
    char *friendly;
    int idle_minutes, bl_threshold, bl_timeout, enc_max, capture, audio;
    conn *conns;
    struct blk { char addr[64]; int fails; int64_t until; struct blk *next; } *blacklist;
    handler ch;
    mgr ann, disp, msg;
    int ndisp, cur;
    display disps[2];
    int w, h;
    uint32_t *base, *screen;                        /* 0xRRGGBB; screen = base + annotations */
    char *clipboard;
    annot *annots;
    jobject ctx, reader, vdisplay, image_cb;        /* Android capture */
};

struct viewer {
    int dead, status, enc, quality, audio, ann_available;
    jobject jobj;                                   /* weak reference to the Java Viewer */
    jobject auth_cb, conn_cb, fb_cb, peer_cb, srv_cb;
    handler ch;
    mgr ann, disp, msg;
    conn *c;
    char *reason, *message;
    uint8_t *fb;                                    /* own buffer, or the direct ByteBuffer's */
    jobject fb_ref;
    pixfmt pf;
    int fw, fh, fstride, keys[32], nkeys, px, py, pmask;
    dbuf *fb_data;                                  /* the last getViewerFbData result */
    int64_t received;
};

struct conn {
    server *s;
    viewer *v;
    int state, perms, port, ended;
    char server_addr[64];                           /* what the viewer sees */
    char *user, *password;
    int64_t last_input;
    conn *next;
};

void listeners_reset(void);
server *server_new(JNIEnv *env, jobject thiz, const char *name, int service);
jobject conn_obj(JNIEnv *env, conn *c);             /* new Connection(ptr) */
conn *live_conn(viewer *v);                         /* the viewer's connected session, or NULL */
void end_later(conn *c, const char *reason, const char *message, int flags);

/* A line sequence drawn by a viewer (owner) or by the server itself (owner NULL). */
struct annot {
    conn *owner;
    int64_t expire;                                 /* 0: stays */
    int color, size, npts, cap, disp;               /* disp: the display it was drawn on */
    int *pts;                                       /* x,y pairs in server screen coordinates */
    annot *next;
};

/* screen.c: screens, framebuffers, input, messaging, displays, annotations */
void screen_init_desktop(server *s);
void screen_resize(server *s, int w, int h);
void screen_changed(JNIEnv *env, server *s);       /* recompose, send the changed part to viewers */
void fb_send(JNIEnv *env, viewer *v, int x, int y, int w, int h);  /* server coordinates */
void ev_fb_full(JNIEnv *env, event *e);             /* p = the viewer: its whole framebuffer */
void ann_check(JNIEnv *env, viewer *v);             /* availabilityChanged when it changed */
void ann_publish(JNIEnv *env, server *s);           /* android.c: the overlay */
void android_stop(JNIEnv *env, server *s);          /* android.c: Server.destroy ends capture and overlay */

#endif
