/*
 * liblansender_android: the native side of com.belrilin.lansender.NativeCore.
 *
 * - Keys: X25519 identities and their SHA-256 fingerprints.
 * - Frames: u32 BE header length, u32 BE payload length, header, payload.
 * - Channel "lansecure-v1": a three-message handshake in the shape of Noise XX (X25519, a SHA-256
 *   hash chain, HMAC-SHA256 key derivation, ChaCha20-Poly1305 IETF), then records of u32 BE length
 *   and the AEAD ciphertext of one frame under a per-direction counter nonce.
 * - Validation of the JSON headers that peers send, and of discovery datagrams.
 */
#include <jni.h>
#include <sodium.h>
#include <cjson/cJSON.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FN(name) Java_com_belrilin_lansender_NativeCore_##name
#define ARG "java/lang/IllegalArgumentException"
#define STATE "java/lang/IllegalStateException"
#define KEY 32
#define TAG crypto_aead_chacha20poly1305_IETF_ABYTES
#define MAX_HEADER 65536
#define MAX_PAYLOAD 262144
#define MAX_FRAME (8 + MAX_HEADER + MAX_PAYLOAD)
#define MAX_TEXT 32768
#define INT_MAX32 2147483647.0

/* Handshake messages have fixed sizes: version, purpose and e; e, s and an empty payload; s and an
 * empty payload. */
enum { MSG1 = 2 + KEY, MSG2 = KEY + KEY + TAG + TAG, MSG3 = KEY + TAG + TAG, VERSION = 1 };

static void fail(JNIEnv *env, const char *cls, const char *msg) {
    if (!(*env)->ExceptionCheck(env)) (*env)->ThrowNew(env, (*env)->FindClass(env, cls), msg);
}

static jbyteArray bytes_out(JNIEnv *env, const void *data, size_t len) {
    jbyteArray a = (*env)->NewByteArray(env, (jsize)len);
    if (a && len) (*env)->SetByteArrayRegion(env, a, 0, (jsize)len, data);
    return a;
}

/* A NUL-terminated copy of a Java byte array, or NULL with an exception pending. */
static uint8_t *copy_in(JNIEnv *env, jbyteArray a, size_t *len) {
    *len = a ? (size_t)(*env)->GetArrayLength(env, a) : 0;
    uint8_t *b = malloc(*len + 1);
    if (!b) { fail(env, "java/lang/OutOfMemoryError", "native buffer"); return NULL; }
    if (*len) (*env)->GetByteArrayRegion(env, a, 0, (jsize)*len, (jbyte *)b);
    b[*len] = 0;
    return b;
}

static int key_in(JNIEnv *env, jbyteArray a, uint8_t out[KEY]) {
    if (!a || (*env)->GetArrayLength(env, a) != KEY) { fail(env, ARG, "expected 32 bytes"); return 0; }
    (*env)->GetByteArrayRegion(env, a, 0, KEY, (jbyte *)out);
    return 1;
}

static uint32_t be32(const uint8_t *p) { return (uint32_t)p[0] << 24 | p[1] << 16 | p[2] << 8 | p[3]; }
static void put32(uint8_t *p, uint32_t v) { p[0] = v >> 24; p[1] = v >> 16; p[2] = v >> 8; p[3] = v; }

JNIEXPORT jint JNI_OnLoad(JavaVM *vm, void *reserved) {
    (void)vm; (void)reserved;
    return sodium_init() < 0 ? JNI_ERR : JNI_VERSION_1_6;
}

/* ---- Keys and frames ---- */

JNIEXPORT jbyteArray JNICALL FN(identity)(JNIEnv *env, jobject self, jbyteArray secret) {
    uint8_t s[KEY], pk[KEY];
    if (!key_in(env, secret, s)) return NULL;
    crypto_scalarmult_base(pk, s);
    sodium_memzero(s, KEY);
    return bytes_out(env, pk, KEY);
}

JNIEXPORT jbyteArray JNICALL FN(fingerprint)(JNIEnv *env, jobject self, jbyteArray publicKey) {
    uint8_t pk[KEY], digest[KEY];
    if (!key_in(env, publicKey, pk)) return NULL;
    crypto_hash_sha256(digest, pk, KEY);
    return bytes_out(env, digest, KEY);
}

JNIEXPORT jbyteArray JNICALL FN(encodePayload)(JNIEnv *env, jobject self, jbyteArray header, jbyteArray payload) {
    jsize hl = header ? (*env)->GetArrayLength(env, header) : 0;
    jsize pl = payload ? (*env)->GetArrayLength(env, payload) : 0;
    if (hl < 1 || hl > MAX_HEADER || pl > MAX_PAYLOAD) { fail(env, ARG, "frame size"); return NULL; }
    jbyteArray out = (*env)->NewByteArray(env, 8 + hl + pl);
    if (!out) return NULL;
    uint8_t lengths[8];
    put32(lengths, (uint32_t)hl);
    put32(lengths + 4, (uint32_t)pl);
    (*env)->SetByteArrayRegion(env, out, 0, 8, (jbyte *)lengths);
    jbyte *h = (*env)->GetByteArrayElements(env, header, NULL);
    (*env)->SetByteArrayRegion(env, out, 8, hl, h);
    (*env)->ReleaseByteArrayElements(env, header, h, JNI_ABORT);
    if (pl) {
        jbyte *p = (*env)->GetByteArrayElements(env, payload, NULL);
        (*env)->SetByteArrayRegion(env, out, 8 + hl, pl, p);
        (*env)->ReleaseByteArrayElements(env, payload, p, JNI_ABORT);
    }
    return out;
}

JNIEXPORT jbyteArray JNICALL FN(encode)(JNIEnv *env, jobject self, jbyteArray header) {
    return FN(encodePayload)(env, self, header, NULL);
}

/* ---- Channel ---- */

typedef struct {
    int initiator, purpose, step, established;
    uint8_t s[KEY], spub[KEY], e[KEY], epub[KEY], re[KEY], rs[KEY];
    uint8_t ck[KEY], h[KEY], k[KEY], tx[KEY], rx[KEY];
    uint64_t n, txn, rxn;
    uint8_t out[MSG2];
    size_t out_len, in_len, in_cap;
    uint8_t *in;
} channel;

static channel *get(JNIEnv *env, jlong handle) {
    if (!handle) fail(env, STATE, "closed channel");
    return (channel *)(intptr_t)handle;
}

static void hmac(uint8_t out[KEY], const uint8_t key[KEY], const uint8_t *a, size_t alen, const uint8_t *b, size_t blen) {
    crypto_auth_hmacsha256_state st;
    crypto_auth_hmacsha256_init(&st, key, KEY);
    crypto_auth_hmacsha256_update(&st, a, alen);
    crypto_auth_hmacsha256_update(&st, b, blen);
    crypto_auth_hmacsha256_final(&st, out);
}

/* Noise's HKDF: two keys from the chaining key and the input key material. */
static void hkdf(const uint8_t ck[KEY], const uint8_t *ikm, size_t len, uint8_t o1[KEY], uint8_t o2[KEY]) {
    static const uint8_t one = 1, two = 2;
    uint8_t t[KEY], first[KEY];
    hmac(t, ck, ikm, len, NULL, 0);
    hmac(first, t, &one, 1, NULL, 0);
    hmac(o2, t, first, KEY, &two, 1);
    memcpy(o1, first, KEY);
    sodium_memzero(t, KEY);
    sodium_memzero(first, KEY);
}

static void mix_hash(channel *c, const uint8_t *data, size_t len) {
    crypto_hash_sha256_state st;
    crypto_hash_sha256_init(&st);
    crypto_hash_sha256_update(&st, c->h, KEY);
    crypto_hash_sha256_update(&st, data, len);
    crypto_hash_sha256_final(&st, c->h);
}

/* Mixes the X25519 result of sk and pk into the chaining key; fails on a low-order point. */
static int mix_dh(channel *c, const uint8_t sk[KEY], const uint8_t pk[KEY]) {
    uint8_t shared[KEY];
    if (crypto_scalarmult(shared, sk, pk) != 0) return 0;
    hkdf(c->ck, shared, KEY, c->ck, c->k);
    c->n = 0;
    sodium_memzero(shared, KEY);
    return 1;
}

static void nonce(uint8_t nb[12], uint64_t n) {
    memset(nb, 0, 4);
    for (int i = 0; i < 8; i++) nb[4 + i] = (uint8_t)(n >> (8 * i));
}

static void seal(const uint8_t k[KEY], uint64_t n, const uint8_t *ad, size_t adlen, const uint8_t *pt, size_t len, uint8_t *out) {
    uint8_t nb[12];
    nonce(nb, n);
    crypto_aead_chacha20poly1305_ietf_encrypt(out, NULL, pt, len, ad, adlen, NULL, nb, k);
}

static int unseal(const uint8_t k[KEY], uint64_t n, const uint8_t *ad, size_t adlen, const uint8_t *ct, size_t len, uint8_t *out) {
    uint8_t nb[12];
    nonce(nb, n);
    return crypto_aead_chacha20poly1305_ietf_decrypt(out, NULL, NULL, ct, len, ad, adlen, nb, k) == 0;
}

/* Handshake encryption: the hash so far is the associated data, and the ciphertext joins it. */
static void encrypt_hash(channel *c, const uint8_t *pt, size_t len, uint8_t *out) {
    static const uint8_t none[1];
    seal(c->k, c->n++, c->h, KEY, len ? pt : none, len, out);
    mix_hash(c, out, len + TAG);
}

static int decrypt_hash(channel *c, const uint8_t *ct, size_t len, uint8_t *out) {
    uint8_t none[1];
    if (!unseal(c->k, c->n++, c->h, KEY, ct, len, len > TAG ? out : none)) return 0;
    mix_hash(c, ct, len);
    return 1;
}

static void split(channel *c) {
    uint8_t k1[KEY], k2[KEY];
    hkdf(c->ck, NULL, 0, k1, k2);
    memcpy(c->tx, c->initiator ? k1 : k2, KEY);
    memcpy(c->rx, c->initiator ? k2 : k1, KEY);
    sodium_memzero(k1, KEY);
    sodium_memzero(k2, KEY);
    sodium_memzero(c->e, KEY);
    sodium_memzero(c->ck, KEY);
    sodium_memzero(c->k, KEY);
    c->established = 1;
}

/* Responder: reads the initiator's version, purpose and ephemeral key, and answers with its
 * ephemeral key, its encrypted static key and an empty payload (e, ee, s, es). */
static int read_msg1(channel *c, const uint8_t *m) {
    if (m[0] != VERSION || (m[1] != 1 && m[1] != 2)) return 0;
    c->purpose = m[1];
    mix_hash(c, m, MSG1);
    memcpy(c->re, m + 2, KEY);
    memcpy(c->out, c->epub, KEY);
    mix_hash(c, c->epub, KEY);
    if (!mix_dh(c, c->e, c->re)) return 0;
    encrypt_hash(c, c->spub, KEY, c->out + KEY);
    if (!mix_dh(c, c->s, c->re)) return 0;
    encrypt_hash(c, NULL, 0, c->out + 2 * KEY + TAG);
    c->out_len = MSG2;
    return 1;
}

/* Initiator: learns the responder's keys, answers with its encrypted static key and an empty
 * payload (s, se), and splits. */
static int read_msg2(channel *c, const uint8_t *m) {
    memcpy(c->re, m, KEY);
    mix_hash(c, m, KEY);
    if (!mix_dh(c, c->e, c->re) || !decrypt_hash(c, m + KEY, KEY + TAG, c->rs)) return 0;
    if (!mix_dh(c, c->e, c->rs) || !decrypt_hash(c, m + 2 * KEY + TAG, TAG, NULL)) return 0;
    encrypt_hash(c, c->spub, KEY, c->out);
    if (!mix_dh(c, c->s, c->re)) return 0;
    encrypt_hash(c, NULL, 0, c->out + KEY + TAG);
    c->out_len = MSG3;
    split(c);
    return 1;
}

/* Responder: learns the initiator's static key and splits. */
static int read_msg3(channel *c, const uint8_t *m) {
    if (!decrypt_hash(c, m, KEY + TAG, c->rs) || !mix_dh(c, c->e, c->rs)) return 0;
    if (!decrypt_hash(c, m + KEY + TAG, TAG, NULL)) return 0;
    split(c);
    return 1;
}

JNIEXPORT jlong JNICALL FN(create)(JNIEnv *env, jobject self, jbyteArray secret, jboolean initiator, jint purpose) {
    if (initiator ? purpose != 1 && purpose != 2 : purpose != 0) { fail(env, ARG, "purpose"); return 0; }
    channel *c = calloc(1, sizeof *c);
    if (!c) { fail(env, "java/lang/OutOfMemoryError", "channel"); return 0; }
    if (!key_in(env, secret, c->s)) { free(c); return 0; }
    c->initiator = initiator;
    c->purpose = purpose;
    crypto_scalarmult_base(c->spub, c->s);
    crypto_hash_sha256(c->h, (const uint8_t *)"lansecure-v1", 12);
    memcpy(c->ck, c->h, KEY);
    randombytes_buf(c->e, KEY);
    crypto_scalarmult_base(c->epub, c->e);
    if (initiator) {
        c->out[0] = VERSION;
        c->out[1] = (uint8_t)purpose;
        memcpy(c->out + 2, c->epub, KEY);
        mix_hash(c, c->out, MSG1);
        c->out_len = MSG1;
    }
    return (jlong)(intptr_t)c;
}

JNIEXPORT jbyteArray JNICALL FN(handshakeOutput)(JNIEnv *env, jobject self, jlong handle) {
    channel *c = get(env, handle);
    if (!c) return NULL;
    jbyteArray out = bytes_out(env, c->out, c->out_len);
    c->out_len = 0;
    return out;
}

JNIEXPORT jboolean JNICALL FN(established)(JNIEnv *env, jobject self, jlong handle) {
    channel *c = get(env, handle);
    return c && c->established;
}

JNIEXPORT jint JNICALL FN(purpose)(JNIEnv *env, jobject self, jlong handle) {
    channel *c = get(env, handle);
    return c ? c->purpose : 0;
}

static channel *get_established(JNIEnv *env, jlong handle) {
    channel *c = get(env, handle);
    if (c && !c->established) { fail(env, STATE, "handshake not finished"); return NULL; }
    return c;
}

JNIEXPORT jbyteArray JNICALL FN(remoteKey)(JNIEnv *env, jobject self, jlong handle) {
    channel *c = get_established(env, handle);
    return c ? bytes_out(env, c->rs, KEY) : NULL;
}

JNIEXPORT jbyteArray JNICALL FN(transcript)(JNIEnv *env, jobject self, jlong handle) {
    channel *c = get_established(env, handle);
    return c ? bytes_out(env, c->h, KEY) : NULL;
}

JNIEXPORT jbyteArray JNICALL FN(encrypt)(JNIEnv *env, jobject self, jlong handle, jbyteArray framed) {
    channel *c = get_established(env, handle);
    if (!c) return NULL;
    size_t len;
    uint8_t *pt = copy_in(env, framed, &len), *out = NULL;
    jbyteArray result = NULL;
    if (pt && (len < 9 || len > MAX_FRAME)) fail(env, ARG, "frame size");
    else if (pt && (out = malloc(4 + len + TAG))) {
        put32(out, (uint32_t)(len + TAG));
        seal(c->tx, c->txn++, NULL, 0, pt, len, out + 4);
        result = bytes_out(env, out, 4 + len + TAG);
    } else fail(env, "java/lang/OutOfMemoryError", "record");
    free(pt);
    free(out);
    return result;
}

/* Checks a decrypted frame: lengths that add up, a header of 1 B to 64 KiB, a payload up to
 * 256 KiB. */
static int frame_ok(const uint8_t *f, size_t len) {
    if (len < 8) return 0;
    uint32_t hl = be32(f), pl = be32(f + 4);
    return hl >= 1 && hl <= MAX_HEADER && pl <= MAX_PAYLOAD && 8 + (size_t)hl + pl == len;
}

JNIEXPORT jobjectArray JNICALL FN(receiveFrames)(JNIEnv *env, jobject self, jlong handle, jbyteArray bytes) {
    channel *c = get(env, handle);
    if (!c) return NULL;
    size_t n = bytes ? (size_t)(*env)->GetArrayLength(env, bytes) : 0;
    if (c->in_len + n > c->in_cap) {
        size_t cap = c->in_len + n + 4096;
        uint8_t *in = realloc(c->in, cap);
        if (!in) { fail(env, "java/lang/OutOfMemoryError", "receive buffer"); return NULL; }
        c->in = in;
        c->in_cap = cap;
    }
    if (n) (*env)->GetByteArrayRegion(env, bytes, 0, (jsize)n, (jbyte *)c->in + c->in_len);
    c->in_len += n;

    /* Decrypted frames are gathered in one buffer, then handed out as header/payload arrays. */
    uint8_t *plain = NULL;
    size_t pos = 0, plain_len = 0, count = 0;
    const char *error = NULL;
    while (!error) {
        uint8_t *p = c->in + pos;
        size_t avail = c->in_len - pos;
        if (!c->established) {
            size_t need = c->initiator ? MSG2 : c->step == 0 ? MSG1 : MSG3;
            if (avail < need) break;
            int ok = c->initiator ? read_msg2(c, p) : c->step == 0 ? read_msg1(c, p) : read_msg3(c, p);
            if (!ok) error = "bad handshake message";
            c->step++;
            pos += need;
            continue;
        }
        if (avail < 4) break;
        size_t len = be32(p);
        if (len <= TAG + 8 || len > MAX_FRAME + TAG) { error = "bad record length"; break; }
        if (avail < 4 + len) break;
        uint8_t *grown = realloc(plain, plain_len + len - TAG);
        if (!grown) { error = "out of memory"; break; }
        plain = grown;
        if (!unseal(c->rx, c->rxn++, NULL, 0, p + 4, len, plain + plain_len)) error = "record authentication failed";
        else if (!frame_ok(plain + plain_len, len - TAG)) error = "bad frame";
        plain_len += len - TAG;
        count++;
        pos += 4 + len;
    }
    jobjectArray result = NULL;
    if (error) fail(env, STATE, error);
    else {
        memmove(c->in, c->in + pos, c->in_len - pos);
        c->in_len -= pos;
        result = (*env)->NewObjectArray(env, (jsize)(2 * count), (*env)->FindClass(env, "[B"), NULL);
        for (size_t i = 0, off = 0; result && i < count; i++) {
            uint32_t hl = be32(plain + off), pl = be32(plain + off + 4);
            jbyteArray h = bytes_out(env, plain + off + 8, hl), q = bytes_out(env, plain + off + 8 + hl, pl);
            if (!h || !q) { result = NULL; break; }
            (*env)->SetObjectArrayElement(env, result, (jsize)(2 * i), h);
            (*env)->SetObjectArrayElement(env, result, (jsize)(2 * i + 1), q);
            (*env)->DeleteLocalRef(env, h);
            (*env)->DeleteLocalRef(env, q);
            off += 8 + hl + pl;
        }
    }
    if (plain) sodium_memzero(plain, plain_len);
    free(plain);
    return result;
}

JNIEXPORT void JNICALL FN(close)(JNIEnv *env, jobject self, jlong handle) {
    channel *c = (channel *)(intptr_t)handle;
    if (!c) return;
    if (c->in) sodium_memzero(c->in, c->in_cap);
    free(c->in);
    sodium_memzero(c, sizeof *c);
    free(c);
}

JNIEXPORT jstring JNICALL FN(safetyCode)(JNIEnv *env, jobject self, jstring localId, jbyteArray localKey,
                                         jstring remoteId, jbyteArray remoteKey, jbyteArray transcript) {
    uint8_t keys[2][KEY], hash[KEY];
    if (!key_in(env, localKey, keys[0]) || !key_in(env, remoteKey, keys[1]) || !key_in(env, transcript, hash)) return NULL;
    const char *ids[2] = { (*env)->GetStringUTFChars(env, localId, NULL), (*env)->GetStringUTFChars(env, remoteId, NULL) };
    if (!ids[0] || !ids[1]) {
        if (ids[0]) (*env)->ReleaseStringUTFChars(env, localId, ids[0]);
        return NULL;
    }
    int cmp = strcmp(ids[0], ids[1]), first = cmp > 0 || (cmp == 0 && memcmp(keys[0], keys[1], KEY) > 0);
    crypto_hash_sha256_state st;
    crypto_hash_sha256_init(&st);
    crypto_hash_sha256_update(&st, (const uint8_t *)"lansecure-v1 safety", 19);
    for (int i = 0; i < 2; i++) {
        int j = i ^ first;
        uint8_t len[4];
        put32(len, (uint32_t)strlen(ids[j]));
        crypto_hash_sha256_update(&st, len, 4);
        crypto_hash_sha256_update(&st, (const uint8_t *)ids[j], strlen(ids[j]));
        crypto_hash_sha256_update(&st, keys[j], KEY);
    }
    crypto_hash_sha256_update(&st, hash, KEY);
    crypto_hash_sha256_final(&st, hash);
    (*env)->ReleaseStringUTFChars(env, localId, ids[0]);
    (*env)->ReleaseStringUTFChars(env, remoteId, ids[1]);
    /* Six groups of five digits, each from 40 bits of the hash. */
    char code[36], *o = code;
    for (int g = 0; g < 6; g++) {
        uint64_t v = 0;
        for (int b = 0; b < 5; b++) v = v << 8 | hash[5 * g + b];
        o += sprintf(o, g ? " %05u" : "%05u", (unsigned)(v % 100000));
    }
    return (*env)->NewStringUTF(env, code);
}

/* ---- JSON validation ---- */

/* A JSON object with no repeated key, parsed from exactly the given bytes. */
static cJSON *parse(const uint8_t *b, size_t len) {
    if (memchr(b, 0, len)) return NULL;
    cJSON *j = cJSON_ParseWithOpts((const char *)b, NULL, 1);
    if (!cJSON_IsObject(j)) { cJSON_Delete(j); return NULL; }
    for (cJSON *a = j->child; a; a = a->next)
        for (cJSON *x = a->next; x; x = x->next)
            if (!strcmp(a->string, x->string)) { cJSON_Delete(j); return NULL; }
    return j;
}

static int has(const cJSON *j, const char *k) { return cJSON_GetObjectItemCaseSensitive(j, k) != NULL; }

static const char *str(const cJSON *j, const char *k) {
    const cJSON *i = cJSON_GetObjectItemCaseSensitive(j, k);
    return cJSON_IsString(i) ? i->valuestring : NULL;
}

static int str_is(const cJSON *j, const char *k, const char *want) {
    const char *s = str(j, k);
    return s && want && !strcmp(s, want);
}

/* An integral JSON number in lo..hi. */
static int num(const cJSON *j, const char *k, double lo, double hi) {
    const cJSON *i = cJSON_GetObjectItemCaseSensitive(j, k);
    return cJSON_IsNumber(i) && i->valuedouble >= lo && i->valuedouble <= hi &&
           i->valuedouble == (double)(int64_t)i->valuedouble;
}

static int idx(const cJSON *j, const char *k) { return num(j, k, 0, INT_MAX32); }

static int is_hex(const char *s, size_t n) {
    if (!s || strlen(s) != n) return 0;
    for (; *s; s++) if (!((*s >= '0' && *s <= '9') || (*s >= 'a' && *s <= 'f'))) return 0;
    return 1;
}

/* Canonical lowercase 8-4-4-4-12 form. */
static int uuid(const char *s) {
    if (!s || strlen(s) != 36) return 0;
    for (int i = 0; i < 36; i++) {
        char ch = s[i];
        if (i == 8 || i == 13 || i == 18 || i == 23 ? ch != '-' : !((ch >= '0' && ch <= '9') || (ch >= 'a' && ch <= 'f')))
            return 0;
    }
    return 1;
}

/* A byte count or offset: 1 to 18 decimal digits, so that it always fits a Long. */
static int decimal(const char *s) {
    size_t n = s ? strlen(s) : 0;
    if (n < 1 || n > 18) return 0;
    for (; *s; s++) if (*s < '0' || *s > '9') return 0;
    return 1;
}

/* Relative: no empty, "." or ".." segment and no backslash. */
static int path_ok(const char *p) {
    if (!p || strchr(p, '\\')) return 0;
    for (;;) {
        const char *end = strchr(p, '/');
        size_t n = end ? (size_t)(end - p) : strlen(p);
        if (n == 0 || (p[0] == '.' && (n == 1 || (n == 2 && p[1] == '.')))) return 0;
        if (!end) return 1;
        p = end + 1;
    }
}

static int dig(const char *s, int n) {
    int v = 0;
    while (n--) v = v * 10 + *s++ - '0';
    return v;
}

/* An ISO-8601 instant in UTC: yyyy-MM-ddTHH:mm:ss, up to nine fraction digits, Z. */
static int instant(const char *s) {
    static const char shape[] = "dddd-dd-ddTdd:dd:dd";
    static const int days[] = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
    if (!s || strlen(s) < 20) return 0;
    for (int i = 0; i < 19; i++)
        if (shape[i] == 'd' ? s[i] < '0' || s[i] > '9' : s[i] != shape[i]) return 0;
    int y = dig(s, 4), mo = dig(s + 5, 2), d = dig(s + 8, 2);
    const char *p = s + 19;
    if (*p == '.') {
        const char *f = ++p;
        while (*p >= '0' && *p <= '9') p++;
        if (p == f || p - f > 9) return 0;
    }
    int leap = mo == 2 && y % 4 == 0 && (y % 100 != 0 || y % 400 == 0);
    return !strcmp(p, "Z") && mo >= 1 && mo <= 12 && d >= 1 && d <= days[mo - 1] + leap &&
           dig(s + 11, 2) < 24 && dig(s + 14, 2) < 60 && dig(s + 17, 2) < 60;
}

/* White space as Kotlin's isBlank sees it. */
static int space(uint32_t c) {
    return c == 0x20 || (c >= 9 && c <= 13) || (c >= 0x1C && c <= 0x1F) || c == 0xA0 || c == 0x1680 ||
           (c >= 0x2000 && c <= 0x200A) || c == 0x2028 || c == 0x2029 || c == 0x202F || c == 0x205F || c == 0x3000;
}

/* The UTF-16 length of valid UTF-8 text, or -1; *blank tells whether it is all white space. */
static long utf16_len(const uint8_t *s, size_t n, int *blank) {
    long units = 0;
    *blank = 1;
    for (size_t i = 0; i < n;) {
        uint32_t c = s[i];
        int k = c < 0x80 ? 0 : c >= 0xC2 && c < 0xE0 ? 1 : c >= 0xE0 && c < 0xF0 ? 2 : c >= 0xF0 && c < 0xF5 ? 3 : -1;
        if (k < 0 || n - i <= (size_t)k) return -1;
        if (k) c &= 0x3F >> k;
        for (int j = 1; j <= k; j++) {
            if ((s[i + j] & 0xC0) != 0x80) return -1;
            c = c << 6 | (s[i + j] & 0x3F);
        }
        if ((k == 2 && (c < 0x800 || (c >= 0xD800 && c < 0xE000))) || (k == 3 && (c < 0x10000 || c > 0x10FFFF))) return -1;
        units += k == 3 ? 2 : 1;
        if (!space(c)) *blank = 0;
        i += k + 1;
    }
    return units;
}

/* TextPolicy.valid: not blank, at most 4095 UTF-16 units and 32 KiB of UTF-8. */
static int text_ok(const char *s) {
    int blank;
    long units = s ? utf16_len((const uint8_t *)s, strlen(s), &blank) : -1;
    return units > 0 && units <= 4095 && !blank && strlen(s) <= MAX_TEXT;
}

/* What every session frame carries. */
static int envelope(const cJSON *j, const char *type, const char *peer) {
    return num(j, "major", 2, 2) && idx(j, "minor") && str_is(j, "type", type) && uuid(str(j, "id")) &&
           str_is(j, "sender", peer);
}

typedef int (*check_fn)(const cJSON *j, const char *peer, const char *extra, int n, const uint8_t *p, size_t pl);

static int check_hello(const cJSON *j, const char *peer, const char *nonce, int purpose, const uint8_t *p, size_t pl) {
    const char *flags[] = { "durable_ack_v1", "long_text_v1", "notify_v1" };
    for (int i = 0; i < 3; i++)
        if (has(j, flags[i]) && !num(j, flags[i], -INT_MAX32 - 1, INT_MAX32)) return 0;
    return pl == 0 && envelope(j, "HELLO", peer) && str_is(j, "device_id", peer) && str_is(j, "process_nonce", nonce) &&
           str_is(j, "purpose", purpose == 1 ? "control" : purpose == 2 ? "data" : NULL);
}

static int check_ack(const cJSON *j, const char *peer, const char *x, int n, const uint8_t *p, size_t pl) {
    return pl == 0 && envelope(j, "CHAT_ACK", peer) && uuid(str(j, "correlation_id")) && uuid(str(j, "message_id"));
}

/* CHAT: either text and no payload, or text_payload_v1 1 and the text as a UTF-8 payload. */
static int check_chat(const cJSON *j, const char *peer, const char *x, int n, const uint8_t *p, size_t pl) {
    if (!envelope(j, "CHAT", peer) || !uuid(str(j, "message_id")) || !instant(str(j, "timestamp"))) return 0;
    if (!has(j, "text_payload_v1")) return pl == 0 && text_ok(str(j, "text"));
    int blank;
    return num(j, "text_payload_v1", 1, 1) && !has(j, "text") && pl > 0 && pl <= MAX_TEXT && utf16_len(p, pl, &blank) >= 0;
}

static int boundary(const cJSON *j) {
    return idx(j, "index") && path_ok(str(j, "path")) && decimal(str(j, "size")) && is_hex(str(j, "sha256"), 64);
}

/* The transfer frames, with the fields and JSON types that TransferEngine reads. */
static int check_transfer(const cJSON *j, const char *peer, const char *x, int n, const uint8_t *p, size_t pl) {
    const char *t = str(j, "type");
    if (!t || !envelope(j, t, peer) || !uuid(str(j, "transfer_id"))) return 0;
    if (!strcmp(t, "FILE_CHUNK"))
        return idx(j, "index") && decimal(str(j, "offset")) && pl > 0 && num(j, "length", (double)pl, (double)pl);
    if (pl) return 0;
    if (!strcmp(t, "TRANSFER_OFFER"))
        return str(j, "display_name") && idx(j, "entry_count") && idx(j, "top_level_count") && decimal(str(j, "total_bytes"));
    if (!strcmp(t, "MANIFEST_ENTRY")) {
        int directory = str_is(j, "kind", "directory");
        return (directory || str_is(j, "kind", "file")) && idx(j, "index") && path_ok(str(j, "path")) &&
               decimal(str(j, "size")) && str(j, "modified_utc") &&
               ((directory && !has(j, "sha256")) || is_hex(str(j, "sha256"), 64));
    }
    if (!strcmp(t, "MANIFEST_END")) return idx(j, "entry_count") && is_hex(str(j, "manifest_sha256"), 64);
    if (!strcmp(t, "TRANSFER_RESPONSE"))
        return uuid(str(j, "correlation_id")) &&
               (str_is(j, "decision", "reject") || (str_is(j, "decision", "accept") && is_hex(str(j, "transfer_token"), 64)));
    if (!strcmp(t, "TRANSFER_PROGRESS")) return decimal(str(j, "acknowledged_bytes"));
    if (!strcmp(t, "TRANSFER_COMPLETE")) return str(j, "status") && decimal(str(j, "acknowledged_bytes"));
    if (!strcmp(t, "CANCEL")) return 1;
    if (!strcmp(t, "DATA_HELLO"))
        return uuid(str(j, "recipient")) && is_hex(str(j, "control_session_id"), 64) && is_hex(str(j, "transfer_token"), 64);
    if (!strcmp(t, "FILE_BEGIN") || !strcmp(t, "FILE_END")) return boundary(j);
    return 0;
}

/* Runs a check on a header (and payload) from peer; any malformed input is just false. */
static jboolean validate(JNIEnv *env, check_fn check, jbyteArray header, jbyteArray payload, jstring peer, jstring extra, int n) {
    size_t hl = 0, pl = 0;
    uint8_t *h = copy_in(env, header, &hl), *p = h ? copy_in(env, payload, &pl) : NULL;
    const char *id = peer ? (*env)->GetStringUTFChars(env, peer, NULL) : NULL;
    const char *x = extra ? (*env)->GetStringUTFChars(env, extra, NULL) : NULL;
    cJSON *j = p && id && (x || !extra) && hl >= 1 && hl <= MAX_HEADER && pl <= MAX_PAYLOAD ? parse(h, hl) : NULL;
    jboolean ok = j && check(j, id, x, n, p, pl);
    cJSON_Delete(j);
    if (id) (*env)->ReleaseStringUTFChars(env, peer, id);
    if (x) (*env)->ReleaseStringUTFChars(env, extra, x);
    free(h);
    free(p);
    return ok;
}

JNIEXPORT jboolean JNICALL FN(validateHello)(JNIEnv *env, jobject self, jbyteArray header, jstring peerId, jstring nonce, jint purpose) {
    return validate(env, check_hello, header, NULL, peerId, nonce, purpose);
}

JNIEXPORT jboolean JNICALL FN(validateChat)(JNIEnv *env, jobject self, jbyteArray header, jstring peerId, jboolean acknowledgement) {
    return validate(env, acknowledgement ? check_ack : check_chat, header, NULL, peerId, NULL, 0);
}

JNIEXPORT jboolean JNICALL FN(validateLongChat)(JNIEnv *env, jobject self, jbyteArray header, jbyteArray payload, jstring peerId) {
    return validate(env, check_chat, header, payload, peerId, NULL, 0);
}

JNIEXPORT jboolean JNICALL FN(validateTransfer)(JNIEnv *env, jobject self, jbyteArray header, jbyteArray payload, jstring peerId) {
    return validate(env, check_transfer, header, payload, peerId, NULL, 0);
}

static int check_discovery(const cJSON *j, const char *local, const char *x, int n, const uint8_t *p, size_t pl) {
    const char *id = str(j, "device_id"), *name = str(j, "display_name");
    int blank;
    long units = name ? utf16_len((const uint8_t *)name, strlen(name), &blank) : -1;
    return str_is(j, "magic", "LANSENDER_DISCOVERY") && num(j, "wire_major", 2, 2) && idx(j, "wire_minor") &&
           uuid(id) && strcmp(id, local) != 0 && units >= 1 && units <= 64 && str(j, "platform") &&
           num(j, "tcp_port", 1, 65535) && str_is(j, "secure_channel", "lansecure-v1") &&
           is_hex(str(j, "public_key_fingerprint"), 64) && is_hex(str(j, "process_nonce"), 64) &&
           num(j, "capabilities", 0, 9007199254740991.0) && num(j, "sequence", 0, 9007199254740991.0);
}

/* The datagram itself when it is a valid announcement from another device, else null. */
JNIEXPORT jbyteArray JNICALL FN(discovery)(JNIEnv *env, jobject self, jbyteArray datagram, jstring localId) {
    if (!validate(env, check_discovery, datagram, NULL, localId, NULL, 0)) return NULL;
    size_t len;
    uint8_t *b = copy_in(env, datagram, &len);
    jbyteArray out = b ? bytes_out(env, b, len) : NULL;
    free(b);
    return out;
}
