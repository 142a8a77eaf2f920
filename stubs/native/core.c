/* Stand-in for the app's native core library "projectcore" (outside code that can't be had):
 * the JVM glue, the event thread that calls back into ProjectWrapper (eventHandler, chatHandler,
 * serviceHandler) the way a real core would, small JSON and HTTP helpers, and the random keys and
 * keyed stream of the end-to-end stand-in. */
#include "core.h"

#include <ctype.h>
#include <fcntl.h>
#include <netdb.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>

static JavaVM *g_vm;
static jclass g_wrapper;   /* global ref to ProjectWrapper */
static jobject g_loader;   /* its class loader: app classes are looked up through it on any thread */
state_t g_st;
static pthread_mutex_t g_mu = PTHREAD_MUTEX_INITIALIZER;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    (void) reserved;
    g_vm = vm;
    g_st.key_time = time(NULL);
    return JNI_VERSION_1_6;
}

void st_lock(void) { pthread_mutex_lock(&g_mu); }
void st_unlock(void) { pthread_mutex_unlock(&g_mu); }

long long now_ms(void) {
    struct timeval tv;
    gettimeofday(&tv, NULL);
    return (long long) tv.tv_sec * 1000 + tv.tv_usec / 1000;
}

static void digits(const char *s, char *out, size_t cap) {
    size_t n = 0;
    for (; s && *s && n + 1 < cap; s++)
        if (isdigit((unsigned char) *s)) out[n++] = *s;
    out[n] = 0;
}

/* true when a number names the signed-in user (login or phone, compared as given or by digits) */
int is_self(const char *number) {
    char a[128], b[128], c[128];
    int r = 0;
    if (!number || !*number) return 0;
    st_lock();
    if (!strcmp(number, g_st.login) || !strcmp(number, g_st.phone)) r = 1;
    digits(number, a, sizeof a);
    digits(g_st.login, b, sizeof b);
    digits(g_st.phone, c, sizeof c);
    if (*a && (!strcmp(a, b) || !strcmp(a, c))) r = 1;
    st_unlock();
    return r;
}

/* ---------- text buffer ---------- */

void buf_add(buf_t *b, const char *s, size_t n) {
    if (b->n + n + 1 > b->cap) {
        b->cap = (b->n + n + 1) * 2;
        b->p = realloc(b->p, b->cap);
    }
    memcpy(b->p + b->n, s, n);
    b->n += n;
    b->p[b->n] = 0;
}

void buf_str(buf_t *b, const char *s) { buf_add(b, s ? s : "", s ? strlen(s) : 0); }

void buf_quote(buf_t *b, const char *s) {
    char u[8];
    buf_add(b, "\"", 1);
    for (; s && *s; s++) {
        unsigned char ch = (unsigned char) *s;
        if (ch == '"' || ch == '\\') { buf_add(b, "\\", 1); buf_add(b, s, 1); }
        else if (ch == '\n') buf_add(b, "\\n", 2);
        else if (ch == '\r') buf_add(b, "\\r", 2);
        else if (ch == '\t') buf_add(b, "\\t", 2);
        else if (ch < 0x20) { snprintf(u, sizeof u, "\\u%04x", ch); buf_add(b, u, 6); }
        else buf_add(b, s, 1);
    }
    buf_add(b, "\"", 1);
}

char *buf_take(buf_t *b) {
    if (!b->p) buf_add(b, "", 0);
    char *p = b->p;
    b->p = NULL;
    b->n = b->cap = 0;
    return p;
}

/* ---------- JSON ---------- */

static const char *ws(const char *p) {
    while (p && (*p == ' ' || *p == '\t' || *p == '\n' || *p == '\r')) p++;
    return p;
}

/* pointer just past the value at p */
static const char *skip(const char *p) {
    p = ws(p);
    if (*p == '"') {
        for (p++; *p && *p != '"'; p++)
            if (*p == '\\' && p[1]) p++;
        return *p ? p + 1 : p;
    }
    if (*p == '{' || *p == '[') {
        int depth = 0;
        for (; *p; p++) {
            if (*p == '"') { p = skip(p) - 1; continue; }
            if (*p == '{' || *p == '[') depth++;
            else if ((*p == '}' || *p == ']') && --depth == 0) return p + 1;
        }
        return p;
    }
    while (*p && *p != ',' && *p != '}' && *p != ']' && !isspace((unsigned char) *p)) p++;
    return p;
}

const char *js_get(const char *obj, const char *key, size_t *len) {
    const char *p = ws(obj);
    size_t kl = strlen(key);
    if (!p || *p != '{') return NULL;
    p = ws(p + 1);
    while (*p == '"') {
        const char *k = p + 1, *ke = skip(p) - 1, *v;
        p = ws(skip(p));
        if (*p != ':') return NULL;
        v = ws(p + 1);
        p = skip(v);
        if ((size_t) (ke - k) == kl && !strncmp(k, key, kl)) {
            *len = (size_t) (p - v);
            return v;
        }
        p = ws(p);
        if (*p != ',') return NULL;
        p = ws(p + 1);
    }
    return NULL;
}

const char *js_item(const char *arr, int i, size_t *len) {
    const char *p = ws(arr);
    if (!p || *p != '[') return NULL;
    p = ws(p + 1);
    while (*p && *p != ']') {
        const char *v = p;
        p = skip(v);
        if (i-- == 0) { *len = (size_t) (p - v); return v; }
        p = ws(p);
        if (*p != ',') return NULL;
        p = ws(p + 1);
    }
    return NULL;
}

static void put_utf8(buf_t *b, unsigned cp) {
    char o[4];
    size_t n;
    if (cp < 0x80) { o[0] = (char) cp; n = 1; }
    else if (cp < 0x800) { o[0] = (char) (0xC0 | cp >> 6); o[1] = (char) (0x80 | (cp & 63)); n = 2; }
    else if (cp < 0x10000) { o[0] = (char) (0xE0 | cp >> 12); o[1] = (char) (0x80 | (cp >> 6 & 63)); o[2] = (char) (0x80 | (cp & 63)); n = 3; }
    else { o[0] = (char) (0xF0 | cp >> 18); o[1] = (char) (0x80 | (cp >> 12 & 63)); o[2] = (char) (0x80 | (cp >> 6 & 63)); o[3] = (char) (0x80 | (cp & 63)); n = 4; }
    buf_add(b, o, n);
}

char *js_unquote(const char *v, size_t len) {
    buf_t b = {0};
    const char *p, *end = v + len;
    if (!v) return NULL;
    if (*v != '"') { buf_add(&b, v, len); return buf_take(&b); }
    for (p = v + 1; p < end && *p != '"'; p++) {
        if (*p != '\\') { buf_add(&b, p, 1); continue; }
        p++;
        switch (*p) {
            case 'n': buf_add(&b, "\n", 1); break;
            case 'r': buf_add(&b, "\r", 1); break;
            case 't': buf_add(&b, "\t", 1); break;
            case 'b': buf_add(&b, "\b", 1); break;
            case 'f': buf_add(&b, "\f", 1); break;
            case 'u': {
                if (end - p < 5) break;
                unsigned cp = (unsigned) strtoul((char[5]) {p[1], p[2], p[3], p[4], 0}, NULL, 16);
                p += 4;
                if (cp >= 0xD800 && cp < 0xDC00 && end - p >= 7 && p[1] == '\\' && p[2] == 'u') {
                    unsigned lo = (unsigned) strtoul((char[5]) {p[3], p[4], p[5], p[6], 0}, NULL, 16);
                    cp = 0x10000 + ((cp - 0xD800) << 10) + (lo - 0xDC00);
                    p += 6;
                }
                put_utf8(&b, cp);
                break;
            }
            default: buf_add(&b, p, 1);
        }
    }
    return buf_take(&b);
}

char *js_string(const char *obj, const char *key) {
    size_t n;
    const char *v = obj ? js_get(obj, key, &n) : NULL;
    if (!v || !strncmp(v, "null", 4)) return NULL;
    return js_unquote(v, n);
}

char *js_with_from(const char *obj, size_t len, const char *from) {
    buf_t b = {0};
    char *copy = strndup(obj, len);
    const char *p = ws(copy);
    size_t n;
    if (js_get(copy, "from", &n) || *p != '{') return copy;
    buf_str(&b, "{\"from\":");
    buf_quote(&b, from);
    p = ws(p + 1);
    if (*p != '}') buf_str(&b, ",");
    buf_str(&b, p);
    free(copy);
    return buf_take(&b);
}

/* ---------- Java strings and settings ---------- */

char *jstr(JNIEnv *e, jstring s) {
    if (!s) return NULL;
    jclass c = (*e)->GetObjectClass(e, s);
    jmethodID m = (*e)->GetMethodID(e, c, "getBytes", "(Ljava/lang/String;)[B");
    jstring cs = (*e)->NewStringUTF(e, "UTF-8");
    jbyteArray a = (*e)->CallObjectMethod(e, s, m, cs);
    char *r = jbytes(e, a, NULL);
    (*e)->DeleteLocalRef(e, a);
    (*e)->DeleteLocalRef(e, cs);
    (*e)->DeleteLocalRef(e, c);
    return r;
}

jstring new_jstr(JNIEnv *e, const char *s) {
    if (!s) return NULL;
    jclass c = (*e)->FindClass(e, "java/lang/String");
    jmethodID m = (*e)->GetMethodID(e, c, "<init>", "([BLjava/lang/String;)V");
    jbyteArray a = new_jbytes(e, s, strlen(s));
    jstring cs = (*e)->NewStringUTF(e, "UTF-8");
    jstring r = (*e)->NewObject(e, c, m, a, cs);
    (*e)->DeleteLocalRef(e, a);
    (*e)->DeleteLocalRef(e, cs);
    (*e)->DeleteLocalRef(e, c);
    return r;
}

char *jbytes(JNIEnv *e, jbyteArray a, size_t *len) {
    if (!a) return NULL;
    jsize n = (*e)->GetArrayLength(e, a);
    char *p = malloc((size_t) n + 1);
    (*e)->GetByteArrayRegion(e, a, 0, n, (jbyte *) p);
    p[n] = 0;
    if (len) *len = (size_t) n;
    return p;
}

jbyteArray new_jbytes(JNIEnv *e, const void *p, size_t n) {
    if (!p) return NULL;
    jbyteArray a = (*e)->NewByteArray(e, (jsize) n);
    (*e)->SetByteArrayRegion(e, a, 0, (jsize) n, (const jbyte *) p);
    return a;
}

char *setting(JNIEnv *e, const char *env_name, const char *prop_name) {
    const char *v = getenv(env_name);
    if (v && *v) return strdup(v);
    jclass c = (*e)->FindClass(e, "java/lang/System");
    jmethodID m = (*e)->GetStaticMethodID(e, c, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring k = (*e)->NewStringUTF(e, prop_name);
    jstring s = (*e)->CallStaticObjectMethod(e, c, m, k);
    char *r = jstr(e, s);
    (*e)->DeleteLocalRef(e, k);
    (*e)->DeleteLocalRef(e, c);
    if (s) (*e)->DeleteLocalRef(e, s);
    if (r && !*r) { free(r); r = NULL; }
    return r;
}

/* Remembers ProjectWrapper and its class loader (re-bound if a new loader brings a new class). */
void bind_class(JNIEnv *e, jclass wrapper) {
    st_lock();
    if (!g_wrapper || !(*e)->IsSameObject(e, g_wrapper, wrapper)) {
        jclass cc = (*e)->FindClass(e, "java/lang/Class");
        jmethodID m = (*e)->GetMethodID(e, cc, "getClassLoader", "()Ljava/lang/ClassLoader;");
        jobject loader = (*e)->CallObjectMethod(e, wrapper, m);
        if (g_wrapper) (*e)->DeleteGlobalRef(e, g_wrapper);
        if (g_loader) (*e)->DeleteGlobalRef(e, g_loader);
        g_wrapper = (*e)->NewGlobalRef(e, wrapper);
        g_loader = loader ? (*e)->NewGlobalRef(e, loader) : NULL;
    }
    st_unlock();
}

static jclass load_class(JNIEnv *e, jobject loader, const char *dotted) {
    if (!loader) return NULL;
    jclass lc = (*e)->GetObjectClass(e, loader);
    jmethodID m = (*e)->GetMethodID(e, lc, "loadClass", "(Ljava/lang/String;)Ljava/lang/Class;");
    jstring n = (*e)->NewStringUTF(e, dotted);
    jclass c = (*e)->CallObjectMethod(e, loader, m, n);
    if ((*e)->ExceptionCheck(e)) { (*e)->ExceptionDescribe(e); (*e)->ExceptionClear(e); c = NULL; }
    return c;
}

/* ---------- events ---------- */

enum { EV_RTMP, EV_CHAT, EV_SERVICE };
typedef struct ev {
    struct ev *next;
    int kind, type, inst;
    long long reg_time, due;
    char *s[3];
    size_t l[3];
} ev_t;

static ev_t *q_head, *q_tail;
static pthread_mutex_t q_mu = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t q_cv = PTHREAD_COND_INITIALIZER;
static pthread_once_t q_once = PTHREAD_ONCE_INIT;

static void set_field(JNIEnv *e, jclass c, jobject o, const char *name, const char *sig, jvalue v) {
    jfieldID f = (*e)->GetFieldID(e, c, name, sig);
    if (!f) { (*e)->ExceptionClear(e); return; }
    if (sig[0] == 'I') (*e)->SetIntField(e, o, f, v.i);
    else (*e)->SetObjectField(e, o, f, v.l);
}

static void deliver(JNIEnv *e, ev_t *v) {
    jclass w, c;
    jobject loader;
    jmethodID m;
    (*e)->PushLocalFrame(e, 32);
    st_lock();
    w = g_wrapper ? (*e)->NewLocalRef(e, g_wrapper) : NULL;
    loader = g_loader ? (*e)->NewLocalRef(e, g_loader) : NULL;
    st_unlock();
    if (!w) { (*e)->PopLocalFrame(e, NULL); return; }
    if (v->kind == EV_RTMP) {
        /* RtmpEvent's constructor for the native side: messageType, callNumber, displayName,
         * incomingCallId, callId, publishName, playName, stunIp, settings, callType, bData,
         * eventType, callTime, registerTime, firstName, lastName, avatarHash, isVoip,
         * isXmppConnect (1 for a registration success that names a message type: the messaging link is up), reason */
        c = load_class(e, loader, "com.zalrebex.project.core.RtmpEvent");
        m = c ? (*e)->GetMethodID(e, c, "<init>", "([B[B[B[B[B[B[B[B[B[BIIJJ[B[B[BIII)V") : NULL;
        jobject o = m ? (*e)->NewObject(e, c, m, new_jbytes(e, v->s[2], v->l[2]), new_jbytes(e, v->s[1], v->l[1]),
                                        NULL, NULL, new_jbytes(e, v->s[0], v->l[0]), NULL, NULL, NULL, NULL, NULL,
                                        0, v->type, (jlong) 0, (jlong) v->reg_time, NULL, NULL, NULL, 0, v->type == 101 && v->s[2], 0) : NULL;
        m = (*e)->GetStaticMethodID(e, w, "eventHandler", "(Lcom/zalrebex/project/core/RtmpEvent;)V");
        if (o && m) (*e)->CallStaticVoidMethod(e, w, m, o);
    } else if (v->kind == EV_CHAT) {
        /* MessageEvent as MessagingService.onEvent reads it: eventType, instMessageType, message,
         * json (the room data of group-call events) and thumb */
        c = load_class(e, loader, "com.zalrebex.project.core.MessageEvent");
        jobject o = c ? (*e)->AllocObject(e, c) : NULL;
        if (o) {
            set_field(e, c, o, "eventType", "I", (jvalue) {.i = v->type});
            set_field(e, c, o, "instMessageType", "I", (jvalue) {.i = v->inst});
            set_field(e, c, o, "message", "[B", (jvalue) {.l = new_jbytes(e, v->s[0], v->l[0])});
            set_field(e, c, o, "json", "[B", (jvalue) {.l = new_jbytes(e, v->s[1], v->l[1])});
            set_field(e, c, o, "thumb", "[B", (jvalue) {.l = new_jbytes(e, v->s[2], v->l[2])});
            m = (*e)->GetStaticMethodID(e, w, "chatHandler", "(Lcom/zalrebex/project/core/MessageEvent;)V");
            if (m) (*e)->CallStaticVoidMethod(e, w, m, o);
        }
    } else {
        m = (*e)->GetStaticMethodID(e, w, "serviceHandler", "(Ljava/lang/String;Ljava/lang/String;)V");
        if (m) (*e)->CallStaticVoidMethod(e, w, m, new_jstr(e, v->s[0]), new_jstr(e, v->s[1] ? v->s[1] : ""));
    }
    if ((*e)->ExceptionCheck(e)) { (*e)->ExceptionDescribe(e); (*e)->ExceptionClear(e); }
    (*e)->PopLocalFrame(e, NULL);
}

static void *event_thread(void *arg) {
    JNIEnv *e;
    JavaVMAttachArgs aa = {JNI_VERSION_1_6, "projectcore-events", NULL};
    (void) arg;
    (*g_vm)->AttachCurrentThreadAsDaemon(g_vm, (void **) &e, &aa);
    for (;;) {
        pthread_mutex_lock(&q_mu);
        while (!q_head) pthread_cond_wait(&q_cv, &q_mu);
        ev_t *v = q_head;
        q_head = v->next;
        if (!q_head) q_tail = NULL;
        pthread_mutex_unlock(&q_mu);
        long long wait = v->due - now_ms();
        if (wait > 0) usleep((useconds_t) wait * 1000);
        deliver(e, v);
        for (int i = 0; i < 3; i++) free(v->s[i]);
        free(v);
    }
    return NULL;
}

static void *relay_thread(void *arg);

static void start_thread(void) {
    run_detached(event_thread, NULL);
    run_detached(relay_thread, NULL);
}

static void post(ev_t *v) {
    pthread_once(&q_once, start_thread);
    pthread_mutex_lock(&q_mu);
    if (q_tail) q_tail->next = v; else q_head = v;
    q_tail = v;
    pthread_cond_signal(&q_cv);
    pthread_mutex_unlock(&q_mu);
}

static ev_t *ev_new(int kind, int type, int inst) {
    ev_t *v = calloc(1, sizeof *v);
    v->kind = kind;
    v->type = type;
    v->inst = inst;
    return v;
}

static void ev_set(ev_t *v, int i, const char *p, size_t n) {
    if (!p) return;
    v->s[i] = malloc(n + 1);
    memcpy(v->s[i], p, n);
    v->s[i][n] = 0;
    v->l[i] = n;
}

void ev_rtmp(int type, const char *call_id, const char *number, const char *msg_type, long long reg_time) {
    ev_t *v = ev_new(EV_RTMP, type, 0);
    ev_set(v, 0, call_id, call_id ? strlen(call_id) : 0);
    ev_set(v, 1, number, number ? strlen(number) : 0);
    ev_set(v, 2, msg_type, msg_type ? strlen(msg_type) : 0);
    v->reg_time = reg_time;
    post(v);
}

void ev_chat(int type, int inst, const char *msg, size_t msg_len, const char *json, size_t json_len,
             const char *thumb, size_t thumb_len) {
    ev_t *v = ev_new(EV_CHAT, type, inst);
    ev_set(v, 0, msg, msg_len);
    ev_set(v, 1, json, json_len);
    ev_set(v, 2, thumb, thumb_len);
    post(v);
}

/* the server's answer to a packet: it arrives one round trip later, as over a network */
void ev_chat_reply(int type, int inst, const char *msg, size_t msg_len) {
    ev_t *v = ev_new(EV_CHAT, type, inst);
    ev_set(v, 0, msg, msg_len);
    v->due = now_ms() + REPLY_RTT_MS;
    post(v);
}

void ev_service(const char *type, const char *json) {
    ev_t *v = ev_new(EV_SERVICE, 0, 0);
    ev_set(v, 0, type, strlen(type));
    ev_set(v, 1, json, json ? strlen(json) : 0);
    post(v);
}

void run_detached(void *(*fn)(void *), void *arg) {
    pthread_t t;
    pthread_attr_t a;
    pthread_attr_init(&a);
    pthread_attr_setdetachstate(&a, PTHREAD_CREATE_DETACHED);
    pthread_create(&t, &a, fn, arg);
    pthread_attr_destroy(&a);
}

/* ---------- HTTP (plain, to the backend stand-in's tunnel) ---------- */

const char *url_path(const char *url) {
    const char *p = strstr(url, "://");
    p = p ? p + 3 : url;
    p = strchr(p, '/');
    return p ? p : "/";
}

static char *dechunk(const char *p) {
    buf_t b = {0};
    for (;;) {
        char *end;
        unsigned long n = strtoul(p, &end, 16);
        const char *d = strstr(end, "\r\n");
        if (!n || !d) break;
        d += 2;
        if (strlen(d) < n) n = strlen(d);
        buf_add(&b, d, n);
        p = d + n;
        if (!strncmp(p, "\r\n", 2)) p += 2;
    }
    return buf_take(&b);
}

char *http_post_json(const char *base, const char *path, const char *body, const char *number) {
    char host[256], port[16] = "80", *colon, *slash;
    const char *h = strstr(base, "://");
    struct addrinfo hints = {0}, *ai = NULL;
    struct timeval tv = {45, 0};
    buf_t req = {0}, resp = {0};
    char tmp[4096];
    int fd = -1;
    ssize_t r;
    snprintf(host, sizeof host, "%s", h ? h + 3 : base);
    if ((slash = strchr(host, '/'))) *slash = 0;
    if ((colon = strrchr(host, ':'))) { snprintf(port, sizeof port, "%s", colon + 1); *colon = 0; }
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(host, port, &hints, &ai) || !ai) return NULL;
    fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
    setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
    setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof tv);
    if (fd < 0 || connect(fd, ai->ai_addr, ai->ai_addrlen)) {
        if (fd >= 0) close(fd);
        freeaddrinfo(ai);
        return NULL;
    }
    freeaddrinfo(ai);
    snprintf(tmp, sizeof tmp, "POST %s HTTP/1.1\r\nHost: %s:%s\r\nContent-Type: application/json\r\n"
             "Content-Length: %zu\r\nConnection: close\r\n", path, host, port, strlen(body));
    buf_str(&req, tmp);
    if (number && *number) { buf_str(&req, "x-access-number: "); buf_str(&req, number); buf_str(&req, "\r\n"); }
    buf_str(&req, "\r\n");
    buf_str(&req, body);
    for (size_t off = 0; off < req.n; off += (size_t) r)
        if ((r = send(fd, req.p + off, req.n - off, 0)) <= 0) break;
    free(req.p);
    while ((r = recv(fd, tmp, sizeof tmp, 0)) > 0) buf_add(&resp, tmp, (size_t) r);
    close(fd);
    if (!resp.p) return NULL;
    char *sep = strstr(resp.p, "\r\n\r\n"), *out;
    if (!sep || strncmp(resp.p, "HTTP/", 5)) { free(resp.p); return NULL; }
    *sep = 0;
    for (char *q = resp.p; *q; q++) *q = (char) tolower((unsigned char) *q);
    out = strstr(resp.p, "transfer-encoding: chunked") ? dechunk(sep + 4) : strdup(sep + 4);
    free(resp.p);
    return out;
}

/* ---------- relay: packets between users go through the backend stand-in, as through a signalling server ---------- */

static char *relay_at(JNIEnv *e, const char *path, const char *body, int need_connection) {
    char self[128], *base = NULL, *answer = NULL;
    int on;
    st_lock();
    on = g_st.connected;
    snprintf(self, sizeof self, "%s", *g_st.login ? g_st.login : g_st.phone);
    st_unlock();
    if (*self && (on || !need_connection)) base = setting(e, "BACKEND_TUNNEL_URL", "backend.tunnel.url");
    if (base) answer = http_post_json(base, path, body, self);
    free(base);
    return answer;
}

char *relay_post(JNIEnv *e, const char *path, const char *body) { return relay_at(e, path, body, 0); }

void relay_send(JNIEnv *e, const char *to, int type, int inst, const char *packet) {
    char n[32];
    buf_t b = {0};
    buf_str(&b, "{\"to\":");
    buf_quote(&b, to);
    snprintf(n, sizeof n, ",\"type\":%d,\"inst\":%d,\"msg\":", type, inst);
    buf_str(&b, n);
    buf_str(&b, packet);
    buf_str(&b, "}");
    char *body = buf_take(&b);
    free(relay_post(e, "/relay/send", body));
    free(body);
}

static int js_int(const char *obj, const char *key) {
    char *v = js_string(obj, key);
    int r = v ? atoi(v) : 0;
    free(v);
    return r;
}

/* while registered: fetches what the backend holds for the user (it answers at once or after a short wait)
 * and raises each packet, a call event through eventHandler, the rest through chatHandler */
static void *relay_thread(void *arg) {
    JNIEnv *e;
    JavaVMAttachArgs aa = {JNI_VERSION_1_6, "projectcore-relay", NULL};
    (void) arg;
    (*g_vm)->AttachCurrentThreadAsDaemon(g_vm, (void **) &e, &aa);
    for (;;) {
        char *answer = relay_at(e, "/relay/fetch", "{}", 1);
        const char *v, *m;
        size_t n, ml;
        if (!answer || *answer != '[') usleep(200000);
        for (int i = 0; answer && (v = js_item(answer, i, &n)); i++) {
            char *it = strndup(v, n);
            if (js_get(it, "rtmp", &ml)) {
                char *id = js_string(it, "callId"), *num = js_string(it, "number"), *mt = js_string(it, "msgType");
                ev_rtmp(js_int(it, "type"), id, num, mt, 0);
                free(id); free(num); free(mt);
            } else if ((m = js_get(it, "msg", &ml))) {
                ev_chat(js_int(it, "type"), js_int(it, "inst"), m, ml, NULL, 0, NULL, 0);
            }
            free(it);
        }
        free(answer);
    }
    return NULL;
}

/* ---------- keys ---------- */

static uint64_t mix(uint64_t *s) {
    uint64_t z = (*s += 0x9E3779B97F4A7C15ULL);
    z = (z ^ (z >> 30)) * 0xBF58476D1CE4E5B9ULL;
    z = (z ^ (z >> 27)) * 0x94D049BB133111EBULL;
    return z ^ (z >> 31);
}

static uint64_t fnv(const unsigned char *p, size_t n, uint64_t h) {
    while (n--) h = (h ^ *p++) * 0x100000001B3ULL;
    return h;
}

void rand_bytes(unsigned char *p, size_t n) {
    int fd = open("/dev/urandom", O_RDONLY);
    ssize_t got = fd >= 0 ? read(fd, p, n) : -1;
    if (fd >= 0) close(fd);
    if (got != (ssize_t) n) { /* no /dev/urandom: time-seeded generator */
        uint64_t s = (uint64_t) now_ms() ^ (uint64_t) (uintptr_t) p;
        for (size_t i = 0; i < n; i++) p[i] = (unsigned char) mix(&s);
    }
}

void xor_stream(const unsigned char *key, size_t klen, const unsigned char nonce[8], unsigned char *p, size_t n) {
    uint64_t s = fnv(nonce, 8, fnv(key, klen, 0xCBF29CE484222325ULL)), w = 0;
    for (size_t i = 0; i < n; i++) {
        if (i % 8 == 0) w = mix(&s);
        p[i] ^= (unsigned char) (w >> (8 * (i % 8)));
    }
}

/* the same 32 bytes for both ends of a chat: derived from the two numbers in sorted order */
void pair_key(const char *a, const char *b, unsigned char out[32]) {
    const char *lo = strcmp(a, b) < 0 ? a : b, *hi = lo == a ? b : a;
    uint64_t s = fnv((const unsigned char *) "|", 1, fnv((const unsigned char *) lo, strlen(lo), 0xCBF29CE484222325ULL));
    s = fnv((const unsigned char *) hi, strlen(hi), s);
    for (int i = 0; i < 32; i += 8) {
        uint64_t w = mix(&s);
        memcpy(out + i, &w, 8);
    }
}
