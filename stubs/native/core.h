/* Stand-in for the app's native core library "projectcore" (outside code that can't be had):
 * declarations shared by core.c (JVM glue, event thread, JSON, HTTP, keys) and natives.c (the JNI
 * methods of com.zalrebex.project.core.wrapper.ProjectWrapper). */
#ifndef PROJECTCORE_CORE_H
#define PROJECTCORE_CORE_H

#include <jni.h>
#include <stddef.h>
#include <stdint.h>

/* growing text buffer */
typedef struct { char *p; size_t n, cap; } buf_t;
void buf_add(buf_t *b, const char *s, size_t n);
void buf_str(buf_t *b, const char *s);
void buf_quote(buf_t *b, const char *s);   /* appends s as a JSON string literal */
char *buf_take(buf_t *b);                  /* NUL-terminated, caller frees */

/* minimal JSON reading: raw value spans inside a text */
const char *js_get(const char *obj, const char *key, size_t *len);
const char *js_item(const char *arr, int i, size_t *len);
char *js_unquote(const char *v, size_t len);          /* string value unescaped, else raw copy */
char *js_string(const char *obj, const char *key);    /* NULL when absent */
char *js_with_from(const char *obj, size_t len, const char *from); /* adds "from" when absent */

/* shared state, guarded by st_lock()/st_unlock() */
typedef struct {
    char login[128], phone[64], token[256], data_dir[512];
    int connected, background, net_type, registrations;
    long long last_packet_ms, key_time, call_bytes;
} state_t;
extern state_t g_st;
void st_lock(void);
void st_unlock(void);
int is_self(const char *number);
long long now_ms(void);

/* strings between Java and C (UTF-8) */
char *jstr(JNIEnv *e, jstring s);                      /* NULL for null, caller frees */
jstring new_jstr(JNIEnv *e, const char *s);
char *jbytes(JNIEnv *e, jbyteArray a, size_t *len);    /* NUL-terminated copy */
jbyteArray new_jbytes(JNIEnv *e, const void *p, size_t n);
char *setting(JNIEnv *e, const char *env_name, const char *prop_name); /* env, then System property */
void bind_class(JNIEnv *e, jclass wrapper);

/* events raised back into ProjectWrapper from the event thread, in order */
void ev_rtmp(int type, const char *call_id, const char *number, const char *msg_type, long long reg_time);
void ev_chat(int type, int inst, const char *msg, size_t msg_len, const char *json, size_t json_len,
             const char *thumb, size_t thumb_len);
void ev_service(const char *type, const char *json);
#define REPLY_RTT_MS 300
void ev_chat_reply(int type, int inst, const char *msg, size_t msg_len); /* after REPLY_RTT_MS */

/* plain HTTP POST of a JSON body to base + path (the backend stand-in's tunnel); body or NULL */
char *http_post_json(const char *base, const char *path, const char *body, const char *number);
const char *url_path(const char *url);
void run_detached(void *(*fn)(void *), void *arg);

/* the relay between users at the backend stand-in (as a signalling server): posts a JSON body to the
 * tunnel's path as the signed-in number, answer or NULL; relay_send hands one packet to another number */
char *relay_post(JNIEnv *e, const char *path, const char *body);
void relay_send(JNIEnv *e, const char *to, int type, int inst, const char *packet);

/* keys and the keyed stream used by the end-to-end stand-in */
void rand_bytes(unsigned char *p, size_t n);
void xor_stream(const unsigned char *key, size_t klen, const unsigned char nonce[8], unsigned char *p, size_t n);
void pair_key(const char *a, const char *b, unsigned char out[32]);

#endif
