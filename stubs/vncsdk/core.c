/*
 * Plain stand-in of the native VNC engine (not the real engine): Library, EventLoop, Private and
 * the shared state, error and JNI helpers. Written from the Java callers.
 */
#include "vncsdk.h"
#include <stdarg.h>
#include <time.h>

static JavaVM *g_vm;
int g_initialized;
static pthread_mutex_t g_mutex;
static pthread_cond_t g_cond;
static __thread char t_error[64];

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    pthread_mutexattr_t ma;
    pthread_condattr_t ca;
    g_vm = vm;
    pthread_mutexattr_init(&ma);
    pthread_mutexattr_settype(&ma, PTHREAD_MUTEX_RECURSIVE);
    pthread_mutex_init(&g_mutex, &ma);
    pthread_condattr_init(&ca);
    pthread_condattr_setclock(&ca, CLOCK_MONOTONIC);
    pthread_cond_init(&g_cond, &ca);
    return JNI_VERSION_1_6;
}

void lock(void) { pthread_mutex_lock(&g_mutex); }
void unlock(void) { pthread_mutex_unlock(&g_mutex); }

int fail(const char *code) {
    snprintf(t_error, sizeof t_error, "%s", code);
    return 0;
}

int need_init(void) { return g_initialized ? 1 : fail("NotInitialized"); }

int64_t now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (int64_t)ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

JNIEnv *get_env(void) {
    JNIEnv *env = NULL;
    (*g_vm)->GetEnv(g_vm, (void **)&env, JNI_VERSION_1_6);
    return env;
}

static struct cls_entry { char name[96]; jclass cls; struct cls_entry *next; } *g_classes;

jclass find_class(JNIEnv *env, const char *name) {
    struct cls_entry *c;
    jclass local;
    lock();
    for (c = g_classes; c; c = c->next)
        if (!strcmp(c->name, name)) break;
    if (!c && (local = (*env)->FindClass(env, name))) {
        c = calloc(1, sizeof *c);
        snprintf(c->name, sizeof c->name, "%s", name);
        c->cls = (*env)->NewGlobalRef(env, local);
        (*env)->DeleteLocalRef(env, local);
        c->next = g_classes;
        g_classes = c;
    }
    unlock();
    return c ? c->cls : NULL;
}

char *jstr(JNIEnv *env, jstring s) {
    const char *utf;
    char *copy;
    if (!s) return NULL;
    utf = (*env)->GetStringUTFChars(env, s, NULL);
    copy = strdup(utf);
    (*env)->ReleaseStringUTFChars(env, s, utf);
    return copy;
}

jobject enum_value(JNIEnv *env, const char *cls, const char *name) {
    char sig[128];
    jclass c = find_class(env, cls);
    snprintf(sig, sizeof sig, "L%s;", cls);
    return (*env)->GetStaticObjectField(env, c, (*env)->GetStaticFieldID(env, c, name, sig));
}

int enum_ordinal(JNIEnv *env, jobject e) {
    return e ? call_int(env, e, "ordinal", "()I") : -1;
}

int enum_mask(JNIEnv *env, jobject iterable) {
    int mask = 0;
    jobject it;
    if (!iterable) return 0;
    it = call_obj(env, iterable, "iterator", "()Ljava/util/Iterator;");
    while (call_bool(env, it, "hasNext", "()Z")) {
        jobject e = call_obj(env, it, "next", "()Ljava/lang/Object;");
        if (e) mask |= 1 << enum_ordinal(env, e);
        (*env)->DeleteLocalRef(env, e);
    }
    (*env)->DeleteLocalRef(env, it);
    return mask;
}

jobject enum_set(JNIEnv *env, const char *cls, int mask) {
    char sig[128];
    jclass c = find_class(env, cls), es = find_class(env, "java/util/EnumSet");
    jobject set = (*env)->CallStaticObjectMethod(env, es,
        (*env)->GetStaticMethodID(env, es, "noneOf", "(Ljava/lang/Class;)Ljava/util/EnumSet;"), c);
    jobjectArray values;
    jsize i;
    snprintf(sig, sizeof sig, "()[L%s;", cls);
    values = (*env)->CallStaticObjectMethod(env, c, (*env)->GetStaticMethodID(env, c, "values", sig));
    for (i = 0; i < (*env)->GetArrayLength(env, values); i++)
        if (mask & (1 << i))
            call_bool(env, set, "add", "(Ljava/lang/Object;)Z", (*env)->GetObjectArrayElement(env, values, i));
    return set;
}

jobject local(JNIEnv *env, jobject weak) { return weak ? (*env)->NewLocalRef(env, weak) : NULL; }

static jmethodID method(JNIEnv *env, jobject o, const char *name, const char *sig) {
    jclass c;
    if (!o || (*env)->ExceptionCheck(env)) return NULL;
    c = (*env)->GetObjectClass(env, o);
    jmethodID m = (*env)->GetMethodID(env, c, name, sig);
    (*env)->DeleteLocalRef(env, c);
    return m;
}

#define CALL(name, jtype, Kind, zero) \
    jtype call_##name(JNIEnv *env, jobject o, const char *method_name, const char *sig, ...) { \
        va_list ap; jtype r; jmethodID m = method(env, o, method_name, sig); \
        if (!m) return zero; \
        va_start(ap, sig); r = (*env)->Call##Kind##MethodV(env, o, m, ap); va_end(ap); \
        return r; }
CALL(obj, jobject, Object, NULL)
CALL(int, jint, Int, 0)
CALL(bool, jboolean, Boolean, JNI_FALSE)

void call_void(JNIEnv *env, jobject o, const char *name, const char *sig, ...) {
    va_list ap;
    jmethodID m = method(env, o, name, sig);
    if (!m) return;
    va_start(ap, sig);
    (*env)->CallVoidMethodV(env, o, m, ap);
    va_end(ap);
}

jobject new_global(JNIEnv *env, jobject o) { return o ? (*env)->NewGlobalRef(env, o) : NULL; }

void drop_global(JNIEnv *env, jobject *o) {
    if (*o) (*env)->DeleteGlobalRef(env, *o);
    *o = NULL;
}

static struct grave { void *p; struct grave *next; } *g_graves;

void bury(void *p) {
    struct grave *g = malloc(sizeof *g);
    g->p = p;
    lock();
    g->next = g_graves;
    g_graves = g;
    unlock();
}

/* ---- the event queue ---- */

static event *g_queue;
static int g_stop;

event *ev_new(event_fn fn, int64_t delay_ms) {
    event *e = calloc(1, sizeof *e);
    e->fn = fn;
    e->due = now_ms() + delay_ms;
    return e;
}

void ev_post(event *e) {
    event **at;
    lock();
    for (at = &g_queue; *at && (*at)->due <= e->due; at = &(*at)->next) {}
    e->next = *at;
    *at = e;
    pthread_cond_broadcast(&g_cond);
    unlock();
}

void ev_later(event_fn fn, void *p, int64_t delay_ms) {
    event *e = ev_new(fn, delay_ms);
    e->p = p;
    ev_post(e);
}

static void ev_free(JNIEnv *env, event *e) {
    drop_global(env, &e->o1);
    drop_global(env, &e->o2);
    drop_global(env, &e->o3);
    free(e->s);
    free(e->t);
    free(e);
}

void ev_remove(JNIEnv *env, int (*match)(JNIEnv *, event *, void *), void *arg) {
    event **at = &g_queue, *e;
    lock();
    while ((e = *at)) {
        if (!match || match(env, e, arg)) {
            *at = e->next;
            ev_free(env, e);
        } else {
            at = &e->next;
        }
    }
    unlock();
}

/* Delivers the first due event; 0 when none is due or a callback threw. */
static int deliver_one(JNIEnv *env) {
    event *e = g_queue;
    if (!e || e->due > now_ms()) return 0;
    g_queue = e->next;
    (*env)->PushLocalFrame(env, 64);
    e->fn(env, e);
    (*env)->PopLocalFrame(env, NULL);
    ev_free(env, e);
    return !(*env)->ExceptionCheck(env);
}

static void wait_until(int64_t due) {
    struct timespec ts;
    if (due < 0) {
        pthread_cond_wait(&g_cond, &g_mutex);
        return;
    }
    ts.tv_sec = due / 1000;
    ts.tv_nsec = (due % 1000) * 1000000;
    pthread_cond_timedwait(&g_cond, &g_mutex, &ts);
}

JNIEXPORT void JNICALL Java_com_lantarex_vncsdk_EventLoop_nativeRun(JNIEnv *env, jclass cls) {
    lock();
    while (!g_stop && !(*env)->ExceptionCheck(env)) {
        if (!deliver_one(env) && !g_stop && !(*env)->ExceptionCheck(env))
            wait_until(g_queue ? g_queue->due : -1);
    }
    g_stop = 0;
    unlock();
}

JNIEXPORT void JNICALL Java_com_lantarex_vncsdk_EventLoop_nativeStop(JNIEnv *env, jclass cls) {
    lock();
    g_stop = 1;
    pthread_cond_broadcast(&g_cond);
    unlock();
}

JNIEXPORT jboolean JNICALL Java_com_lantarex_vncsdk_EventLoop_nativeShouldStop(JNIEnv *env, jclass cls) {
    jboolean stop;
    lock();
    stop = g_stop ? JNI_TRUE : JNI_FALSE;
    g_stop = 0;
    unlock();
    return stop;
}

JNIEXPORT void JNICALL Java_com_lantarex_vncsdk_Private_nativeEventLoopStep(JNIEnv *env, jclass cls, jint ms) {
    int64_t until = now_ms() + (ms > 0 ? ms : 0);
    lock();
    if (!g_queue || g_queue->due > now_ms())
        wait_until(g_queue && g_queue->due < until ? g_queue->due : until);
    while (deliver_one(env)) {}
    unlock();
}

/* ---- Library ---- */

enum { MAJOR = 1, MINOR = 9, PATCH = 0, BUILD = 44955 };

JNIEXPORT jint JNICALL Java_com_lantarex_vncsdk_Library_nativeGetMajorVersion(JNIEnv *env, jclass c) { return MAJOR; }
JNIEXPORT jint JNICALL Java_com_lantarex_vncsdk_Library_nativeGetMinorVersion(JNIEnv *env, jclass c) { return MINOR; }
JNIEXPORT jint JNICALL Java_com_lantarex_vncsdk_Library_nativeGetPatchVersion(JNIEnv *env, jclass c) { return PATCH; }
JNIEXPORT jint JNICALL Java_com_lantarex_vncsdk_Library_nativeGetBuildNumber(JNIEnv *env, jclass c) { return BUILD; }

JNIEXPORT jstring JNICALL Java_com_lantarex_vncsdk_Library_nativeGetLastError(JNIEnv *env, jclass c) {
    return t_error[0] ? (*env)->NewStringUTF(env, t_error) : NULL;
}

JNIEXPORT jboolean JNICALL Java_com_lantarex_vncsdk_Library_nativeInitInternal(
    JNIEnv *env, jclass c, jint major, jint minor, jint patch, jint build, jobject loopType) {
    if (major != MAJOR || minor != MINOR || patch != PATCH || build != BUILD)
        return fail("VersionError");
    if (!loopType) return fail("InvalidArgument");
    if (g_initialized) return fail("AlreadyInitialized");
    g_initialized = 1;
    log_msg(LOG_BASIC, "SDK %d.%d.%d.%d initialized", MAJOR, MINOR, PATCH, BUILD);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_lantarex_vncsdk_Library_nativeShutdown(JNIEnv *env, jclass c) {
    struct grave *g;
    if (!need_init()) return JNI_FALSE;
    lock();
    ev_remove(env, NULL, NULL);
    listeners_reset();
    while ((g = g_graves)) {
        g_graves = g->next;
        free(g->p);
        free(g);
    }
    g_initialized = 0;
    unlock();
    log_msg(LOG_BASIC, "SDK shut down");
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_lantarex_vncsdk_Library_nativeEnableAddOn(JNIEnv *env, jclass c, jstring id) {
    if (!need_init()) return JNI_FALSE;
    /* This package ships no add-on: every identifier is refused. */
    return fail(id ? "AddOnNotAvailable" : "InvalidArgument");
}

static int g_proxy_enabled;
static char *g_proxy_address;

JNIEXPORT jboolean JNICALL Java_com_lantarex_vncsdk_Library_nativeSetCloudProxySettings(
    JNIEnv *env, jclass c, jboolean enable, jstring address) {
    char *addr = jstr(env, address);
    if (enable && (!addr || !*addr)) {
        free(addr);
        return fail("InvalidArgument");
    }
    lock();
    free(g_proxy_address);
    g_proxy_address = addr;
    g_proxy_enabled = enable;
    unlock();
    return JNI_TRUE;
}

static int keypad(int k) {
    static const char ops[] = "*+,-./";  /* KP_Multiply 0xFFAA .. KP_Divide 0xFFAF */
    if (k >= 0xFFB0 && k <= 0xFFB9) return '0' + (k - 0xFFB0);
    if (k >= 0xFFAA && k <= 0xFFAF) return ops[k - 0xFFAA];
    switch (k) {
    case 0xFF08: return 0x08;             /* BackSpace */
    case 0xFF09: case 0xFF89: return 0x09; /* Tab, KP_Tab */
    case 0xFF0D: case 0xFF8D: return 0x0D; /* Return, KP_Enter */
    case 0xFF1B: return 0x1B;             /* Escape */
    case 0xFFFF: return 0x7F;             /* Delete */
    case 0xFF80: return ' ';              /* KP_Space */
    case 0xFFBD: return '=';              /* KP_Equal */
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_com_lantarex_vncsdk_Library_nativeKeysymToUnicode(JNIEnv *env, jclass c, jint k) {
    if ((k >= 0x20 && k <= 0x7E) || (k >= 0xA0 && k <= 0xFF)) return k;
    if (k >= 0x01000100 && k <= 0x0110FFFF) return k - 0x01000000;
    return keypad(k);
}

JNIEXPORT jint JNICALL Java_com_lantarex_vncsdk_Library_nativeUnicodeToKeysym(JNIEnv *env, jclass c, jint u) {
    if ((u >= 0x20 && u <= 0x7E) || (u >= 0xA0 && u <= 0xFF)) return u;
    if (u >= 0x100 && u <= 0x10FFFF) return u + 0x01000000;
    switch (u) {
    case 0x08: return 0xFF08;
    case 0x09: return 0xFF09;
    case 0x0A: case 0x0D: return 0xFF0D;
    case 0x1B: return 0xFF1B;
    case 0x7F: return 0xFFFF;
    }
    return 0;
}

/* ---- Private ---- */

static struct param { char *name, *value; struct param *next; } *g_params;
static int g_force_relay;
static dbuf *g_deployment;

JNIEXPORT jboolean JNICALL Java_com_lantarex_vncsdk_Private_nativeSetParameter(JNIEnv *env, jclass c, jstring name, jstring value) {
    struct param *p;
    char *n;
    if (!name || !value) return fail("InvalidArgument");
    n = jstr(env, name);
    lock();
    for (p = g_params; p && strcmp(p->name, n); p = p->next) {}
    if (!p) {
        p = calloc(1, sizeof *p);
        p->name = n;
        p->next = g_params;
        g_params = p;
    } else {
        free(n);
        free(p->value);
    }
    p->value = jstr(env, value);
    unlock();
    return JNI_TRUE;
}

JNIEXPORT jstring JNICALL Java_com_lantarex_vncsdk_Private_nativeGetParameter(JNIEnv *env, jclass c, jstring name) {
    struct param *p;
    jstring r = NULL;
    char *n = jstr(env, name);
    lock();
    for (p = g_params; n && p && strcmp(p->name, n); p = p->next) {}
    if (n && p) r = (*env)->NewStringUTF(env, p->value);
    else fail("InvalidArgument");
    unlock();
    free(n);
    return r;
}

JNIEXPORT void JNICALL Java_com_lantarex_vncsdk_Private_nativeForceCloudDataRelay(JNIEnv *env, jclass c) {
    g_force_relay = 1;
}

JNIEXPORT void JNICALL Java_com_lantarex_vncsdk_Private_nativeSetCloudDeployment(JNIEnv *env, jclass c, jbyteArray d) {
    dbuf *b = d ? array_buf(env, d) : NULL;
    lock();
    free(g_deployment);
    g_deployment = b;
    unlock();
}
