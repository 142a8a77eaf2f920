/* Stand-in for the app's native core library "projectcore" (outside code that can't be had): the
 * native methods of com.zalrebex.project.core.wrapper.ProjectWrapper that the app calls. There is
 * no signalling server: this library answers as one would, from its input and its own state, and
 * raises the events that the Java side waits for through ProjectWrapper's entry points for the
 * native side. Success is 0, as CallSession and the other callers read it; isConnected is > 0
 * while registered. Settings: BACKEND_URL / backend.url, BACKEND_CERT_SHA256 /
 * backend.cert.sha256, BACKEND_TUNNEL_URL / backend.tunnel.url (env first, then system property;
 * see stubs/server/URLS.md). */
#include "core.h"

#include <ctype.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define JNI(ret, name) JNIEXPORT ret JNICALL Java_com_zalrebex_project_core_wrapper_ProjectWrapper_##name
#define ARGS JNIEnv *e, jclass cls

/* SignalingEventType (core/SignalingEventType.kt) and InstMessageType (core/InstMessageType.kt) */
enum {
    RESULT_CALL = 52, RESULT_HANGUP = 54, RESULT_DECLINE = 55, RESULT_END = 59,
    REG_OK = 101, UNREG_OK = 102, REG_FAIL = 103,
    INCOMING = 122, RINGING = 124, ACCEPTED = 125, HOLD_OK = 138, RESUME_OK = 140,
    INIT_MEDIA = 203, CALL_PREPARED = 205, AUDIO = 212, TCP_CONNECTED = 213,
    TXT_MESSAGE = 301, TXT_DELIVERED = 302, SERVER_RECEIVED = 307, DELIVERY_RESPONSE = 309,
    INST_MESSAGE = 310, INST_RESULT = 311, CONF_CANCEL = 320, STATUS_LIST = 321, CONF_EXISTING = 322,
    PART_MESSAGE = 324, CONF_MUTE = 325, CONF_MUTE_ALL = 326, CONF_INITIATOR = 327, TRANSFER_PATHS = 328
};
enum {
    I_COMPOSING = 3, I_PAUSED = 4, I_GROUP_CREATE = 7, I_GROUP_INVITE = 9, I_GROUP_LEAVE = 11,
    I_GROUP_KICK = 12, I_GROUP_INFO = 13, I_GROUP_NAME = 16, I_GROUP_AVATAR = 17, I_SEEN = 19,
    I_GROUP_ROLE = 31, I_GROUP_DELETE = 33, I_GROUP_ROLE_LEAVE = 34
};

static void me(char *out, size_t cap) {
    st_lock();
    snprintf(out, cap, "%s", *g_st.login ? g_st.login : g_st.phone);
    st_unlock();
}

static void chat_text(int type, int inst, const char *json) {
    ev_chat_reply(type, inst, json, strlen(json));
}

/* the server's receipt for a packet that carries a msgId */
static void receipt(const char *json, int type, int inst) {
    char self[128], *id = js_string(json, "msgId"), *to = js_string(json, "to");
    buf_t b = {0};
    if (!id) { free(to); return; }
    me(self, sizeof self);
    buf_str(&b, "{\"msgId\":");
    buf_quote(&b, id);
    buf_str(&b, ",\"from\":");
    buf_quote(&b, self);
    buf_str(&b, ",\"to\":");
    buf_quote(&b, to ? to : "");
    buf_str(&b, "}");
    char *s = buf_take(&b);
    chat_text(type, inst, s);
    free(s);
    free(id);
    free(to);
}

/* the server's receipt for a message id alone */
static void id_receipt(const char *id) {
    if (!id) return;
    buf_t b = {0};
    buf_str(&b, "{\"msgId\":");
    buf_quote(&b, id);
    buf_str(&b, "}");
    char *s = buf_take(&b);
    receipt(s, SERVER_RECEIVED, 0);
    free(s);
}

/* a packet addressed to the user's own number comes back to this device; one to another number goes to
 * the backend's relay, which hands it to that number's device (thumbnails stay behind) */
static void hand_on(JNIEnv *e, const char *obj, size_t len, int type, int inst, const char *thumb, size_t tlen) {
    char self[128], *copy = strndup(obj, len), *to = js_string(copy, "to");
    me(self, sizeof self);
    char *m = js_with_from(copy, len, self);
    if (is_self(to)) ev_chat(type, inst, m, strlen(m), NULL, 0, thumb, tlen);
    else if (to && *to) relay_send(e, to, type, inst, m);
    free(m);
    free(to);
    free(copy);
}

/* ---------- configuration ---------- */

static const char *const URL_TYPES[] = {
    "SERVER", "PROTIME_SIP", "PREFIX", "ENGINE_VERSION", "BASE_PACKAGE", "SITE_BASE_URL", "SITE_URL", "WEB_TOPUP",
    "RESET_BADGE", "SET_BADGE", "ADD_RESSELLER", "GET_USER_BALANCE", "CHARGING_CARD", "GET_CALL_PRICE",
    "GET_USER_PROMOTION_BY_COUNTRY", "PRMOTION_STATUS", "GET_USER_MINING", "GET_USER_FREEMINUTES", "APPLE_PAYMENTS",
    "APPLE_PAYMENTS_STICKER", "APPLE_PAYMENTS_CHECK", "GET_AVAILABLE_MINUTES", "ANDROID_PAYMENTS", "ANDROID_PURCHASES",
    "CHECK_PURCHASES_LIMIT", "STRIPE_KEY", "STRIPE_PAYMENT", "ADD_CREDIT", "ADD_CREDIT_TRANSFER",
    "REGISTER_PUSH_NOTIFICATION", "UNREGISTER_PUSH_NOTIFICATION", "SEND_SMS", "LOGOUT", "GET_VERIFY", "SET_VERIFY",
    "SET_VERIFY_CALL", "REGISTER_DUMMY", "REGISTER3", "IMPORT_CONTACTS", "DIFF_CONTACTS", "DELETE_CONTACTS",
    "ADD_CONTACTS", "UPDATE_CONTACTS", "BLOCK_CONTACTS", "ADD_TO_FAVORITE", "GET_PACKETS", "GET_USER_PACKET_LIST",
    "PACKAGE_BY_COUNTRY_VIRUS", "GET_STICKERS_COUNTRY", "GET_PACKAGE", "GET_MY_STICKERS", "GET_ROAMING_LIST",
    "EDIT_ROAMING_NUMBER", "SET_ROAMING_ACTIVE", "DELETE_ROAMING_NUMBER", "DELETE_ROAMING_NUMBER_ISO",
    "EDIT_ROAMING_NUMBER_ISO", "GET_ROAMING_LIST_ISO", "SET_ROAMING_ACTIVE_ISO", "CALLBACK", "CHECK_CALL", "SETTINGS",
    "LOCATION", "RATE_USER", "SET_USER_SETTINGS", "PIN_LANGUAGE", "APP_STORE_ID", "QR_CODE", "GET_SIGNED_URL",
    "INVITE", "FB_SHARE", "FB_STSHARE", "FB_TEXT", "FB_ID", "PROFILE_EDIT", "PROFILE_GET", "GET_SECRET_ROOM_USERS",
    "REGISTER_USER", "CHECK_NUMBER", "CHECK_IS_PASSWORD_EXIST", "CHECK_NUMBERS", "IS_USER_REGISTERED", "DELETE_USER",
    "SET_PASSWORD", "LOGIN_BY_PASSWORD", "CHECK_USER", "PRICES", "ADDITIONAL_PRICES", "BASE_LINK", "ADD_CRYPT_KEY",
    "GET_CRYPT_KEY", "HOST_NAME", "S_S", "LEAVE_NETWORK", "JOIN_NETWORK", "GET_JOINED_NETWORK", "LEAVE_SERVICES",
    "JOIN_SERVICES", "GET_JOINED_SERVICES", "GET_SERVICES_BY_TOKEN", "GET_PAYMENT_HISTORY", "GET_CALL_HISTORY",
    "VALIDET_BY_EMAIL", "SIGN_IN_BY_EMAIL", "SIGN_IN_VN", "SIGN_IN_BY_PASSWORD", "SIGN_IN_BY_EMAIL_PASSWORD",
    "GET_DEEP_LINK", "GET_USER_REGISTRATION_STATUS", "GOOGLE_MAP_KAY", "SUBSCRIPTION", "GOOGLE_SIGN_ID_TOKEN",
    "REGISTER_WITH_GOOGLE", "GET_SIGNED_URL_LIST", "DELETE_INTERNAL_CONTACT", "GET_USER_CONVERSATION_NUMBERS",
    "SAVE_USER_CONVERSATION_NUMBERS", "CONVERSATION_DEEP_LINK", "DEVELOPER_EMAIL", "SUPPORT_EMAIL", "APP_NAME",
    "APP_PREMIUM", "NETWORKS_LINK", "SERVICES_LINK", "SERVICES_V4_LINK", "YOUTUBE_PLAYER_API_KEY", "ADD_BALANCE_URL",
    "VOLTA_API", "APPLICATION_LINK", "PRIVACY_POLICY_LINK", "SECURITY_LINK", "TERM_CONDITIONS", "WHY_WOLTA",
    "FAQ_LINK", "PROTECT_LINK", "GET_A_VOLTA_PRIVATE_NUMBER_LINK", "FORGOT_PASSWORD_LINK", "REG_WEB_PAGE_URL",
    "VOLTA_PAY"};

static const char *const PLAIN[][2] = {
    {"PREFIX", "zz"}, {"ENGINE_VERSION", "1.0"}, {"BASE_PACKAGE", "com.zalrebex.project"}, {"APP_NAME", "Project"},
    {"DEVELOPER_EMAIL", "support@example.com"}, {"SUPPORT_EMAIL", "support@example.com"}, {"GOOGLE_MAP_KAY", ""},
    {"YOUTUBE_PLAYER_API_KEY", ""}, {"FB_ID", ""}, {"APP_STORE_ID", ""}, {"SERVICES_V4_LINK", "svc"}};

static const char *const WEB[] = {
    "SITE_BASE_URL", "SITE_URL", "WEB_TOPUP", "APP_PREMIUM", "APPLICATION_LINK", "PRIVACY_POLICY_LINK",
    "SECURITY_LINK", "TERM_CONDITIONS", "WHY_WOLTA", "FAQ_LINK", "PROTECT_LINK", "GET_A_VOLTA_PRIVATE_NUMBER_LINK",
    "FORGOT_PASSWORD_LINK", "REG_WEB_PAGE_URL", "VOLTA_PAY"};

#define COUNT(a) ((int) (sizeof(a) / sizeof((a)[0])))

/* the certificate pin in XTrustManager's format: upper-case hex pairs joined by ':' */
static char *pin_format(char *v) {
    buf_t b = {0};
    int n = 0;
    for (char *p = v; *p; p++) {
        if (!isxdigit((unsigned char) *p)) continue;
        char c = (char) toupper((unsigned char) *p);
        if (n && n % 2 == 0) buf_add(&b, ":", 1);
        buf_add(&b, &c, 1);
        n++;
    }
    free(v);
    return buf_take(&b);
}

JNI(jstring, getUrlByType)(ARGS, jint type) {
    (void) cls;
    char *base, *out = NULL, host[256] = "";
    const char *name;
    buf_t b = {0};
    if (type < 0 || type >= COUNT(URL_TYPES)) return new_jstr(e, "");
    name = URL_TYPES[type];
    for (int i = 0; i < COUNT(PLAIN); i++)
        if (!strcmp(name, PLAIN[i][0])) return new_jstr(e, PLAIN[i][1]);
    if (!strcmp(name, "S_S")) {
        char *pin = setting(e, "BACKEND_CERT_SHA256", "backend.cert.sha256");
        jstring r = new_jstr(e, pin ? (pin = pin_format(pin)) : "");
        free(pin);
        return r;
    }
    base = setting(e, "BACKEND_URL", "backend.url");
    if (!base) return new_jstr(e, "");   /* no backend configured: no address at all */
    while (*base && base[strlen(base) - 1] == '/') base[strlen(base) - 1] = 0;
    if (!strcmp(name, "SERVER") || !strcmp(name, "PROTIME_SIP") || !strcmp(name, "HOST_NAME")) {
        const char *h = strstr(base, "://");
        snprintf(host, sizeof host, "%s", h ? h + 3 : base);
        host[strcspn(host, ":/")] = 0;
        out = strdup(host);
    } else if (!strcmp(name, "NETWORKS_LINK") || !strcmp(name, "SERVICES_LINK")) {
        buf_str(&b, base);
        buf_str(&b, name[0] == 'N' ? "/web/networks" : "/web/services");
    } else {
        const char *dir = "/api/";
        for (int i = 0; i < COUNT(WEB); i++)
            if (!strcmp(name, WEB[i])) dir = "/web/";
        buf_str(&b, base);
        buf_str(&b, dir);
        if (strcmp(name, "BASE_LINK")) buf_str(&b, name);
    }
    if (!out) out = buf_take(&b);
    jstring r = new_jstr(e, out);
    free(out);
    free(base);
    return r;
}

JNI(jboolean, isTestingMode)(ARGS) { (void) e; (void) cls; return JNI_FALSE; }

JNI(jboolean, isWriteLogToFile)(ARGS) { (void) e; (void) cls; return JNI_FALSE; }

JNI(void, init)(ARGS, jstring file_path, jstring log_type) {
    char *p = jstr(e, file_path);
    (void) log_type;
    bind_class(e, cls);
    st_lock();
    snprintf(g_st.data_dir, sizeof g_st.data_dir, "%s", p ? p : "");
    st_unlock();
    free(p);
}

/* seconds: the time the current key was made, or now for a new key */
JNI(jlong, getEncriptionKey)(ARGS, jboolean is_new) {
    (void) e; (void) cls;
    return is_new ? (jlong) time(NULL) : (jlong) g_st.key_time;
}

/* ---------- registration ---------- */

static void do_register(void) {
    char self[128];
    me(self, sizeof self);
    if (!*self) {
        ev_rtmp(REG_FAIL, NULL, NULL, "no user to register", 0);
        return;
    }
    st_lock();
    g_st.connected = 1;
    g_st.registrations++;
    g_st.last_packet_ms = now_ms();
    st_unlock();
    ev_rtmp(TCP_CONNECTED, NULL, NULL, NULL, 0);
    ev_rtmp(REG_OK, NULL, self, NULL, now_ms());
    ev_rtmp(REG_OK, NULL, self, "messaging connected", now_ms()); /* then the messaging link */
}

JNI(jint, start)(ARGS, jstring login, jint sip_port, jstring name_os, jstring uuid, jstring token, jstring device_name,
                 jstring long_vers, jstring phone, jstring country_code, jstring file_path, jstring path,
                 jstring number_config, jint server_port, jint udp_port, jobject audio_settings, jint extra1,
                 jint extra2, jint extra3) {
    char *l = jstr(e, login), *t = jstr(e, token), *p = jstr(e, phone);
    (void) sip_port; (void) name_os; (void) uuid; (void) device_name; (void) long_vers; (void) country_code;
    (void) file_path; (void) path; (void) number_config; (void) server_port; (void) udp_port;
    (void) audio_settings; (void) extra1; (void) extra2; (void) extra3;
    bind_class(e, cls);
    st_lock();
    snprintf(g_st.login, sizeof g_st.login, "%s", l ? l : "");
    snprintf(g_st.token, sizeof g_st.token, "%s", t ? t : "");
    if (p && *p) snprintf(g_st.phone, sizeof g_st.phone, "%s", p);
    st_unlock();
    free(l); free(t); free(p);
    do_register();
    return 0;
}

JNI(jint, reconnect)(ARGS, jint type) {
    (void) type;
    bind_class(e, cls);
    do_register();
    return 0;
}

JNI(jint, unRegister)(ARGS, jboolean destroy) {
    (void) destroy;
    bind_class(e, cls);
    st_lock();
    g_st.connected = 0;
    st_unlock();
    ev_rtmp(UNREG_OK, NULL, NULL, NULL, 0);
    return 0;
}

JNI(jint, stop)(ARGS) {
    (void) e; (void) cls;
    st_lock();
    g_st.connected = 0;
    st_unlock();
    return 0;
}

JNI(jint, isConnected)(ARGS) { (void) e; (void) cls; return g_st.connected; }

/* while registered the stand-in is its own server, so the last packet is always fresh */
JNI(jlong, getLastPacketTime)(ARGS) {
    (void) e; (void) cls;
    st_lock();
    if (g_st.connected) g_st.last_packet_ms = now_ms();
    jlong r = g_st.last_packet_ms;
    st_unlock();
    return r;
}

JNI(jint, setAppState)(ARGS, jboolean background) { (void) e; (void) cls; g_st.background = background; return 0; }

JNI(void, onNetChange)(ARGS, jint type) { (void) e; (void) cls; g_st.net_type = type; }

/* ---------- calls ---------- */

/* 1 when the backend knows the number as a user (whose app then answers the call) */
static int is_user(JNIEnv *e, const char *num) {
    char *base = setting(e, "BACKEND_TUNNEL_URL", "backend.tunnel.url"), *reply = NULL, *body;
    buf_t b = {0};
    size_t n = 0;
    buf_str(&b, "{\"number\":");
    buf_quote(&b, num);
    buf_str(&b, "}");
    body = buf_take(&b);
    if (base && !is_self(num)) reply = http_post_json(base, "/api/IS_USER_REGISTERED", body, NULL);
    const char *v = reply ? js_get(reply, "body", &n) : NULL;
    int r = v && n == 4 && !strncmp(v, "true", 4);
    free(reply); free(body); free(base);
    return r;
}

/* the server rings the callee; a registered user's app answers: accepted, then its audio */
static char *outgoing(JNIEnv *e, jstring call_id, jstring to, int app) {
    char *id = jstr(e, call_id), *num = jstr(e, to);
    st_lock();
    g_st.call_bytes = 0;
    st_unlock();
    ev_rtmp(RESULT_CALL, id, num, NULL, 0);
    ev_rtmp(RINGING, id, num, NULL, 0);
    if (app && num && is_user(e, num)) {
        ev_rtmp(ACCEPTED, id, num, NULL, 0);
        ev_rtmp(AUDIO, id, num, NULL, 0);
    }
    free(num);
    return id;
}

JNI(jint, call)(ARGS, jstring dial, jstring call_type, jstring codecs, jstring video_codecs, jint frames,
                jstring call_id, jstring ip, jint minig, jstring email, jstring name, jstring surname, jstring image) {
    (void) call_type; (void) codecs; (void) video_codecs; (void) frames; (void) ip; (void) minig; (void) email;
    (void) name; (void) surname; (void) image;
    bind_class(e, cls);
    free(outgoing(e, call_id, dial, 1));
    return 0;
}

JNI(jint, callVoip)(ARGS, jstring dial, jstring call_type, jstring codecs, jint frames, jstring call_id,
                    jstring ip, jint minig) {
    (void) call_type; (void) codecs; (void) frames; (void) ip; (void) minig;
    bind_class(e, cls);
    free(outgoing(e, call_id, dial, 0));
    return 0;
}

static jint call_event(JNIEnv *e, jclass cls, jstring call_id, int type) {
    char *id = jstr(e, call_id);
    bind_class(e, cls);
    if (type) ev_rtmp(type, id, NULL, NULL, 0);
    free(id);
    return 0;
}

JNI(jint, acceptCall)(ARGS, jstring call_id, jstring codecs, jstring video_codecs, jstring ip, jint call_type) {
    (void) codecs; (void) video_codecs; (void) ip; (void) call_type;
    g_st.call_bytes = 0;
    call_event(e, cls, call_id, INIT_MEDIA);
    return call_event(e, cls, call_id, AUDIO);
}

JNI(jint, trying)(ARGS, jstring call_id, jstring sdp, jstring sdp_rtcp, jstring ice, jint call_type) {
    (void) sdp; (void) sdp_rtcp; (void) ice; (void) call_type;
    return call_event(e, cls, call_id, 0);
}

JNI(jint, hangupCall)(ARGS, jstring call_id) { return call_event(e, cls, call_id, RESULT_HANGUP); }

JNI(jint, declineCall)(ARGS, jstring call_id) { return call_event(e, cls, call_id, RESULT_DECLINE); }

JNI(jint, closeCall)(ARGS, jstring call_id) { return call_event(e, cls, call_id, RESULT_END); }

JNI(jint, holdCall)(ARGS, jstring call_id, jboolean hold) { return call_event(e, cls, call_id, hold ? HOLD_OK : RESUME_OK); }

JNI(jint, prepareCall)(ARGS, jstring call_id, jstring to) { (void) to; return call_event(e, cls, call_id, CALL_PREPARED); }

JNI(jint, sendDtmf)(ARGS, jstring call_id, jstring dtmf) { (void) dtmf; return call_event(e, cls, call_id, 0); }

JNI(jint, reTrying)(ARGS) { (void) e; (void) cls; return 0; }

JNI(jlong, getLastCallTrafficBytes)(ARGS) { (void) e; (void) cls; return g_st.call_bytes; }

/* ---------- media: no network media, so audio is silence and video a no-op ---------- */

JNI(jint, getAudio)(ARGS, jbyteArray data, jint count) {
    (void) cls;
    jsize n = data ? (*e)->GetArrayLength(e, data) : 0;
    if (count < n) n = count;
    if (n > 0) {
        jbyte *zero = calloc((size_t) n, 1);
        (*e)->SetByteArrayRegion(e, data, 0, n, zero);
        free(zero);
    }
    g_st.call_bytes += n;
    return n;
}

JNI(jint, getAudioRate)(ARGS) { (void) e; (void) cls; return 16000; }

/* the microphone's frames go nowhere: the traffic count grows by what was sent */
JNI(void, sendAudio)(ARGS, jbyteArray data, jint count) { (void) e; (void) cls; (void) data; g_st.call_bytes += count; }

JNI(jint, initAudioProcess)(ARGS, jint rate, jint channels) { (void) e; (void) cls; (void) rate; (void) channels; return 0; }

JNI(jint, destroyAudioProcess)(ARGS) { (void) e; (void) cls; return 0; }

JNI(jint, setSpeakerphoneOn)(ARGS, jboolean on) { (void) e; (void) cls; (void) on; return 0; }

JNI(jint, getAudioBlockCountry)(ARGS) { (void) e; (void) cls; return 0; }

JNI(jint, getVideoResoultion)(ARGS) { (void) e; (void) cls; return -1; }

JNI(void, initVideoSession)(ARGS, jint a, jint b) { (void) e; (void) cls; (void) a; (void) b; }

JNI(jint, setVideoHandler)(ARGS, jobject callback) { (void) e; (void) cls; (void) callback; return 0; }

JNI(jint, startVideo)(ARGS) { (void) e; (void) cls; return 0; }

JNI(jint, stopVideo)(ARGS) { (void) e; (void) cls; return 0; }

JNI(jint, videoOn)(ARGS, jboolean on) { (void) e; (void) cls; (void) on; return 0; }

JNI(jint, onVideoPause)(ARGS, jboolean paused) { (void) e; (void) cls; (void) paused; return 0; }

/* no blur without the platform's bitmap library: the bitmap comes back as it was */
JNI(jobject, blurBitmap)(ARGS, jobject bmp, jint w, jint h, jint r, jint pass, jint mode) {
    (void) e; (void) cls; (void) w; (void) h; (void) r; (void) pass; (void) mode;
    return bmp;
}

/* ---------- messages ---------- */

JNI(jint, sendMessage)(ARGS, jbyteArray message, jbyteArray post_data) {
    size_t n = 0, tn = 0;
    char *m = jbytes(e, message, &n), *t = jbytes(e, post_data, &tn);
    bind_class(e, cls);
    if (m) {
        receipt(m, SERVER_RECEIVED, 0);
        hand_on(e, m, n, TXT_MESSAGE, 0, t, tn);
    }
    free(m);
    free(t);
    return m ? 0 : -1;
}

JNI(jint, sendOutSms)(ARGS, jbyteArray data) {
    char *m = jbytes(e, data, NULL);
    bind_class(e, cls);
    if (m) receipt(m, SERVER_RECEIVED, 0);
    free(m);
    return m ? 0 : -1;
}

static char *map_get(JNIEnv *e, jobject map, const char *key) {
    jclass c = (*e)->FindClass(e, "java/util/Map");
    jmethodID get = (*e)->GetMethodID(e, c, "get", "(Ljava/lang/Object;)Ljava/lang/Object;");
    jstring k = (*e)->NewStringUTF(e, key);
    jobject v = (*e)->CallObjectMethod(e, map, get, k);
    char *r = NULL;
    if (v) {
        jclass oc = (*e)->FindClass(e, "java/lang/Object");
        jstring s = (*e)->CallObjectMethod(e, v, (*e)->GetMethodID(e, oc, "toString", "()Ljava/lang/String;"));
        r = jstr(e, s);
    }
    return r;
}

/* a batch envelope: msgId, to, msgType and msgInfo = {"messages": [...], "statuses": [...]} */
JNI(jint, sendMessageBatch)(ARGS, jobject map) {
    char *id, *info;
    size_t n;
    const char *v, *arr;
    bind_class(e, cls);
    if (!map) return -1;
    id = map_get(e, map, "msgId");
    info = map_get(e, map, "msgInfo");
    id_receipt(id);
    if (info && (arr = js_get(info, "messages", &n)))
        for (int i = 0; (v = js_item(arr, i, &n)); i++) hand_on(e, v, n, TXT_MESSAGE, 0, NULL, 0);
    if (info && (arr = js_get(info, "statuses", &n)))
        for (int i = 0; (v = js_item(arr, i, &n)); i++) {
            char *st = strndup(v, n), *status = js_string(st, "status");
            int seen = status && !strcmp(status, "seen");
            hand_on(e, v, n, seen ? INST_MESSAGE : TXT_DELIVERED, seen ? I_SEEN : 0, NULL, 0);
            free(status);
            free(st);
        }
    free(id);
    free(info);
    return 0;
}

static jint status_packet(JNIEnv *e, jclass cls, jstring json, int rtype, int rinst, int type, int inst) {
    char *j = jstr(e, json);
    bind_class(e, cls);
    if (!j) return -1;
    receipt(j, rtype, rinst);
    hand_on(e, j, strlen(j), type, inst, NULL, 0);
    free(j);
    return 0;
}

JNI(jint, sendDeliveryMessage)(ARGS, jstring json) {
    return status_packet(e, cls, json, DELIVERY_RESPONSE, 0, TXT_DELIVERED, 0);
}

JNI(jint, sendMessageSeen)(ARGS, jstring json) {
    return status_packet(e, cls, json, INST_RESULT, I_SEEN, INST_MESSAGE, I_SEEN);
}

JNI(jint, sendPartMessage)(ARGS, jstring json) {
    return status_packet(e, cls, json, SERVER_RECEIVED, 0, PART_MESSAGE, 0);
}

/* acknowledgements to the server: nothing comes back */
JNI(jint, messageProcessEnd)(ARGS, jstring id) { (void) e; (void) cls; return id ? 0 : -1; }

JNI(jint, messageSeenAck)(ARGS, jstring id) { (void) e; (void) cls; return id ? 0 : -1; }

JNI(jint, sendDeliveryForMyMessageFromOtherDevice)(ARGS, jstring id) { (void) e; (void) cls; return id ? 0 : -1; }

JNI(jint, sendUserStatus)(ARGS, jstring json) { (void) e; (void) cls; return json ? 0 : -1; }

JNI(jint, sendTyping)(ARGS, jstring json, jboolean typing) {
    char *j = jstr(e, json);
    bind_class(e, cls);
    if (!j) return -1;
    hand_on(e, j, strlen(j), INST_MESSAGE, typing ? I_COMPOSING : I_PAUSED, NULL, 0);
    free(j);
    return 0;
}

/* numbers joined by ';' -> the server's status list, one entry per number, from who is connected at the backend */
JNI(jint, sendStatusNumberList)(ARGS, jstring numbers) {
    char *s = jstr(e, numbers);
    buf_t b = {0};
    bind_class(e, cls);
    if (!s) return -1;
    buf_str(&b, "{\"numbers\":");
    buf_quote(&b, s);
    buf_str(&b, "}");
    char *body = buf_take(&b), *out = relay_post(e, "/relay/status", body);
    if (out && *out == '[') chat_text(STATUS_LIST, 0, out);
    free(out);
    free(body);
    free(s);
    return 0;
}

/* ---------- groups: the server answers each command with its result, carrying the request ---------- */

/* the server's rooms: each member with its MemberRole ordinal (0 member, 1 admin, 2 owner) and the
 * permission flags by GroupCommand ordinal (0 all admins, 2 edit avatar, 3 edit name, 4 add member) */
typedef struct { char uid[128], title[256], num[64][64]; int role[64], n, flag[5]; } room_t;
static room_t g_rooms[64];
static int g_nrooms;

/* under st_lock: the room, made on first sight with its sender as owner and all members admins */
static room_t *room_get(const char *uid, const char *owner) {
    for (int i = 0; i < g_nrooms; i++)
        if (!strcmp(g_rooms[i].uid, uid)) return &g_rooms[i];
    if (g_nrooms == 64) return NULL;
    room_t *r = memset(&g_rooms[g_nrooms++], 0, sizeof(room_t));
    snprintf(r->uid, sizeof r->uid, "%s", uid);
    snprintf(r->num[0], sizeof r->num[0], "%s", owner);
    r->role[0] = 2;
    r->n = 1;
    r->flag[0] = 1;
    return r;
}

/* gives each number listed under key the role; keep leaves numbers already in the room as they are */
static void room_set(room_t *r, const char *json, const char *key, int role, int keep) {
    size_t n, m;
    const char *arr = js_get(json, key, &n), *v;
    for (int i = 0; arr && (v = js_item(arr, i, &m)); i++) {
        char *num = js_unquote(v, m);
        int j = 0;
        while (j < r->n && strcmp(r->num[j], num)) j++;
        if (j == r->n && j < 64) {
            snprintf(r->num[j], sizeof r->num[j], "%s", num);
            r->n++;
            r->role[j] = role;
        } else if (j < r->n && !keep) {
            r->role[j] = role;
        }
        free(num);
    }
}

static int js_int(const char *obj, const char *key) {
    size_t n;
    const char *v = js_get(obj, key, &n);
    return v ? atoi(v) : -1;
}

/* the room as the server tells it to its members (SignalingGroupInfo) */
static char *room_info(const room_t *r, const char *request_id, const char *from) {
    static const char *const KEY[] = {"members", "admins", "owners"};
    char tail[160];
    buf_t b = {0};
    buf_str(&b, "{\"roomUid\":");
    buf_quote(&b, r->uid);
    buf_str(&b, ",\"title\":");
    buf_quote(&b, r->title);
    buf_str(&b, ",\"from\":");
    buf_quote(&b, from);
    buf_str(&b, ",\"requestId\":");
    buf_quote(&b, request_id ? request_id : "");
    for (int k = 0; k < 3; k++) {
        buf_str(&b, ",\"");
        buf_str(&b, KEY[k]);
        buf_str(&b, "\":[");
        for (int i = 0, c = 0; i < r->n; i++)
            if (r->role[i] == k) {
                if (c++) buf_str(&b, ",");
                buf_quote(&b, r->num[i]);
            }
        buf_str(&b, "]");
    }
    snprintf(tail, sizeof tail, ",\"allAdmins\":%d,\"memberEditAvatar\":%d,\"memberEditName\":%d,\"memberAddMember\":%d}",
             r->flag[0], r->flag[2], r->flag[3], r->flag[4]);
    buf_str(&b, tail);
    return buf_take(&b);
}

static jint group_cmd(JNIEnv *e, jclass cls, jstring data, int inst) {
    /* the InstMessageType a room's members get for each GroupCommand of a role or settings request */
    static const int ROLE_EVENT[] = {32, 31, 29, 28, 30};
    char self[128], *d = jstr(e, data), *m, *uid, *title, *info = NULL;
    int cmd = -1;
    bind_class(e, cls);
    if (!d) return -1;
    me(self, sizeof self);
    m = js_with_from(d, strlen(d), self);
    chat_text(INST_RESULT, inst, m);
    if ((uid = js_string(d, "roomUid"))) {
        st_lock();
        room_t *r = room_get(uid, self);
        if (r && (title = js_string(d, "title"))) {
            snprintf(r->title, sizeof r->title, "%s", title);
            free(title);
        }
        if (r && inst == I_GROUP_CREATE) { /* then the new room is told to its members, its maker too */
            room_set(r, d, "members", 0, 0);
            room_set(r, d, "admins", 1, 0);
            info = room_info(r, NULL, self);
            cmd = inst;
        }
        if (r && inst == I_GROUP_INVITE) room_set(r, d, "members", 0, 1);
        if (r && inst == I_GROUP_ROLE && (cmd = js_int(d, "command")) >= 0 && cmd < 5) {
            if (cmd == 1) room_set(r, d, "members", js_int(d, "role"), 0);
            else r->flag[cmd] = cmd ? js_int(d, "state") : js_int(d, "role") == 1;
            char *id = js_string(d, "requestId");
            info = room_info(r, id, self);
            free(id);
        }
        if (r && (inst == I_GROUP_ROLE_LEAVE || inst == I_GROUP_DELETE)) {
            /* told with the named member made owner (the sender, still listed, is dropped by the app on
             * this answer), then the sender leaves; a deleted room is told as it was */
            char *num = js_string(d, "number"), *id = js_string(d, "requestId");
            for (int j = 0; j < r->n; j++)
                if (num && !strcmp(r->num[j], num)) r->role[j] = 2;
            info = room_info(r, id, self);
            for (int j = 0; j < r->n; j++)
                if (inst == I_GROUP_ROLE_LEAVE && !strcmp(r->num[j], self)) r->role[j] = -1;
            cmd = inst;
            free(num);
            free(id);
        }
        st_unlock();
        if (info) {
            int event = cmd < 5 ? ROLE_EVENT[cmd] : cmd;
            chat_text(INST_MESSAGE, event, info);
            relay_send(e, uid, INST_MESSAGE, event, info); /* and to its other members */
        }
        free(info);
        free(uid);
    }
    free(m);
    free(d);
    return 0;
}

JNI(jint, sendCreateGroup)(ARGS, jstring s) { return group_cmd(e, cls, s, I_GROUP_CREATE); }

JNI(jint, sendChatGroupINFO)(ARGS, jstring s) { return group_cmd(e, cls, s, I_GROUP_INFO); }

JNI(jint, sendInviteMembersToJoinGroup)(ARGS, jstring s) { return group_cmd(e, cls, s, I_GROUP_INVITE); }

JNI(jint, sendKickMemberFromGroup)(ARGS, jstring s) { return group_cmd(e, cls, s, I_GROUP_KICK); }

JNI(jint, sendLeaveFromGroup)(ARGS, jstring s) { return group_cmd(e, cls, s, I_GROUP_LEAVE); }

JNI(jint, sendChangeGroupName)(ARGS, jstring s) { return group_cmd(e, cls, s, I_GROUP_NAME); }

JNI(jint, sendChangeGroupAvatar)(ARGS, jstring s) { return group_cmd(e, cls, s, I_GROUP_AVATAR); }

JNI(void, changeRoles)(ARGS, jstring s) { group_cmd(e, cls, s, I_GROUP_ROLE); }

JNI(void, sendChangeRoleAndLeave)(ARGS, jstring s) { group_cmd(e, cls, s, I_GROUP_ROLE_LEAVE); }

JNI(void, sendDeleteSupperGroup)(ARGS, jstring s) { group_cmd(e, cls, s, I_GROUP_DELETE); }

/* ---------- conference settings: server receipt, then the command's result with the room data ---------- */

/* the room's events (SignalingEventType group_call_event_*): their room data carries the new state */
enum { ROOM_MUTE = 455, ROOM_MUTE_ALL = 456, ROOM_INITIATOR = 457 };

static void mute_item(buf_t *b, const char *num, const char *mute, int more) {
    buf_str(b, more ? ",{\"number\":" : "{\"number\":");
    buf_quote(b, num);
    buf_str(b, ",\"status\":");
    buf_quote(b, mute);
    buf_str(b, "}");
}

/* {roomName, callId, initiator: the one named, else the sender, participantMuteMap?: the number named, else every member of the group's room} */
static char *room_data(const char *d) {
    char self[128], *room = js_string(d, "roomName"), *id = js_string(d, "callId"), *init = js_string(d, "initiator"),
         *mute = js_string(d, "mute"), *num = js_string(d, "number");
    buf_t b = {0};
    buf_str(&b, "{\"roomName\":");
    buf_quote(&b, room ? room : "");
    buf_str(&b, ",\"callId\":");
    buf_quote(&b, id ? id : "");
    me(self, sizeof self);
    buf_str(&b, ",\"initiator\":");
    buf_quote(&b, init ? init : self);
    if (mute) {
        buf_str(&b, ",\"participantMuteMap\":[");
        if (num) mute_item(&b, num, mute, 0);
        st_lock();
        for (int i = 0; !num && room && i < g_nrooms; i++)
            for (int j = 0; !strcmp(g_rooms[i].uid, room) && j < g_rooms[i].n; j++) mute_item(&b, g_rooms[i].num[j], mute, j);
        st_unlock();
        buf_str(&b, "]");
    }
    buf_str(&b, "}");
    free(room); free(id); free(init); free(mute); free(num);
    return buf_take(&b);
}

static void conf_cmd(JNIEnv *e, jclass cls, jstring data, int type) {
    char *d = jstr(e, data), *r;
    bind_class(e, cls);
    if (!d) return;
    receipt(d, SERVER_RECEIVED, 0);
    r = type >= ROOM_MUTE ? room_data(d) : strdup(d);
    if (type) ev_chat(type, 0, d, strlen(d), r, strlen(r), NULL, 0);
    free(r);
    free(d);
}

JNI(void, sendMuteConference)(ARGS, jstring s) { conf_cmd(e, cls, s, ROOM_MUTE); }

JNI(void, sendMuteAllConference)(ARGS, jstring s) { conf_cmd(e, cls, s, ROOM_MUTE_ALL); }

JNI(void, sendChangeInitiatorConference)(ARGS, jstring s) { conf_cmd(e, cls, s, ROOM_INITIATOR); }

JNI(void, sendCancelMember)(ARGS, jstring s) { conf_cmd(e, cls, s, CONF_CANCEL); }

JNI(void, sendConfCallExistenceInGroup)(ARGS, jstring s) { conf_cmd(e, cls, s, CONF_EXISTING); }

JNI(void, holdUnholdConferenceCall)(ARGS, jstring msg_id, jstring room, jstring call_id, jobject hold) {
    char *id = jstr(e, msg_id);
    (void) room; (void) call_id; (void) hold;
    bind_class(e, cls);
    id_receipt(id);
    free(id);
}

/* the server opens the group's call and calls its initiator in: an incoming call from "<initiator>/<group>" */
JNI(jint, sendCreateConference)(ARGS, jstring key, jboolean video) {
    char self[128], id[64], *room = jstr(e, key);
    buf_t b = {0};
    (void) video;
    bind_class(e, cls);
    if (!room) return -1;
    me(self, sizeof self);
    snprintf(id, sizeof id, "conf%lld", now_ms());
    buf_str(&b, self);
    buf_str(&b, "/");
    buf_str(&b, room);
    char *from = buf_take(&b);
    ev_rtmp(INCOMING, id, from, NULL, 0);
    free(from);
    free(room);
    return 0;
}

/* the server rings the added members; their answers come as the members' own call messages */
JNI(void, sendAddConfMember)(ARGS, jstring s) { conf_cmd(e, cls, s, 0); }

/* ---------- HTTP through the signalling connection: forwarded to the backend stand-in's tunnel ---------- */

typedef struct { char *base, *path, *body, *number, *ref, *id; } req_t;

static void req_free(req_t *r) {
    free(r->base); free(r->path); free(r->body); free(r->number); free(r->ref); free(r->id); free(r);
}

static req_t *req_new(JNIEnv *e) {
    req_t *r = calloc(1, sizeof *r);
    r->base = setting(e, "BACKEND_TUNNEL_URL", "backend.tunnel.url");
    st_lock();
    r->number = strdup(*g_st.login ? g_st.login : g_st.phone);
    st_unlock();
    return r;
}

static void *http_thread(void *arg) {
    req_t *r = arg;
    char *answer = r->base ? http_post_json(r->base, r->path, r->body, r->number) : NULL;
    ev_service(r->ref, answer ? answer : "");
    free(answer);
    req_free(r);
    return NULL;
}

JNI(jint, httpRequest)(ARGS, jstring type, jstring url, jstring json) {
    req_t *r = req_new(e);
    char *u = jstr(e, url);
    bind_class(e, cls);
    r->ref = jstr(e, type);
    r->path = strdup(u ? url_path(u) : "/");
    r->body = jstr(e, json);
    if (!r->body) r->body = strdup("{}");
    if (!r->ref) r->ref = strdup("");
    free(u);
    run_detached(http_thread, r);
    return 0;
}

/* signed URLs for file parts: the answer's "body" list goes back as a transfer-paths event */
static void *paths_thread(void *arg) {
    req_t *r = arg;
    char *answer = r->base ? http_post_json(r->base, r->path, r->body, r->number) : NULL;
    size_t n = 0;
    const char *urls = answer ? js_get(answer, "body", &n) : NULL;
    buf_t b = {0};
    buf_str(&b, "{\"id\":");
    buf_quote(&b, r->id);
    buf_str(&b, ",\"urls\":");
    if (urls && *urls == '[') buf_add(&b, urls, n); else buf_str(&b, "null");
    buf_str(&b, "}");
    char *m = buf_take(&b);
    chat_text(TRANSFER_PATHS, 0, m);
    free(m);
    free(answer);
    req_free(r);
    return NULL;
}

static char *call_str(JNIEnv *e, jobject o, const char *getter) {
    jclass c = (*e)->GetObjectClass(e, o);
    jmethodID m = (*e)->GetMethodID(e, c, getter, "()Ljava/lang/String;");
    if (!m) { (*e)->ExceptionClear(e); return NULL; }
    return jstr(e, (*e)->CallObjectMethod(e, o, m));
}

/* TransferFilePathsInfo: id, bucket, method (FileTransferPathsMethod: get 0, put 1, delete 2), urls */
JNI(jint, getTransferFilePaths)(ARGS, jobject info) {
    static const char *const METHODS[] = {"GET", "PUT", "DELETE"};
    req_t *r;
    jclass c;
    jmethodID m;
    jint method = 0;
    jobjectArray urls = NULL;
    buf_t list = {0}, body = {0};
    bind_class(e, cls);
    if (!info) return -1;
    r = req_new(e);
    r->id = call_str(e, info, "getId");
    char *bucket = call_str(e, info, "getBucket");
    c = (*e)->GetObjectClass(e, info);
    if ((m = (*e)->GetMethodID(e, c, "getMethod", "()I"))) method = (*e)->CallIntMethod(e, info, m);
    else (*e)->ExceptionClear(e);
    if ((m = (*e)->GetMethodID(e, c, "getUrls", "()[Ljava/lang/String;"))) urls = (*e)->CallObjectMethod(e, info, m);
    else (*e)->ExceptionClear(e);
    buf_str(&list, "[");
    for (jsize i = 0, n = urls ? (*e)->GetArrayLength(e, urls) : 0; i < n; i++) {
        char *u = jstr(e, (*e)->GetObjectArrayElement(e, urls, i));
        if (i) buf_str(&list, ",");
        if (u) buf_quote(&list, u); else buf_str(&list, "null");
        free(u);
    }
    buf_str(&list, "]");
    char *paths = buf_take(&list);
    buf_str(&body, "{\"bucket\":");
    buf_quote(&body, bucket ? bucket : "");
    buf_str(&body, ",\"method\":");
    buf_quote(&body, METHODS[method >= 0 && method < 3 ? method : 0]);
    buf_str(&body, ",\"pathList\":");
    buf_quote(&body, paths);
    buf_str(&body, "}");
    r->body = buf_take(&body);
    r->path = strdup("/api/GET_SIGNED_URL_LIST");
    if (!r->id) r->id = strdup("");
    free(paths);
    free(bucket);
    run_detached(paths_thread, r);
    return 0;
}

/* ---------- end-to-end keys: random key pairs (33-byte public with type byte 5, 32-byte private) ---------- */

#define PAIR 65
static struct { unsigned char id[PAIR], sg[PAIR], ss[PAIR], sig[64]; int reg, sg_id, ss_id, have; } K;

static void new_pair(unsigned char *p) { p[0] = 5; rand_bytes(p + 1, PAIR - 1); }

static void make_keys(void) {
    unsigned char r[12];
    new_pair(K.id); new_pair(K.sg); new_pair(K.ss);
    rand_bytes(K.sig, sizeof K.sig);
    rand_bytes(r, sizeof r);
    K.reg = 1 + (int) ((r[0] | r[1] << 8) % 16380);
    K.sg_id = 1 + (int) ((r[2] | r[3] << 8 | r[4] << 16) % 0xFFFFFE);
    K.ss_id = 1 + (int) ((r[5] | r[6] << 8 | r[7] << 16) % 0xFFFFFE);
    K.have = 1;
    g_st.key_time = time(NULL);
}

static jbyteArray key_part(JNIEnv *e, unsigned char *pair, int part) {
    if (!K.have) make_keys();
    return part == 0 ? new_jbytes(e, pair, 33) : part == 1 ? new_jbytes(e, pair + 33, 32) : new_jbytes(e, pair, PAIR);
}

JNI(jbyteArray, getIdentityKeyPublic)(ARGS) { (void) cls; return key_part(e, K.id, 0); }
JNI(jbyteArray, getIdentityKeyPrivate)(ARGS) { (void) cls; return key_part(e, K.id, 1); }
JNI(jbyteArray, getIdentityKeyPairData)(ARGS) { (void) cls; return key_part(e, K.id, 2); }
JNI(jbyteArray, getSignedKeyPublic)(ARGS) { (void) cls; return key_part(e, K.sg, 0); }
JNI(jbyteArray, getSignedKeyPrivate)(ARGS) { (void) cls; return key_part(e, K.sg, 1); }
JNI(jbyteArray, getSignedKeyPairData)(ARGS) { (void) cls; return key_part(e, K.sg, 2); }
JNI(jbyteArray, getSessionKeyPublic)(ARGS) { (void) cls; return key_part(e, K.ss, 0); }
JNI(jbyteArray, getSessionKeyPrivate)(ARGS) { (void) cls; return key_part(e, K.ss, 1); }
JNI(jbyteArray, getSessionKeyPairData)(ARGS) { (void) cls; return key_part(e, K.ss, 2); }

JNI(jbyteArray, getSignedPreKeySignature)(ARGS) {
    (void) cls;
    if (!K.have) make_keys();
    return new_jbytes(e, K.sig, sizeof K.sig);
}

JNI(jint, getRegistrationId)(ARGS) { (void) e; (void) cls; if (!K.have) make_keys(); return K.reg; }
JNI(jint, getSignedPreKeyId)(ARGS) { (void) e; (void) cls; if (!K.have) make_keys(); return K.sg_id; }
JNI(jint, getSessionPreKeyId)(ARGS) { (void) e; (void) cls; if (!K.have) make_keys(); return K.ss_id; }

static void keys_set(JNIEnv *e, jobject u, const char *name, unsigned char *pair) {
    char sig[64];
    jclass c = (*e)->GetObjectClass(e, u);
    snprintf(sig, sizeof sig, "set%s", name);
    jmethodID m = (*e)->GetMethodID(e, c, sig, "([B)V");
    if (m) (*e)->CallVoidMethod(e, u, m, new_jbytes(e, pair, PAIR)); else (*e)->ExceptionClear(e);
    snprintf(sig, sizeof sig, "set%s_len", name);
    m = (*e)->GetMethodID(e, c, sig, "(I)V");
    if (m) (*e)->CallVoidMethod(e, u, m, (jint) PAIR); else (*e)->ExceptionClear(e);
}

static void keys_get(JNIEnv *e, jobject u, const char *name, unsigned char *pair) {
    char sig[64];
    size_t n = 0;
    jclass c = (*e)->GetObjectClass(e, u);
    snprintf(sig, sizeof sig, "get%s", name);
    jmethodID m = (*e)->GetMethodID(e, c, sig, "()[B");
    if (!m) { (*e)->ExceptionClear(e); return; }
    char *p = jbytes(e, (*e)->CallObjectMethod(e, u, m), &n);
    if (p && n == PAIR) memcpy(pair, p, PAIR);
    free(p);
}

/* fresh keys, handed to the caller's UserSecurityKeys */
JNI(jint, CreateKeys)(ARGS, jobject u) {
    (void) cls;
    if (!u) return -1;
    make_keys();
    keys_set(e, u, "Identity_key_pair", K.id);
    keys_set(e, u, "Signed_pre_key", K.sg);
    keys_set(e, u, "Session_key_pair", K.ss);
    jmethodID m = (*e)->GetMethodID(e, (*e)->GetObjectClass(e, u), "setRegistration_id", "(I)V");
    if (m) (*e)->CallVoidMethod(e, u, m, (jint) K.reg); else (*e)->ExceptionClear(e);
    return 0;
}

/* keys stored earlier by the app become the current ones */
JNI(void, SetKeys)(ARGS, jobject u) {
    (void) cls;
    if (!u) return;
    if (!K.have) make_keys();
    keys_get(e, u, "Identity_key_pair", K.id);
    keys_get(e, u, "Signed_pre_key", K.sg);
    keys_get(e, u, "Session_key_pair", K.ss);
    jmethodID m = (*e)->GetMethodID(e, (*e)->GetObjectClass(e, u), "getRegistration_id", "()I");
    if (m) { jint r = (*e)->CallIntMethod(e, u, m); if (r) K.reg = r; } else (*e)->ExceptionClear(e);
}

JNI(jint, InitManager)(ARGS, jstring path, jint country, jstring phone) {
    char *p = jstr(e, phone);
    (void) path; (void) country;
    bind_class(e, cls);
    st_lock();
    if (p && *p) snprintf(g_st.phone, sizeof g_st.phone, "%s", p);
    st_unlock();
    free(p);
    return 0;
}

/* a session key that both ends derive alike: from the two numbers */
static void session_key(JNIEnv *e, jstring peer, unsigned char out[32]) {
    char self[128], *p = jstr(e, peer);
    me(self, sizeof self);
    pair_key(self, p ? p : "", out);
    free(p);
}

JNI(jbyteArray, CreatSession)(ARGS, jstring login, jobject u, jobject send_keys) {
    unsigned char k[32];
    (void) cls; (void) u; (void) send_keys;
    session_key(e, login, k);
    return new_jbytes(e, k, sizeof k);
}

JNI(jobject, receivingSession)(ARGS, jstring login, jbyteArray identity, jbyteArray signed_key, jbyteArray ephemeral,
                               jobject u) {
    unsigned char k[32];
    (void) cls; (void) signed_key; (void) ephemeral; (void) u;
    session_key(e, login, k);
    jclass c = (*e)->FindClass(e, "com/zalrebex/project/core/endtoend/SecurityKey");
    if (!c) return NULL;
    jobject o = (*e)->NewObject(e, c, (*e)->GetMethodID(e, c, "<init>", "(Ljava/lang/Object;I)V"),
                                new_jbytes(e, k, sizeof k), (jint) sizeof k);
    (*e)->CallVoidMethod(e, o, (*e)->GetMethodID(e, c, "setKeyID", "(Ljava/lang/String;)V"), login);
    (*e)->CallVoidMethod(e, o, (*e)->GetMethodID(e, c, "setOKeyPublic", "([B)V"), identity);
    return o;
}

/* ciphertext = 8-byte random nonce, then the text XORed with a stream keyed by the session key */
static jbyteArray seal(JNIEnv *e, const char *text, size_t n, jbyteArray key) {
    size_t kl = 0;
    char *k = jbytes(e, key, &kl);
    unsigned char *out = malloc(n + 8);
    rand_bytes(out, 8);
    memcpy(out + 8, text, n);
    xor_stream((unsigned char *) (k ? k : ""), kl, out, out + 8, n);
    jbyteArray r = new_jbytes(e, out, n + 8);
    free(out);
    free(k);
    return r;
}

JNI(jobject, encryptMassage)(ARGS, jstring message, jint peer, jstring posted_id, jbyteArray key, jint reg) {
    char *m = jstr(e, message);
    (void) cls; (void) peer; (void) posted_id; (void) reg;
    if (!m) return NULL;
    jbyteArray r = seal(e, m, strlen(m), key);
    free(m);
    return r;
}

JNI(jobject, encryptMassageWithByteArray)(ARGS, jbyteArray message, jint peer, jstring posted_id, jbyteArray key, jint reg) {
    size_t n = 0;
    char *m = jbytes(e, message, &n);
    (void) cls; (void) peer; (void) posted_id; (void) reg;
    if (!m) return NULL;
    jbyteArray r = seal(e, m, n, key);
    free(m);
    return r;
}

JNI(jobject, decryptMassage)(ARGS, jbyteArray message, jint sender, jstring peer, jbyteArray key, jint reg, jobject u) {
    size_t n = 0, kl = 0;
    char *m = jbytes(e, message, &n), *k = jbytes(e, key, &kl);
    (void) cls; (void) sender; (void) peer; (void) reg; (void) u;
    jbyteArray r = NULL;
    if (m && n >= 8) {
        xor_stream((unsigned char *) (k ? k : ""), kl, (unsigned char *) m, (unsigned char *) m + 8, n - 8);
        r = new_jbytes(e, m + 8, n - 8);
    }
    free(m);
    free(k);
    return r;
}
