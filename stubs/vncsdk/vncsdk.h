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
    char *s;                /* freed after delivery */
};
event *ev_new(event_fn fn, int64_t delay_ms);
void ev_post(event *e);
void ev_remove(JNIEnv *env, int (*match)(JNIEnv *, event *, void *), void *arg);

/* store.c: buffers, logger, data store, RSA key */
typedef struct { jsize len; uint8_t data[]; } dbuf;
dbuf *dbuf_new(const void *data, jsize len);
jobject dbuf_wrap(JNIEnv *env, dbuf *b);              /* new ImmutableDataBuffer(ptr) */
void log_msg(int level, const char *fmt, ...);
uint8_t *ds_get(JNIEnv *env, const char *key, jsize *len);
void ds_put(JNIEnv *env, const char *key, const uint8_t *data, jsize len);
dbuf *rsa_public(JNIEnv *env, char fingerprint[65]);  /* the server key, made when missing */

/* pixfmt.c */
typedef struct { int bpp, depth, max[3], shift[3]; } pixfmt;  /* red, green, blue */
uint32_t pf_pack(const pixfmt *pf, uint32_t rgb);
uint32_t pf_unpack(const pixfmt *pf, uint32_t v);

#endif
