/*
 * OasisUtilJni: the natives of com.belraria.oasis.util.StringUtils (JSON
 * quoting, and AES-256-CBC encryption with OpenSSL's libcrypto) and of
 * com.belraria.oasis.util.SQLiteJSONHelper (JSON pages built from the rows of
 * JDBC statements).
 */
#include "jni_common.h"

#include <openssl/evp.h>
#include <openssl/rand.h>
#include <openssl/sha.h>

/* A growing text buffer; data is NULL once an allocation failed. */
typedef struct {
    char *data;
    size_t len, cap;
} buffer;

static void append_bytes(buffer *b, const char *s, size_t n)
{
    if (b->data == NULL && b->cap != 0)
        return;
    if (b->len + n + 1 > b->cap) {
        size_t cap = (b->len + n + 1) * 2;
        char *grown = realloc(b->data, cap);
        if (grown == NULL) {
            free(b->data);
            b->data = NULL;
            b->cap = 1;
            return;
        }
        b->data = grown;
        b->cap = cap;
    }
    memcpy(b->data + b->len, s, n);
    b->len += n;
    b->data[b->len] = '\0';
}

static void append(buffer *b, const char *s)
{
    append_bytes(b, s, strlen(s));
}

/* Appends the len bytes at s as a JSON string literal. */
static void append_quoted(buffer *b, const char *s, size_t len)
{
    append(b, "\"");
    for (size_t i = 0; i < len; i++) {
        unsigned char c = (unsigned char) s[i];
        char esc[8];
        switch (c) {
        case '"': append(b, "\\\""); break;
        case '\\': append(b, "\\\\"); break;
        case '\b': append(b, "\\b"); break;
        case '\f': append(b, "\\f"); break;
        case '\n': append(b, "\\n"); break;
        case '\r': append(b, "\\r"); break;
        case '\t': append(b, "\\t"); break;
        default:
            if (c < 0x20) {
                snprintf(esc, sizeof esc, "\\u%04x", c);
                append(b, esc);
            } else {
                append_bytes(b, (const char *) &c, 1);
            }
        }
    }
    append(b, "\"");
}

JNIEXPORT jstring JNICALL Java_com_belraria_oasis_util_StringUtils_quote(JNIEnv *env, jclass cls, jstring s)
{
    size_t len = 0;
    char *text = jstring_to_utf8_size(env, s, &len);
    buffer b = { NULL, 0, 0 };
    append_quoted(&b, text, len);
    free(text);
    jstring result = utf8_to_jstring(env, b.data, -1);
    free(b.data);
    return result;
}

/* The AES-256 key of a salt: the SHA-256 of its UTF-8 bytes. */
static void salt_key(JNIEnv *env, jstring salt, unsigned char key[32])
{
    size_t len = 0;
    char *text = jstring_to_utf8_size(env, salt, &len);
    SHA256((const unsigned char *) (text ? text : ""), len, key);
    free(text);
}

/* Runs the cipher over in; returns the output length, or -1. */
static int run_cipher(int encrypt, const unsigned char *key, const unsigned char *iv,
                      const unsigned char *in, int len, unsigned char *out)
{
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    int n = 0, last = 0;
    int ok = ctx != NULL
        && EVP_CipherInit_ex(ctx, EVP_aes_256_cbc(), NULL, key, iv, encrypt)
        && EVP_CipherUpdate(ctx, out, &n, in, len)
        && EVP_CipherFinal_ex(ctx, out + n, &last);
    EVP_CIPHER_CTX_free(ctx);
    return ok ? n + last : -1;
}

JNIEXPORT jstring JNICALL Java_com_belraria_oasis_util_StringUtils_encrypt(
    JNIEnv *env, jclass cls, jstring value, jstring salt)
{
    size_t size = 0;
    char *text = jstring_to_utf8_size(env, value, &size);
    if (text == NULL)
        return NULL;
    int len = (int) size;
    unsigned char key[32];
    salt_key(env, salt, key);
    unsigned char *raw = malloc(16 + len + 16);
    char *base64 = malloc(4 * ((32 + len + 2) / 3) + 1);
    jstring result = NULL;
    int n = -1;
    if (raw != NULL && base64 != NULL && RAND_bytes(raw, 16) == 1)
        n = run_cipher(1, key, raw, (const unsigned char *) text, len, raw + 16);
    if (n >= 0) {
        EVP_EncodeBlock((unsigned char *) base64, raw, 16 + n);
        result = utf8_to_jstring(env, base64, -1);
    }
    free(text);
    free(raw);
    free(base64);
    return result;
}

/* Decodes strict Base64 text; returns the byte count, or -1. */
static int decode_base64(const char *text, unsigned char *out)
{
    size_t len = strlen(text), pad = 0;
    if (len == 0 || len % 4 != 0)
        return -1;
    while (pad < 2 && text[len - 1 - pad] == '=')
        pad++;
    for (size_t i = 0; i < len - pad; i++)
        if (!((text[i] >= 'A' && text[i] <= 'Z') || (text[i] >= 'a' && text[i] <= 'z')
              || (text[i] >= '0' && text[i] <= '9') || text[i] == '+' || text[i] == '/'))
            return -1;
    int n = EVP_DecodeBlock(out, (const unsigned char *) text, (int) len);
    return n < 0 ? -1 : n - (int) pad;
}

JNIEXPORT jstring JNICALL Java_com_belraria_oasis_util_StringUtils_decrypt(
    JNIEnv *env, jclass cls, jstring value, jstring salt)
{
    char *text = jstring_to_utf8(env, value);
    if (text == NULL)
        return NULL;
    unsigned char *raw = malloc(strlen(text) + 3);
    unsigned char *plain = malloc(strlen(text) + 1);
    int n = raw && plain ? decode_base64(text, raw) : -1;
    jstring result = NULL;
    if (n >= 32 && n % 16 == 0) {
        unsigned char key[32];
        salt_key(env, salt, key);
        int len = run_cipher(0, key, raw, raw + 16, n - 16, plain);
        if (len >= 0)
            result = utf8_to_jstring(env, (const char *) plain, len);
    }
    free(text);
    free(raw);
    free(plain);
    return result;
}

static jclass helperClass, stringClass, recordCacheClass, sortKeyCacheClass;
static jmethodID throwSQL, throwOOM, executeQuery, next, getLong, getString, closeResultSet;
static jfieldID cacheIds, cacheJSON, cacheSortKeys;

JNIEXPORT void JNICALL Java_com_belraria_oasis_util_SQLiteJSONHelper_Init(JNIEnv *env, jclass cls)
{
    jclass statement = (*env)->FindClass(env, "java/sql/PreparedStatement");
    jclass resultSet = (*env)->FindClass(env, "java/sql/ResultSet");
    jclass string = (*env)->FindClass(env, "java/lang/String");
    jclass recordCache = (*env)->FindClass(env, "com/belraria/oasis/util/SQLiteJSONHelper$RecordCache");
    jclass sortKeyCache = (*env)->FindClass(env, "com/belraria/oasis/util/SQLiteJSONHelper$SortKeyRecordCache");
    if (statement == NULL || resultSet == NULL || string == NULL || recordCache == NULL || sortKeyCache == NULL)
        return;
    helperClass = (*env)->NewGlobalRef(env, cls);
    stringClass = (*env)->NewGlobalRef(env, string);
    recordCacheClass = (*env)->NewGlobalRef(env, recordCache);
    sortKeyCacheClass = (*env)->NewGlobalRef(env, sortKeyCache);
    throwSQL = (*env)->GetStaticMethodID(env, cls, "throwSQL", "(Ljava/lang/String;)V");
    throwOOM = (*env)->GetStaticMethodID(env, cls, "throwOOM", "(Ljava/lang/String;)V");
    executeQuery = (*env)->GetMethodID(env, statement, "executeQuery", "()Ljava/sql/ResultSet;");
    next = (*env)->GetMethodID(env, resultSet, "next", "()Z");
    getLong = (*env)->GetMethodID(env, resultSet, "getLong", "(I)J");
    getString = (*env)->GetMethodID(env, resultSet, "getString", "(I)Ljava/lang/String;");
    closeResultSet = (*env)->GetMethodID(env, resultSet, "close", "()V");
    cacheIds = (*env)->GetFieldID(env, recordCache, "id", "[J");
    cacheJSON = (*env)->GetFieldID(env, recordCache, "JSON", "[Ljava/lang/String;");
    cacheSortKeys = (*env)->GetFieldID(env, sortKeyCache, "sortKey", "[Ljava/lang/String;");
}

/* Calls SQLiteJSONHelper.throwSQL or throwOOM, which leave their exception pending. */
static void throw_helper(JNIEnv *env, jmethodID method, const char *message)
{
    jstring js = utf8_to_jstring(env, message, -1);
    (*env)->CallStaticVoidMethod(env, helperClass, method, js);
}

/* The rows taken from a record statement. */
typedef struct {
    long total;     /* all the record rows */
    int taken;
    jlong *ids;
    char **json;
    char **sortKeys;
} rows;

static void free_rows(rows *r)
{
    for (int i = 0; i < r->taken; i++) {
        free(r->json[i]);
        if (r->sortKeys)
            free(r->sortKeys[i]);
    }
    free(r->ids);
    free(r->json);
    free(r->sortKeys);
}

/* Closes a result set, keeping any exception that is pending. */
static void close_result_set(JNIEnv *env, jobject rs)
{
    jthrowable pending = (*env)->ExceptionOccurred(env);
    (*env)->ExceptionClear(env);
    (*env)->CallVoidMethod(env, rs, closeResultSet);
    if (pending != NULL) {
        (*env)->ExceptionClear(env);
        (*env)->Throw(env, pending);
    }
    (*env)->DeleteLocalRef(env, rs);
}

/* The UTF-8 text of column col of the current row; NULL for SQL NULL. */
static char *column_text(JNIEnv *env, jobject rs, int col)
{
    if ((*env)->ExceptionCheck(env))
        return NULL;
    jstring js = (*env)->CallObjectMethod(env, rs, getString, col);
    char *text = js ? jstring_to_utf8(env, js) : NULL;
    (*env)->DeleteLocalRef(env, js);
    return text;
}

/*
 * Runs the statement and takes its rows after the first offset, at most limit of
 * them (all when limit <= 0), with sort keys from a third column when wanted.
 * Returns 0, or -1 with an exception pending.
 */
static int take_rows(JNIEnv *env, jobject statement, int offset, int limit, int withSortKeys, rows *r)
{
    memset(r, 0, sizeof *r);
    if (statement == NULL) {
        throw_helper(env, throwSQL, "no record statement");
        return -1;
    }
    jobject rs = (*env)->CallObjectMethod(env, statement, executeQuery);
    if (rs == NULL)
        return -1;
    int cap = 0;
    while (!(*env)->ExceptionCheck(env) && (*env)->CallBooleanMethod(env, rs, next)) {
        long row = r->total++;
        if (row < offset || (limit > 0 && r->taken >= limit))
            continue;
        if (r->taken == cap) {
            cap = cap * 2 + 16;
            jlong *ids = realloc(r->ids, cap * sizeof(jlong));
            char **json = ids ? realloc(r->json, cap * sizeof(char *)) : NULL;
            char **keys = json && withSortKeys ? realloc(r->sortKeys, cap * sizeof(char *)) : NULL;
            if (ids)
                r->ids = ids;
            if (json)
                r->json = json;
            if (keys)
                r->sortKeys = keys;
            if (!json || (withSortKeys && !keys)) {
                throw_helper(env, throwOOM, "out of memory reading records");
                break;
            }
        }
        r->ids[r->taken] = (*env)->CallLongMethod(env, rs, getLong, 1);
        r->json[r->taken] = column_text(env, rs, 2);
        if (withSortKeys)
            r->sortKeys[r->taken] = column_text(env, rs, 3);
        r->taken++;
    }
    close_result_set(env, rs);
    return (*env)->ExceptionCheck(env) ? -1 : 0;
}

/* A String[] of the texts. */
static jobjectArray string_array(JNIEnv *env, char **texts, int n)
{
    jobjectArray array = (*env)->NewObjectArray(env, n, stringClass, NULL);
    for (int i = 0; array != NULL && i < n; i++) {
        jstring js = utf8_to_jstring(env, texts[i], -1);
        (*env)->SetObjectArrayElement(env, array, i, js);
        (*env)->DeleteLocalRef(env, js);
    }
    return array;
}

/* {"count":..,"offset":..,"subscriberId":..,"list":[..]} of the rows taken. */
static jstring page_json(JNIEnv *env, long count, int offset, jlong subscriberId, rows *r)
{
    buffer b = { NULL, 0, 0 };
    char head[128];
    snprintf(head, sizeof head, "{\"count\":%ld,\"offset\":%d,\"subscriberId\":%lld,\"list\":[",
             count, offset, (long long) subscriberId);
    append(&b, head);
    for (int i = 0; i < r->taken; i++) {
        if (i > 0)
            append(&b, ",");
        append(&b, r->json[i] ? r->json[i] : "null");
    }
    append(&b, "]}");
    if (b.data == NULL) {
        throw_helper(env, throwOOM, "out of memory building JSON");
        return NULL;
    }
    jstring result = utf8_to_jstring(env, b.data, -1);
    free(b.data);
    return result;
}

JNIEXPORT jstring JNICALL Java_com_belraria_oasis_util_SQLiteJSONHelper_SQLQueryToJSONString(
    JNIEnv *env, jclass cls, jobject conn, jobject recordStatement, jobject countStatement,
    jlong subscriberId, jint offset, jint limit, jobject recordCache)
{
    long count = -1;
    if (countStatement != NULL) {
        jobject rs = (*env)->CallObjectMethod(env, countStatement, executeQuery);
        if (rs == NULL)
            return NULL;
        if ((*env)->CallBooleanMethod(env, rs, next) && !(*env)->ExceptionCheck(env))
            count = (long) (*env)->CallLongMethod(env, rs, getLong, 1);
        close_result_set(env, rs);
        if ((*env)->ExceptionCheck(env))
            return NULL;
    }
    rows r;
    jstring result = NULL;
    if (take_rows(env, recordStatement, offset, limit, 0, &r) == 0) {
        if (recordCache != NULL) {
            jlongArray ids = (*env)->NewLongArray(env, r.taken);
            jobjectArray json = string_array(env, r.json, r.taken);
            if (ids != NULL && json != NULL) {
                (*env)->SetLongArrayRegion(env, ids, 0, r.taken, r.ids);
                (*env)->SetObjectField(env, recordCache, cacheIds, ids);
                (*env)->SetObjectField(env, recordCache, cacheJSON, json);
            }
        }
        if (!(*env)->ExceptionCheck(env))
            result = page_json(env, count >= 0 ? count : r.total, offset, subscriberId, &r);
    }
    free_rows(&r);
    return result;
}

JNIEXPORT jstring JNICALL Java_com_belraria_oasis_util_SQLiteJSONHelper_SQLQueryToJSONStringSortKey(
    JNIEnv *env, jclass cls, jobject conn, jobject recordStatement, jlong subscriberId,
    jint offset, jint limit, jobject sortKeyCache, jboolean noJsonBuild)
{
    rows r;
    jstring result = NULL;
    if (take_rows(env, recordStatement, offset, limit, 1, &r) == 0) {
        if (sortKeyCache != NULL) {
            jobjectArray keys = string_array(env, r.sortKeys, r.taken);
            if (keys != NULL)
                (*env)->SetObjectField(env, sortKeyCache, cacheSortKeys, keys);
        }
        if (!noJsonBuild && !(*env)->ExceptionCheck(env))
            result = page_json(env, r.total, offset, subscriberId, &r);
    }
    free_rows(&r);
    return result;
}
