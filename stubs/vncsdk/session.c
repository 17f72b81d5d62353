/*
 * Plain stand-in of the native VNC engine (not the real engine): Server, Viewer (connection part),
 * the direct TCP/UDP listeners and connectors, and the cloud classes. Sessions stay inside one
 * process: a listener takes its port in an in-process table and a connector reaches it, no sockets.
 * The cloud service's licence check is a service these machines lack: its stand-in always refuses.
 */
#include "vncsdk.h"

static const char *const enc_names[] = { "DEFAULT", "MAXIMUM", "SERVER" };
static const char *const status_names[] = { "DISCONNECTED", "CONNECTING", "CONNECTED", "DISCONNECTING" };
static const char *const quality_names[] = { "AUTO", "HIGH", "MEDIUM", "LOW" };

jobject conn_obj(JNIEnv *env, conn *c) {
    jclass cls = find_class(env, PKG "Connection");
    return (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "(J)V"), JPTR(c));
}

conn *live_conn(viewer *v) { return v->c && v->c->state == ST_CONNECTED ? v->c : NULL; }

/* The viewer's address as the server sees it: the loopback of the family that the connector used. */
static const char *peer_addr(conn *c) { return strncmp(c->server_addr, "IPv6", 4) ? "IPv4:127.0.0.1" : "IPv6:::1"; }

/* Permissions.PERM_ALL's own bit in an enum mask: it stands for all the others. */
#define PERM_ALL_BIT 128

static int perms_of(JNIEnv *env, jobject list) {
    int mask = enum_mask(env, list);
    return mask & PERM_ALL_BIT ? PERM_ALL : mask & PERM_ALL;
}

static void set_cb(JNIEnv *env, jobject *slot, jobject cb) {
    lock();
    drop_global(env, slot);
    *slot = new_global(env, cb);
    unlock();
}

static void set_str(char **slot, const char *value) {
    free(*slot);
    *slot = value ? strdup(value) : NULL;
}

/* ---- ending a connection ---- */

static void tell_disconnected(JNIEnv *env, viewer *v, const char *reason, const char *message, int flags) {
    v->status = V_DISCONNECTED;
    set_str(&v->reason, reason);
    set_str(&v->message, message);
    call_void(env, v->conn_cb, "disconnected", "(" VIEWER_T "Ljava/lang/String;Ljava/util/EnumSet;)V",
              local(env, v->jobj), (*env)->NewStringUTF(env, reason), enum_set(env, PKG "Viewer$DisconnectFlags", flags));
}

static void end_now(JNIEnv *env, conn *c, const char *reason, const char *message, int flags) {
    server *s = c->s;
    viewer *v = c->v;
    conn **at;
    int started = c->state == ST_CONNECTED, state = c->state;
    if (c->ended) return;
    c->ended = 1;
    for (at = &s->conns; *at; at = &(*at)->next)
        if (*at == c) {
            *at = c->next;
            break;
        }
    if (v->c == c) {
        v->c = NULL;
        v->nkeys = 0;
        if (state == ST_WAIT_PEER)
            call_void(env, v->peer_cb, "cancelPeerVerification", "(" VIEWER_T ")V", local(env, v->jobj));
        if (state == ST_WAIT_AUTH)
            call_void(env, v->auth_cb, "cancelUserCredentialsRequest", "(" VIEWER_T ")V", local(env, v->jobj));
        ann_check(env, v);
        tell_disconnected(env, v, reason, message, flags);
    }
    if (started)
        call_void(env, s->conn_cb, "connectionEnded", "(" SERVER_T CONN_T ")V", local(env, s->jobj), conn_obj(env, c));
    log_msg(LOG_BASIC, "connection %d disconnected: %s", c->port, reason);
}

static void ev_end(JNIEnv *env, event *e) { end_now(env, e->p, e->s, e->t, e->i1); }

void end_later(conn *c, const char *reason, const char *message, int flags) {
    event *e = ev_new(ev_end, 0);
    e->p = c;
    e->s = strdup(reason);
    e->t = message ? strdup(message) : NULL;
    e->i1 = flags;
    ev_post(e);
}

/* ---- the connection's steps, each delivered on the event loop ---- */

static void advance(JNIEnv *env, event *e);

static void step_later(conn *c, int state) {
    c->state = state;
    ev_later(advance, c, 0);
}

static struct blk *blk_entry(server *s, const char *addr) {
    struct blk *b;
    for (b = s->blacklist; b && strcmp(b->addr, addr); b = b->next) {}
    if (!b) {
        b = calloc(1, sizeof *b);
        snprintf(b->addr, sizeof b->addr, "%s", addr);
        b->next = s->blacklist;
        s->blacklist = b;
    }
    return b;
}

static void idle_check(JNIEnv *env, event *e) {
    conn *c = e->p;
    int64_t limit = (int64_t)c->s->idle_minutes * 60000;
    if (c->ended || limit <= 0) return;
    if (now_ms() - c->last_input >= limit) {
        end_now(env, c, "IdleTimeout", NULL, 0);
    } else {
        ev_later(idle_check, c, c->last_input + limit - now_ms());
    }
}

static void connected(JNIEnv *env, conn *c) {
    server *s = c->s;
    viewer *v = c->v;
    c->state = ST_CONNECTED;
    c->last_input = now_ms();
    v->status = V_CONNECTED;
    log_msg(LOG_BASIC, "connection %d connected", c->port);
    call_void(env, s->conn_cb, "connectionStarted", "(" SERVER_T CONN_T ")V", local(env, s->jobj), conn_obj(env, c));
    call_void(env, v->conn_cb, "connected", "(" VIEWER_T ")V", local(env, v->jobj));
    call_void(env, v->srv_cb, "serverFriendlyNameChanged", "(" VIEWER_T "Ljava/lang/String;)V",
              local(env, v->jobj), (*env)->NewStringUTF(env, s->friendly));
    call_void(env, v->fb_cb, "serverFbSizeChanged", "(" VIEWER_T "II)V", local(env, v->jobj), s->w, s->h);
    fb_send(env, v, 0, 0, s->w, s->h);
    ann_check(env, v);
    ev_later(idle_check, c, 0);
}

static void advance(JNIEnv *env, event *e) {
    conn *c = e->p;
    server *s = c->s;
    viewer *v = c->v;
    jobject sj = local(env, s->jobj), vj = local(env, v->jobj), perms;
    struct blk *b = blk_entry(s, peer_addr(c));
    char fp[65];
    dbuf *pub;
    int pw, user;
    if (c->ended) return;
    switch (c->state) {
    case ST_NEW:
        if (b->until > now_ms() || !s->sec_cb || s->dead ||
            !call_bool(env, s->sec_cb, "verifyPeer", "(" SERVER_T CONN_T "Ljava/lang/String;L" PKG "ImmutableDataBuffer;)Z",
                       sj, conn_obj(env, c), (*env)->NewStringUTF(env, peer_addr(c)), NULL)) {
            end_now(env, c, "ConnectionRefused", NULL, 0);
            return;
        }
        if (!v->peer_cb) {
            step_later(c, ST_AUTH);
            return;
        }
        c->state = ST_WAIT_PEER;
        if (!(pub = rsa_public(env, fp))) return;
        call_void(env, v->peer_cb, "verifyPeer", "(" VIEWER_T "Ljava/lang/String;Ljava/lang/String;L" PKG "ImmutableDataBuffer;)V",
                  vj, (*env)->NewStringUTF(env, "SHA-256"), (*env)->NewStringUTF(env, fp), dbuf_wrap(env, pub));
        free(pub);
        return;
    case ST_AUTH:
        pw = call_bool(env, s->sec_cb, "isPasswordRequired", "(" SERVER_T CONN_T ")Z", sj, conn_obj(env, c));
        user = call_bool(env, s->sec_cb, "isUserNameRequired", "(" SERVER_T CONN_T ")Z", sj, conn_obj(env, c));
        if (!pw && !user) {
            step_later(c, ST_AUTHENTICATE);
        } else if (!v->auth_cb) {
            end_now(env, c, "AuthenticationFailed", NULL, 0);
        } else {
            c->state = ST_WAIT_AUTH;
            call_void(env, v->auth_cb, "requestUserCredentials", "(" VIEWER_T "ZZ)V", vj, user, pw);
        }
        return;
    case ST_AUTHENTICATE:
        perms = call_obj(env, s->sec_cb, "authenticateUser",
                         "(" SERVER_T CONN_T "Ljava/lang/String;Ljava/lang/String;)Ljava/lang/Iterable;", sj,
                         conn_obj(env, c), (*env)->NewStringUTF(env, c->user ? c->user : ""),
                         (*env)->NewStringUTF(env, c->password ? c->password : ""));
        c->perms = perms_of(env, perms);
        if (!c->perms) {
            if (s->bl_threshold > 0 && ++b->fails >= s->bl_threshold) {
                b->fails = 0;
                b->until = now_ms() + (int64_t)s->bl_timeout * 1000;
                log_msg(LOG_BASIC, "address %s blacklisted for %d s", peer_addr(c), s->bl_timeout);
            }
            end_now(env, c, "AuthenticationFailed", NULL, 0);
            return;
        }
        b->fails = 0;
        connected(env, c);
        return;
    }
}

/* ---- listeners and connectors ---- */

typedef struct listener {
    int udp, port, dead;
    char *addr;
    handler *h;
    jobject jobj, cb;
    struct listener *next;
} listener;

typedef struct { int udp, use_proxy; char *proxy; } connector;

static listener *g_listeners;
static int g_next_port = 50000;

static jlong listen_on(JNIEnv *env, jobject thiz, int udp, jint port, jstring addr, jlong hptr, jobject cb) {
    listener *l;
    if (!need_init()) return 0;
    if (port < 1 || port > 65535) return fail("InvalidArgument");
    lock();
    for (l = g_listeners; l; l = l->next)
        if (l->udp == udp && l->port == port) {
            unlock();
            return fail("AddressInUse");
        }
    l = calloc(1, sizeof *l);
    l->udp = udp;
    l->port = port;
    l->addr = jstr(env, addr);
    l->h = CPTR(handler, hptr);
    l->jobj = (*env)->NewWeakGlobalRef(env, thiz);
    l->cb = new_global(env, cb);
    l->next = g_listeners;
    g_listeners = l;
    unlock();
    log_msg(LOG_BASIC, "listening on %s port %d", udp ? "UDP" : "TCP", port);
    return JPTR(l);
}

static void unlisten(JNIEnv *env, jlong ptr) {
    listener *l = CPTR(listener, ptr), **at;
    lock();
    for (at = &g_listeners; *at; at = &(*at)->next)
        if (*at == l) {
            *at = l->next;
            break;
        }
    drop_global(env, &l->cb);
    free(l->addr);
    l->dead = 1;
    bury(l);
    unlock();
}

/* Library.shutdown: listeners stop taking connections; their Java objects still destroy them. */
void listeners_reset(void) { g_listeners = NULL; }

static int local_host(const char *host, const listener *l) {
    return !strcmp(host, "localhost") || !strncmp(host, "127.", 4) || !strcmp(host, "::1") ||
           (l->addr && *l->addr && !strcmp(host, l->addr));
}

/* One connection attempt: p = the connecting handler, s = host, i1 = port, i2 = UDP. */
static void attempt(JNIEnv *env, event *e) {
    handler *from = e->p, *to = NULL;
    listener *l;
    server *s;
    viewer *v;
    conn *c;
    for (l = g_listeners; l && !(l->udp == e->i2 && l->port == e->i1 && local_host(e->s, l)); l = l->next) {}
    if (l) to = l->h;
    v = from->kind == H_VIEWER ? from->owner : to && to->kind == H_VIEWER ? to->owner : NULL;
    s = from->kind == H_SERVER ? from->owner : to && to->kind == H_SERVER ? to->owner : NULL;
    if (v && from->kind == H_SERVER) {
        if (v->status != V_DISCONNECTED || v->dead) v = NULL;
        else {
            v->status = V_CONNECTING;
            call_void(env, v->conn_cb, "connecting", "(" VIEWER_T ")V", local(env, v->jobj));
        }
    } else if (v && v->status == V_DISCONNECTING) {
        v = NULL;  /* the viewer cancelled this attempt */
    }
    c = calloc(1, sizeof *c);
    c->s = s;
    c->v = v;
    c->port = g_next_port++;
    if (!strcmp(e->s, "::1")) strcpy(c->server_addr, "IPv6:::1");
    else snprintf(c->server_addr, sizeof c->server_addr, "IPv4:%s",
                  from->kind == H_VIEWER && !strncmp(e->s, "127.", 4) ? e->s : "127.0.0.1");
    if (v && s) {
        if (v->dead || s->dead) l = NULL;
        else if (l->cb && !call_bool(env, l->cb, "filterConnection",
                                     e->i2 ? "(L" PKG "DirectUdpListener;Ljava/lang/String;I)Z"
                                           : "(L" PKG "DirectTcpListener;Ljava/lang/String;I)Z",
                                     local(env, l->jobj), (*env)->NewStringUTF(env, peer_addr(c) + 5), c->port))
            l = NULL;
    }
    if (!v || !s || !l) {
        log_msg(LOG_BASIC, "connection to %s port %d refused", e->s, e->i1);
        if (v && v->c == NULL && v->status == V_CONNECTING) tell_disconnected(env, v, "ConnectionRefused", NULL, 0);
        free(c);
        return;
    }
    v->c = c;
    c->next = s->conns;
    s->conns = c;
    log_msg(LOG_BASIC, "connection %d accepted from %s", c->port, peer_addr(c));
    step_later(c, ST_NEW);
}

static void ev_connecting(JNIEnv *env, event *e) {
    viewer *v = e->p;
    call_void(env, v->conn_cb, "connecting", "(" VIEWER_T ")V", local(env, v->jobj));
}

static jboolean connect_to(JNIEnv *env, jstring host, jint port, jlong hptr, int udp) {
    handler *h = CPTR(handler, hptr);
    event *e;
    if (!host || port < 1 || port > 65535) return fail("InvalidArgument");
    if (h->kind == H_VIEWER) {
        viewer *v = h->owner;
        if (v->status != V_DISCONNECTED) return fail("AlreadyConnected");
        v->status = V_CONNECTING;
        ev_later(ev_connecting, v, 0);
    }
    e = ev_new(attempt, 0);
    e->p = h;
    e->s = jstr(env, host);
    e->i1 = port;
    e->i2 = udp;
    ev_post(e);
    return JNI_TRUE;
}

#define LISTENER(Cls, udp) \
    JNIEXPORT jlong JNICALL Java_com_lantarex_vncsdk_##Cls##_nativeCreate(JNIEnv *env, jobject thiz, jint port, \
                                                                          jstring addr, jlong h, jobject cb) { \
        return listen_on(env, thiz, udp, port, addr, h, cb); } \
    JNIEXPORT void JNICALL Java_com_lantarex_vncsdk_##Cls##_nativeDestroy(JNIEnv *env, jobject thiz, jlong ptr) { \
        unlisten(env, ptr); }
LISTENER(DirectTcpListener, 0)
LISTENER(DirectUdpListener, 1)

#define CONNECTOR(Cls, is_udp) \
    JNIEXPORT jlong JNICALL Java_com_lantarex_vncsdk_##Cls##_nativeCreate(JNIEnv *env, jobject thiz) { \
        connector *c; \
        if (!need_init()) return 0; \
        c = calloc(1, sizeof *c); c->udp = is_udp; return JPTR(c); } \
    JNIEXPORT jboolean JNICALL Java_com_lantarex_vncsdk_##Cls##_nativeConnect(JNIEnv *env, jobject thiz, jlong ptr, \
                                                                              jstring host, jint port, jlong h) { \
        return connect_to(env, host, port, h, is_udp); } \
    JNIEXPORT void JNICALL Java_com_lantarex_vncsdk_##Cls##_nativeDestroy(JNIEnv *env, jobject thiz, jlong ptr) { \
        free(CPTR(connector, ptr)->proxy); free(CPTR(connector, ptr)); }
CONNECTOR(DirectTcpConnector, 0)
CONNECTOR(DirectUdpConnector, 1)

JNIEXPORT jboolean JNICALL Java_com_lantarex_vncsdk_DirectTcpConnector_nativeSetProxySettings(
    JNIEnv *env, jobject thiz, jlong ptr, jboolean use, jstring address) {
    connector *c = CPTR(connector, ptr);
    char *addr = jstr(env, address);
    if (use && (!addr || !*addr)) {
        free(addr);
        return fail("InvalidArgument");
    }
    free(c->proxy);
    c->proxy = addr;
    c->use_proxy = use;
    return JNI_TRUE;
}

/* Only the cloud service can check a licence key; its stand-in refuses every one. */
JNIEXPORT jlong JNICALL Java_com_lantarex_vncsdk_CloudListener_nativeCreate(JNIEnv *env, jobject thiz, jstring address,
                                                                             jstring key, jlong h, jobject cb) {
    return need_init() ? fail("LicenseRefused") : 0;
}

JNIEXPORT jlong JNICALL Java_com_lantarex_vncsdk_CloudConnector_nativeCreate(JNIEnv *env, jobject thiz, jstring a, jstring b) {
    return need_init() ? fail("LicenseRefused") : 0;
}

/* ---- Server ---- */

static void init_mgr(mgr *m, int kind, void *owner) {
    memset(m, 0, sizeof *m);
    m->kind = kind;
    m->owner = owner;
    m->pen_color = (int)0xFFFF0000;
    m->pen_size = 4;
}

static void ev_call_server(JNIEnv *env, event *e) {
    call_void(env, e->o1, e->s, "(" SERVER_T ")V", e->o2);
}

static void agent_event(JNIEnv *env, jobject cb, jobject server, const char *what) {
    event *e = ev_new(ev_call_server, 0);
    e->o1 = new_global(env, cb);
    e->o2 = new_global(env, server);
    e->s = strdup(what);
    ev_post(e);
}

server *server_new(JNIEnv *env, jobject thiz, const char *name, int service) {
    server *s = calloc(1, sizeof *s);
    s->jobj = (*env)->NewWeakGlobalRef(env, thiz);
    s->friendly = strdup(name);
    s->service = service;
    s->bl_threshold = 5;
    s->bl_timeout = 10;
    s->ch.kind = H_SERVER;
    s->ch.owner = s;
    init_mgr(&s->ann, H_SERVER, s);
    init_mgr(&s->disp, H_SERVER, s);
    init_mgr(&s->msg, H_SERVER, s);
    log_msg(LOG_BASIC, "server %s created", s->friendly);
    return s;
}

static jlong new_server(JNIEnv *env, jobject thiz, jstring name, int service) {
    server *s;
    char *n;
    if (!need_init()) return 0;
    if (!name) return fail("InvalidArgument");
    n = jstr(env, name);
    s = server_new(env, thiz, n, service);
    free(n);
    screen_init_desktop(s);
    return JPTR(s);
}

JNIEXPORT jlong JNICALL Java_com_lantarex_vncsdk_Server_nativeCreate(JNIEnv *env, jobject thiz, jstring name) {
    return new_server(env, thiz, name, 0);
}

JNIEXPORT jlong JNICALL Java_com_lantarex_vncsdk_Server_nativeCreateService(JNIEnv *env, jobject thiz, jstring name) {
    return new_server(env, thiz, name, 1);
}

static void release_server(JNIEnv *env, event *e) {
    server *s = e->p;
    drop_global(env, &s->sec_cb);
    drop_global(env, &s->conn_cb);
    drop_global(env, &s->input_cb);
    drop_global(env, &s->agent_cb);
    drop_global(env, &s->ann.cb);
    drop_global(env, &s->disp.cb);
    drop_global(env, &s->msg.cb);
    drop_global(env, &s->ctx);
    drop_global(env, &s->reader);
    drop_global(env, &s->vdisplay);
    drop_global(env, &s->image_cb);
}

JNIEXPORT void JNICALL Java_com_lantarex_vncsdk_Server_nativeDestroy(JNIEnv *env, jobject thiz, jlong ptr) {
    server *s = CPTR(server, ptr);
    conn *c;
    lock();
    s->dead = 1;
    if (s->android) android_stop(env, s);
    for (c = s->conns; c; c = c->next) end_later(c, "DisconnectedByServer", NULL, 0);
    if (s->service && s->agent_cb) agent_event(env, s->agent_cb, thiz, "agentStopped");
    ev_later(release_server, s, 0);
    bury(s);
    unlock();
}

static conn *server_conn(server *s, jlong cptr) {
    conn *c;
    for (c = s->conns; c && c != CPTR(conn, cptr); c = c->next) {}
    if (!c) fail("NotConnected");
    return c;
}

JNIEXPORT jint JNICALL Java_com_lantarex_vncsdk_Server_nativeGetConnectionCount(JNIEnv *env, jobject thiz, jlong ptr) {
    conn *c;
    int n = 0;
    for (c = CPTR(server, ptr)->conns; c; c = c->next) n += c->state == ST_CONNECTED;
    return n;
}

static int negotiated(conn *c) { return c->s->enc_max || c->v->enc == 1; }

JNIEXPORT jstring JNICALL Java_com_lantarex_vncsdk_Server_nativeGetEncryptionLevel(JNIEnv *env, jobject thiz, jlong ptr, jlong c) {
    return (*env)->NewStringUTF(env, enc_names[negotiated(CPTR(conn, c))]);
}

JNIEXPORT jint JNICALL Java_com_lantarex_vncsdk_Server_nativeGetIdleTimeout(JNIEnv *env, jobject thiz, jlong ptr) {
    return CPTR(server, ptr)->idle_minutes;
}

JNIEXPORT jstring JNICALL Java_com_lantarex_vncsdk_Server_nativeGetPeerAddress(JNIEnv *env, jobject thiz, jlong ptr, jlong c) {
    return server_conn(CPTR(server, ptr), c) ? (*env)->NewStringUTF(env, peer_addr(CPTR(conn, c))) : NULL;
}

JNIEXPORT jboolean JNICALL Java_com_lantarex_vncsdk_Server_nativeIsAgentReady(JNIEnv *env, jobject thiz, jlong ptr) {
    return CPTR(server, ptr)->service;
}

JNIEXPORT jobject JNICALL Java_com_lantarex_vncsdk_Server_nativeGetPermissions(JNIEnv *env, jobject thiz, jlong ptr, jlong cptr) {
    conn *c = CPTR(conn, cptr);
    return enum_set(env, PKG "Server$Permissions", c->perms | (c->perms == PERM_ALL ? PERM_ALL_BIT : 0));
}

JNIEXPORT jboolean JNICALL Java_com_lantarex_vncsdk_Server_nativeSetAgentCallback(JNIEnv *env, jobject thiz, jlong ptr, jobject cb) {
    server *s = CPTR(server, ptr);
    set_cb(env, &s->agent_cb, cb);
    if (cb && s->service) agent_event(env, cb, thiz, "agentStarted");
    return JNI_TRUE;
}

#define MANAGER(Cls, field) \
    JNIEXPORT jlong JNICALL Java_com_lantarex_vncsdk_##Cls##_nativeGet##field(JNIEnv *env, jobject thiz, jlong ptr)
MANAGER(Server, AnnotationManager) { return JPTR(&CPTR(server, ptr)->ann); }
MANAGER(Server, ConnectionHandler) { return JPTR(&CPTR(server, ptr)->ch); }
MANAGER(Server, DisplayManager) { return JPTR(&CPTR(server, ptr)->disp); }
MANAGER(Server, MessagingManager) { return JPTR(&CPTR(server, ptr)->msg); }
MANAGER(Viewer, AnnotationManager) { return JPTR(&CPTR(viewer, ptr)->ann); }
MANAGER(Viewer, ConnectionHandler) { return JPTR(&CPTR(viewer, ptr)->ch); }
MANAGER(Viewer, DisplayManager) { return JPTR(&CPTR(viewer, ptr)->disp); }
MANAGER(Viewer, MessagingManager) { return JPTR(&CPTR(viewer, ptr)->msg); }

JNIEXPORT jboolean JNICALL Java_com_lantarex_vncsdk_Server_nativeSetBlacklist(JNIEnv *env, jobject thiz, jlong ptr,
                                                                               jint threshold, jint timeout) {
    if (threshold < 0 || timeout < 0) return fail("InvalidArgument");
    CPTR(server, ptr)->bl_threshold = threshold;
    CPTR(server, ptr)->bl_timeout = timeout;
    return JNI_TRUE;
}

#define SET_CB(Cls, type, Name, slot) \
    JNIEXPORT jboolean JNICALL Java_com_lantarex_vncsdk_##Cls##_nativeSet##Name(JNIEnv *env, jobject thiz, jlong ptr, jobject cb) { \
        set_cb(env, &CPTR(type, ptr)->slot, cb); return JNI_TRUE; }
SET_CB(Server, server, ConnectionCallback, conn_cb)
SET_CB(Server, server, SecurityCallback, sec_cb)
SET_CB(Server, server, InputEventsCallback, input_cb)
SET_CB(Viewer, viewer, AuthenticationCallback, auth_cb)
SET_CB(Viewer, viewer, ConnectionCallback, conn_cb)
SET_CB(Viewer, viewer, FramebufferCallback, fb_cb)
SET_CB(Viewer, viewer, PeerVerificationCallback, peer_cb)
SET_CB(Viewer, viewer, ServerEventCallback, srv_cb)

JNIEXPORT jboolean JNICALL Java_com_lantarex_vncsdk_Server_nativeSetCaptureMethod(JNIEnv *env, jobject thiz, jlong ptr, jobject m) {
    if (!m) return fail("InvalidArgument");
    CPTR(server, ptr)->capture = enum_ordinal(env, m);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_lantarex_vncsdk_Server_nativeSetEncryptionLevel(JNIEnv *env, jobject thiz, jlong ptr, jobject l) {
    if (!l) return fail("InvalidArgument");
    CPTR(server, ptr)->enc_max = enum_ordinal(env, l) == 1;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_lantarex_vncsdk_Server_nativeSetIdleTimeout(JNIEnv *env, jobject thiz, jlong ptr, jint minutes) {
    server *s = CPTR(server, ptr);
    conn *c;
    if (minutes < 0) return fail("InvalidArgument");
    s->idle_minutes = minutes;
    for (c = s->conns; c; c = c->next) ev_later(idle_check, c, 0);
    return JNI_TRUE;
}

static void ev_name(JNIEnv *env, event *e) {
    viewer *v = e->p;
    if (!live_conn(v)) return;
    v->received += strlen(e->s);
    call_void(env, v->srv_cb, "serverFriendlyNameChanged", "(" VIEWER_T "Ljava/lang/String;)V",
              local(env, v->jobj), (*env)->NewStringUTF(env, e->s));
}

JNIEXPORT void JNICALL Java_com_lantarex_vncsdk_Server_nativeSetFriendlyName(JNIEnv *env, jobject thiz, jlong ptr, jstring name) {
    server *s = CPTR(server, ptr);
    conn *c;
    if (!name) return;
    lock();
    free(s->friendly);
    s->friendly = jstr(env, name);
    for (c = s->conns; c; c = c->next) {
        event *e = ev_new(ev_name, 0);
        e->p = c->v;
        e->s = strdup(s->friendly);
        ev_post(e);
    }
    unlock();
}

static void ev_ann_check(JNIEnv *env, event *e) { ann_check(env, e->p); }

JNIEXPORT jboolean JNICALL Java_com_lantarex_vncsdk_Server_nativeSetPermissions(JNIEnv *env, jobject thiz, jlong ptr,
                                                                                 jlong cptr, jobject list) {
    conn *c = server_conn(CPTR(server, ptr), cptr);
    int had_view;
    if (!c) return JNI_FALSE;
    had_view = c->perms & PERM_VIEW;
    c->perms = perms_of(env, list);
    ev_later(ev_ann_check, c->v, 0);
    if (!had_view && (c->perms & PERM_VIEW)) ev_later(ev_fb_full, c->v, 0);  /* the updates it missed */
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_lantarex_vncsdk_Server_nativeEnableAudio(JNIEnv *env, jobject thiz, jlong ptr, jboolean on) {
    CPTR(server, ptr)->audio = on;
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_lantarex_vncsdk_Server_nativeDisconnect(JNIEnv *env, jobject thiz, jlong ptr, jlong cptr,
                                                                        jstring message, jobject flags) {
    conn *c = server_conn(CPTR(server, ptr), cptr);
    char *m = jstr(env, message);
    if (c) end_later(c, "DisconnectedByServer", m, enum_mask(env, flags));
    free(m);
}

JNIEXPORT void JNICALL Java_com_lantarex_vncsdk_Server_nativeDisconnectAll(JNIEnv *env, jobject thiz, jlong ptr,
                                                                           jstring message, jobject flags) {
    conn *c;
    char *m = jstr(env, message);
    for (c = CPTR(server, ptr)->conns; c; c = c->next) end_later(c, "DisconnectedByServer", m, enum_mask(env, flags));
    free(m);
}

/* ---- Viewer: the connection part ---- */

JNIEXPORT jlong JNICALL Java_com_lantarex_vncsdk_Viewer_nativeCreate(JNIEnv *env, jobject thiz) {
    viewer *v;
    if (!need_init()) return 0;
    v = calloc(1, sizeof *v);
    v->jobj = (*env)->NewWeakGlobalRef(env, thiz);
    v->ch.kind = H_VIEWER;
    v->ch.owner = v;
    init_mgr(&v->ann, H_VIEWER, v);
    init_mgr(&v->disp, H_VIEWER, v);
    init_mgr(&v->msg, H_VIEWER, v);
    log_msg(LOG_BASIC, "viewer created");
    return JPTR(v);
}

static void release_viewer(JNIEnv *env, event *e) {
    viewer *v = e->p;
    drop_global(env, &v->auth_cb);
    drop_global(env, &v->conn_cb);
    drop_global(env, &v->fb_cb);
    drop_global(env, &v->peer_cb);
    drop_global(env, &v->srv_cb);
    drop_global(env, &v->ann.cb);
    drop_global(env, &v->disp.cb);
    drop_global(env, &v->msg.cb);
    if (!v->fb_ref) free(v->fb);
    drop_global(env, &v->fb_ref);
    v->fb = NULL;
    free(v->fb_data);
    v->fb_data = NULL;
}

JNIEXPORT void JNICALL Java_com_lantarex_vncsdk_Viewer_nativeDestroy(JNIEnv *env, jobject thiz, jlong ptr) {
    viewer *v = CPTR(viewer, ptr);
    lock();
    v->dead = 1;
    if (v->c) end_later(v->c, "Disconnected", NULL, 0);
    ev_later(release_viewer, v, 0);
    bury(v);
    unlock();
}

static void ev_cancelled(JNIEnv *env, event *e) { tell_disconnected(env, e->p, "Disconnected", NULL, 0); }

JNIEXPORT jboolean JNICALL Java_com_lantarex_vncsdk_Viewer_nativeDisconnect(JNIEnv *env, jobject thiz, jlong ptr) {
    viewer *v = CPTR(viewer, ptr);
    if (!v->c && v->status == V_CONNECTING) {  /* the attempt is still queued */
        v->status = V_DISCONNECTING;
        ev_later(ev_cancelled, v, 0);
        return JNI_TRUE;
    }
    if (!v->c || v->status == V_DISCONNECTING) return fail("NotConnected");
    v->status = V_DISCONNECTING;
    end_later(v->c, "Disconnected", NULL, 0);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_lantarex_vncsdk_Viewer_nativeEnableAudio(JNIEnv *env, jobject thiz, jlong ptr, jboolean on) {
    CPTR(viewer, ptr)->audio = on;
    return JNI_TRUE;
}

JNIEXPORT jstring JNICALL Java_com_lantarex_vncsdk_Viewer_nativeGetConnectionStatus(JNIEnv *env, jobject thiz, jlong ptr) {
    return (*env)->NewStringUTF(env, status_names[CPTR(viewer, ptr)->status]);
}

JNIEXPORT jstring JNICALL Java_com_lantarex_vncsdk_Viewer_nativeGetDisconnectMessage(JNIEnv *env, jobject thiz, jlong ptr) {
    char *m = CPTR(viewer, ptr)->message;
    return m ? (*env)->NewStringUTF(env, m) : NULL;
}

JNIEXPORT jstring JNICALL Java_com_lantarex_vncsdk_Viewer_nativeGetDisconnectReason(JNIEnv *env, jobject thiz, jlong ptr) {
    char *r = CPTR(viewer, ptr)->reason;
    return r ? (*env)->NewStringUTF(env, r) : NULL;
}

JNIEXPORT jstring JNICALL Java_com_lantarex_vncsdk_Viewer_nativeGetEncryptionLevel(JNIEnv *env, jobject thiz, jlong ptr) {
    viewer *v = CPTR(viewer, ptr);
    conn *c = live_conn(v);
    return (*env)->NewStringUTF(env, enc_names[c ? negotiated(c) : v->enc]);
}

JNIEXPORT jboolean JNICALL Java_com_lantarex_vncsdk_Viewer_nativeSetEncryptionLevel(JNIEnv *env, jobject thiz, jlong ptr, jobject l) {
    if (!l) return fail("InvalidArgument");
    CPTR(viewer, ptr)->enc = enum_ordinal(env, l);
    return JNI_TRUE;
}

JNIEXPORT jstring JNICALL Java_com_lantarex_vncsdk_Viewer_nativeGetPeerAddress(JNIEnv *env, jobject thiz, jlong ptr) {
    conn *c = live_conn(CPTR(viewer, ptr));
    return c ? (*env)->NewStringUTF(env, c->server_addr) : (fail("NotConnected"), NULL);
}

JNIEXPORT jstring JNICALL Java_com_lantarex_vncsdk_Viewer_nativeGetPictureQuality(JNIEnv *env, jobject thiz, jlong ptr) {
    return (*env)->NewStringUTF(env, quality_names[CPTR(viewer, ptr)->quality]);
}

JNIEXPORT jboolean JNICALL Java_com_lantarex_vncsdk_Viewer_nativeSetPictureQuality(JNIEnv *env, jobject thiz, jlong ptr, jobject q) {
    if (!q) return fail("InvalidArgument");
    CPTR(viewer, ptr)->quality = enum_ordinal(env, q);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_lantarex_vncsdk_Viewer_nativeSendAuthenticationResponse(
    JNIEnv *env, jobject thiz, jlong ptr, jboolean accept, jstring user, jstring pass) {
    conn *c = CPTR(viewer, ptr)->c;
    if (!c || c->state != ST_WAIT_AUTH) return fail("InvalidState");
    if (!accept) {
        c->state = ST_AUTHENTICATE;
        end_later(c, "AuthenticationFailed", NULL, 0);
        return JNI_TRUE;
    }
    free(c->user);
    free(c->password);
    c->user = jstr(env, user);
    c->password = jstr(env, pass);
    step_later(c, ST_AUTHENTICATE);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_lantarex_vncsdk_Viewer_nativeSendPeerVerificationResponse(JNIEnv *env, jobject thiz,
                                                                                               jlong ptr, jboolean ok) {
    conn *c = CPTR(viewer, ptr)->c;
    if (!c || c->state != ST_WAIT_PEER) return fail("InvalidState");
    if (ok) {
        step_later(c, ST_AUTH);
    } else {
        c->state = ST_AUTH;
        end_later(c, "PeerVerificationFailed", NULL, 0);
    }
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_com_lantarex_vncsdk_Private_nativeGetReceiveStreamPos(JNIEnv *env, jclass c, jlong ptr) {
    return (jint)CPTR(viewer, ptr)->received;
}
