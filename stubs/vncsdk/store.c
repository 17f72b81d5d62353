/*
 * Plain stand-in of the native VNC engine (not the real engine): DataBuffer, Logger, DataStore
 * and RsaKey. The key pair is a real RSA-2048 pair made by the JDK's java.security.
 */
#include "vncsdk.h"
#include <ctype.h>
#include <stdarg.h>
#include <stdio.h>

/* ---- DataBuffer ---- */

dbuf *dbuf_new(const void *data, jsize len) {
    dbuf *b = malloc(sizeof *b + (len > 0 ? len : 0));
    b->len = len > 0 ? len : 0;
    if (data && len > 0) memcpy(b->data, data, len);
    return b;
}

dbuf *array_buf(JNIEnv *env, jbyteArray a) {
    dbuf *b = dbuf_new(NULL, (*env)->GetArrayLength(env, a));
    (*env)->GetByteArrayRegion(env, a, 0, b->len, (jbyte *)b->data);
    return b;
}

jobject dbuf_wrap(JNIEnv *env, dbuf *b) {
    jclass c = find_class(env, PKG "ImmutableDataBuffer");
    return (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "(J)V"), JPTR(b));
}

JNIEXPORT jlong JNICALL Java_com_lantarex_vncsdk_DataBuffer_nativeCreate(JNIEnv *env, jclass c, jbyteArray data) {
    if (!need_init()) return 0;
    if (!data) return fail("InvalidArgument");
    return JPTR(array_buf(env, data));
}

JNIEXPORT void JNICALL Java_com_lantarex_vncsdk_DataBuffer_nativeDestroy(JNIEnv *env, jobject o, jlong ptr) {
    free(CPTR(dbuf, ptr));
}

JNIEXPORT jbyteArray JNICALL Java_com_lantarex_vncsdk_ImmutableDataBuffer_nativeGetData(JNIEnv *env, jobject o, jlong ptr) {
    dbuf *b = CPTR(dbuf, ptr);
    jbyteArray a = (*env)->NewByteArray(env, b->len);
    (*env)->SetByteArrayRegion(env, a, 0, b->len, (const jbyte *)b->data);
    return a;
}

/* ---- Logger: one process-wide logger ---- */

enum { LOG_NONE, LOG_STDERR, LOG_FILE, LOG_CUSTOM, LOG_ANDROID };
static const char *const level_names[] = { "ERROR", "BASIC", "FULL", "DEBUG" };
static int g_log_kind, g_log_level = LOG_BASIC;
static FILE *g_log_file;
static jobject g_log_cb;
static jclass g_log_android;

static void log_write(JNIEnv *env, int level, const char *system, const char *text) {
    char *line;
    if (level < 0 || level > LOG_DEBUG) return;
    if (asprintf(&line, "%s: %s", system ? system : "", text ? text : "") < 0) return;
    lock();
    if (level <= g_log_level && !(env && (*env)->ExceptionCheck(env))) {
        if (g_log_kind == LOG_STDERR || g_log_kind == LOG_FILE) {
            FILE *f = g_log_kind == LOG_FILE ? g_log_file : stderr;
            fprintf(f, "vncsdk %s %s\n", level_names[level], line);
            fflush(f);
        } else if (g_log_kind == LOG_CUSTOM && env) {
            jobject lv = enum_value(env, PKG "Logger$Level", level_names[level]);
            jstring msg = (*env)->NewStringUTF(env, line);
            call_void(env, g_log_cb, "logMessage", "(L" PKG "Logger$Level;Ljava/lang/String;)V", lv, msg);
        } else if (g_log_kind == LOG_ANDROID && env) {
            static const int priority[] = { 6, 4, 3, 2 };  /* ERROR, INFO, DEBUG, VERBOSE */
            (*env)->CallStaticIntMethod(env, g_log_android,
                (*env)->GetStaticMethodID(env, g_log_android, "println", "(ILjava/lang/String;Ljava/lang/String;)I"),
                priority[level], (*env)->NewStringUTF(env, "vncsdk"), (*env)->NewStringUTF(env, line));
        }
    }
    unlock();
    free(line);
}

void log_msg(int level, const char *fmt, ...) {
    char text[512];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(text, sizeof text, fmt, ap);
    va_end(ap);
    log_write(get_env(), level, "SDK", text);
}

static void set_logger(JNIEnv *env, int kind, FILE *file, jobject cb) {
    lock();
    if (g_log_file) fclose(g_log_file);
    drop_global(env, &g_log_cb);
    g_log_kind = kind;
    g_log_file = file;
    g_log_cb = new_global(env, cb);
    unlock();
}

JNIEXPORT void JNICALL Java_com_lantarex_vncsdk_Logger_nativeCreateStderrLogger(JNIEnv *env, jclass c) {
    set_logger(env, LOG_STDERR, NULL, NULL);
}

JNIEXPORT jboolean JNICALL Java_com_lantarex_vncsdk_Logger_nativeCreateFileLogger(JNIEnv *env, jclass c, jstring path) {
    char *p = jstr(env, path);
    FILE *f = p ? fopen(p, "a") : NULL;
    free(p);
    if (!f) return fail(path ? "FileError" : "InvalidArgument");
    set_logger(env, LOG_FILE, f, NULL);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_lantarex_vncsdk_Logger_nativeCreateCustomLogger(JNIEnv *env, jclass c, jobject cb) {
    if (!cb) return fail("InvalidArgument");
    set_logger(env, LOG_CUSTOM, NULL, cb);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_lantarex_vncsdk_Logger_nativeCreateAndroidLogger(JNIEnv *env, jclass c) {
    /* Found here, on a thread that Java called into, so that Robolectric's loader is used. */
    jclass log = find_class(env, "android/util/Log");
    if (!log) {
        (*env)->ExceptionClear(env);
        return;
    }
    g_log_android = log;
    set_logger(env, LOG_ANDROID, NULL, NULL);
}

JNIEXPORT void JNICALL Java_com_lantarex_vncsdk_Logger_nativeDestroyLogger(JNIEnv *env, jclass c) {
    set_logger(env, LOG_NONE, NULL, NULL);
}

JNIEXPORT void JNICALL Java_com_lantarex_vncsdk_Logger_nativeSetLevel(JNIEnv *env, jclass c, jobject level) {
    if (level) g_log_level = enum_ordinal(env, level);
}

JNIEXPORT void JNICALL Java_com_lantarex_vncsdk_Private_nativeLoggerWrite(JNIEnv *env, jclass c, jobject level,
                                                                           jstring system, jstring message) {
    char *s = jstr(env, system), *m = jstr(env, message);
    if (level) log_write(env, enum_ordinal(env, level), s, m);
    free(s);
    free(m);
}

/* ---- DataStore: one store at a time ---- */

enum { DS_NONE, DS_FILE, DS_CUSTOM };
static int g_ds_kind;
static char *g_ds_path;
static jobject g_ds_cb;
static struct kv { char *key; dbuf *value; struct kv *next; } *g_kv;

static void ds_reset(JNIEnv *env) {
    struct kv *e;
    while ((e = g_kv)) {
        g_kv = e->next;
        free(e->key);
        free(e->value);
        free(e);
    }
    free(g_ds_path);
    g_ds_path = NULL;
    drop_global(env, &g_ds_cb);
    g_ds_kind = DS_NONE;
}

static struct kv **kv_find(const char *key) {
    struct kv **at;
    for (at = &g_kv; *at && strcmp((*at)->key, key); at = &(*at)->next) {}
    return at;
}

static void kv_set(const char *key, const uint8_t *data, jsize len) {
    struct kv **at = kv_find(key), *e = *at;
    if (e) {
        free(e->value);
        if (len == 0) {
            *at = e->next;
            free(e->key);
            free(e);
            return;
        }
    } else {
        if (len == 0) return;
        e = calloc(1, sizeof *e);
        e->key = strdup(key);
        e->next = g_kv;
        g_kv = e;
    }
    e->value = dbuf_new(data, len);
}

/* One line per key: the key, a space, then the value in hex. */
static int file_load(const char *path) {
    char *line = NULL;
    size_t cap = 0;
    ssize_t n;
    FILE *f = fopen(path, "a+");
    if (!f) return 0;
    rewind(f);
    while ((n = getline(&line, &cap, f)) > 0) {
        char *sp = strrchr(line, ' ');
        jsize len, i;
        dbuf *b;
        if (!sp) continue;
        *sp++ = 0;
        len = (jsize)(strspn(sp, "0123456789abcdefABCDEF") / 2);
        b = dbuf_new(NULL, len);
        for (i = 0; i < len; i++) sscanf(sp + 2 * i, "%2hhx", &b->data[i]);
        kv_set(line, b->data, len);
        free(b);
    }
    free(line);
    fclose(f);
    return 1;
}

static void file_save(void) {
    struct kv *e;
    jsize i;
    FILE *f = fopen(g_ds_path, "w");
    if (!f) {
        log_msg(LOG_ERROR, "cannot write data store %s", g_ds_path);
        return;
    }
    for (e = g_kv; e; e = e->next) {
        fprintf(f, "%s ", e->key);
        for (i = 0; i < e->value->len; i++) fprintf(f, "%02x", e->value->data[i]);
        fputc('\n', f);
    }
    fclose(f);
}

static jboolean open_file_store(JNIEnv *env, char *path) {
    lock();
    ds_reset(env);
    if (!file_load(path)) {
        ds_reset(env);
        unlock();
        free(path);
        return fail("FileError");
    }
    g_ds_kind = DS_FILE;
    g_ds_path = path;
    unlock();
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_lantarex_vncsdk_DataStore_nativeCreateFileStore(JNIEnv *env, jclass c, jstring path) {
    if (!need_init()) return JNI_FALSE;
    if (!path) return fail("InvalidArgument");
    return open_file_store(env, jstr(env, path));
}

/* The registry is a host these machines lack: the same text format in a file under $HOME. */
JNIEXPORT jboolean JNICALL Java_com_lantarex_vncsdk_DataStore_nativeCreateRegistryStore(JNIEnv *env, jclass c, jstring path) {
    char *reg, *file, *p;
    const char *home = getenv("HOME");
    if (!need_init()) return JNI_FALSE;
    if (!path || !home) return fail("InvalidArgument");
    reg = jstr(env, path);
    for (p = reg; *p; p++)
        if (!isalnum((unsigned char)*p)) *p = '_';
    if (asprintf(&file, "%s/.vncsdk-registry-%s", home, reg) < 0) file = NULL;
    free(reg);
    return file ? open_file_store(env, file) : fail("InvalidArgument");
}

JNIEXPORT jboolean JNICALL Java_com_lantarex_vncsdk_DataStore_nativeCreateCustomStore(JNIEnv *env, jclass c, jobject cb) {
    if (!need_init()) return JNI_FALSE;
    if (!cb) return fail("InvalidArgument");
    lock();
    ds_reset(env);
    g_ds_kind = DS_CUSTOM;
    g_ds_cb = new_global(env, cb);
    unlock();
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_lantarex_vncsdk_DataStore_nativeDestroyStore(JNIEnv *env, jclass c) {
    lock();
    ds_reset(env);
    unlock();
}

/* The key's value, the caller's to free, or NULL when the store has none (or there is no store). */
static dbuf *ds_get(JNIEnv *env, const char *key) {
    dbuf *r = NULL;
    lock();
    if (g_ds_kind == DS_FILE) {
        struct kv *e = *kv_find(key);
        if (e) r = dbuf_new(e->value->data, e->value->len);
    } else if (g_ds_kind == DS_CUSTOM) {
        jobject buf = call_obj(env, g_ds_cb, "get", "(Ljava/lang/String;)L" PKG "DataBuffer;",
                               (*env)->NewStringUTF(env, key));
        if (buf && !(*env)->ExceptionCheck(env)) {
            jclass dbc = find_class(env, PKG "DataBuffer");
            r = CPTR(dbuf, (*env)->CallLongMethod(env, buf, (*env)->GetMethodID(env, dbc, "takeNativePtr", "()J")));
        }
    }
    unlock();
    return r;
}

/* An empty value removes the key. */
static void ds_put(JNIEnv *env, const char *key, const uint8_t *data, jsize len) {
    lock();
    if (g_ds_kind == DS_FILE) {
        kv_set(key, data, len);
        file_save();
    } else if (g_ds_kind == DS_CUSTOM) {
        dbuf *b = dbuf_new(data, len);
        call_void(env, g_ds_cb, "put", "(Ljava/lang/String;L" PKG "ImmutableDataBuffer;)V",
                  (*env)->NewStringUTF(env, key), dbuf_wrap(env, b));
        free(b);
    }
    unlock();
}

/* ---- RsaKey: the pair is kept as [4-byte private length][private][public] ---- */

#define KEY_NAME "RsaKey"
static dbuf *g_mem_key;  /* used when there is no data store */

static dbuf *make_pair(JNIEnv *env) {
    jclass kpg = find_class(env, "java/security/KeyPairGenerator");
    jobject gen = (*env)->CallStaticObjectMethod(env, kpg,
        (*env)->GetStaticMethodID(env, kpg, "getInstance", "(Ljava/lang/String;)Ljava/security/KeyPairGenerator;"),
        (*env)->NewStringUTF(env, "RSA"));
    jobject pair;
    dbuf *priv, *pub, *blob;
    call_void(env, gen, "initialize", "(I)V", 2048);
    pair = call_obj(env, gen, "generateKeyPair", "()Ljava/security/KeyPair;");
    priv = array_buf(env, call_obj(env, call_obj(env, pair, "getPrivate", "()Ljava/security/PrivateKey;"),
                                   "getEncoded", "()[B"));
    pub = array_buf(env, call_obj(env, call_obj(env, pair, "getPublic", "()Ljava/security/PublicKey;"),
                                  "getEncoded", "()[B"));
    blob = dbuf_new(NULL, 4 + priv->len + pub->len);
    blob->data[0] = priv->len >> 24;
    blob->data[1] = priv->len >> 16;
    blob->data[2] = priv->len >> 8;
    blob->data[3] = priv->len;
    memcpy(blob->data + 4, priv->data, priv->len);
    memcpy(blob->data + 4 + priv->len, pub->data, pub->len);
    free(priv);
    free(pub);
    return blob;
}

static jsize priv_len(const dbuf *blob) {
    return (jsize)((uint32_t)blob->data[0] << 24 | blob->data[1] << 16 | blob->data[2] << 8 | blob->data[3]);
}

/* The kept pair, made and kept when there is none. */
static dbuf *key_blob(JNIEnv *env) {
    dbuf *blob = NULL;
    lock();
    if (g_ds_kind == DS_NONE) {
        if (!g_mem_key) g_mem_key = make_pair(env);
        blob = dbuf_new(g_mem_key->data, g_mem_key->len);
    } else if ((blob = ds_get(env, KEY_NAME)) && blob->len <= 4) {
        free(blob);  /* too short to hold a pair */
        blob = NULL;
    }
    if (!blob && g_ds_kind != DS_NONE && !(*env)->ExceptionCheck(env)) {
        blob = make_pair(env);
        ds_put(env, KEY_NAME, blob->data, blob->len);
    }
    unlock();
    return blob;
}

static dbuf *public_part(const dbuf *blob) {
    return dbuf_new(blob->data + 4 + priv_len(blob), blob->len - 4 - priv_len(blob));
}

static void fingerprint_of(JNIEnv *env, const dbuf *pub, char hex[65]) {
    jclass md = find_class(env, "java/security/MessageDigest");
    jobject sha = (*env)->CallStaticObjectMethod(env, md,
        (*env)->GetStaticMethodID(env, md, "getInstance", "(Ljava/lang/String;)Ljava/security/MessageDigest;"),
        (*env)->NewStringUTF(env, "SHA-256"));
    jbyteArray in = (*env)->NewByteArray(env, pub->len);
    jbyteArray out;
    jbyte d[32];
    int i;
    (*env)->SetByteArrayRegion(env, in, 0, pub->len, (const jbyte *)pub->data);
    out = call_obj(env, sha, "digest", "([B)[B", in);
    (*env)->GetByteArrayRegion(env, out, 0, 32, d);
    for (i = 0; i < 32; i++) sprintf(hex + 2 * i, "%02x", (uint8_t)d[i]);
}

dbuf *rsa_public(JNIEnv *env, char fingerprint[65]) {
    dbuf *blob = key_blob(env), *pub;
    if (!blob) return NULL;
    pub = public_part(blob);
    fingerprint_of(env, pub, fingerprint);
    free(blob);
    return pub;
}

static void deliver_details(JNIEnv *env, event *e) {
    char fp[65];
    dbuf *blob = key_blob(env), *pub, *key;
    if (!blob) return;
    pub = public_part(blob);
    key = e->i1 ? dbuf_new(blob->data + 4, priv_len(blob)) : dbuf_new(pub->data, pub->len);
    fingerprint_of(env, pub, fp);
    call_void(env, e->o1, "detailsReady", "(L" PKG "ImmutableDataBuffer;Ljava/lang/String;Ljava/lang/String;)V",
              dbuf_wrap(env, key), (*env)->NewStringUTF(env, fp), (*env)->NewStringUTF(env, "RSA-2048"));
    free(key);
    free(pub);
    free(blob);
}

JNIEXPORT jboolean JNICALL Java_com_lantarex_vncsdk_RsaKey_nativeGetDetails(JNIEnv *env, jclass c, jobject cb, jboolean priv) {
    event *e;
    if (!need_init()) return JNI_FALSE;
    if (!cb) return fail("InvalidArgument");
    e = ev_new(deliver_details, 0);
    e->o1 = new_global(env, cb);
    e->i1 = priv;
    ev_post(e);
    return JNI_TRUE;
}

static int same_details_cb(JNIEnv *env, event *e, void *cb) {
    return e->fn == deliver_details && (*env)->IsSameObject(env, e->o1, (jobject)cb);
}

JNIEXPORT void JNICALL Java_com_lantarex_vncsdk_RsaKey_nativeCancelDetails(JNIEnv *env, jclass c, jobject cb) {
    if (cb) ev_remove(env, same_details_cb, cb);
}

JNIEXPORT jboolean JNICALL Java_com_lantarex_vncsdk_RsaKey_nativeClear(JNIEnv *env, jclass c) {
    if (!need_init()) return JNI_FALSE;
    lock();
    free(g_mem_key);
    g_mem_key = NULL;
    ds_put(env, KEY_NAME, NULL, 0);
    unlock();
    return JNI_TRUE;
}
