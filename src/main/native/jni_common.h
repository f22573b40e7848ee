/*
 * Helpers shared by the project's JNI libraries: strings between Java and
 * UTF-8, reading a java.io.InputStream in chunks, and ParseException.
 */
#ifndef OASIS_JNI_COMMON_H
#define OASIS_JNI_COMMON_H

#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* Decodes len bytes of UTF-8 into out (room for len chars); returns the count of UTF-16 chars. */
static inline jsize utf8_to_utf16(const char *s, jsize len, jchar *out)
{
    const unsigned char *p = (const unsigned char *) s, *end = p + len;
    jsize n = 0;
    static const unsigned int least[] = { 0, 0x80, 0x800, 0x10000 };
    while (p < end) {
        unsigned int c = *p++;
        int more = c >= 0xF8 ? -1 : c >= 0xF0 ? 3 : c >= 0xE0 ? 2 : c >= 0xC0 ? 1 : c >= 0x80 ? -1 : 0, i = 0;
        if (more > 0)
            c &= 0x3F >> more;
        for (; i < more && p + i < end && (p[i] & 0xC0) == 0x80; i++)
            c = (c << 6) | (p[i] & 0x3F);
        /* a byte that starts or continues no valid sequence is U+FFFD and takes nothing after it */
        if (more < 0 || i < more || c < least[more] || c > 0x10FFFF || (c >= 0xD800 && c < 0xE000))
            c = 0xFFFD;
        else
            p += more;
        if (c >= 0x10000) {
            c -= 0x10000;
            out[n++] = (jchar) (0xD800 | (c >> 10));
            out[n++] = (jchar) (0xDC00 | (c & 0x3FF));
        } else {
            out[n++] = (jchar) c;
        }
    }
    return n;
}

/* A Java string of len bytes of UTF-8 (len < 0: up to the NUL); NULL gives null. */
static inline jstring utf8_to_jstring(JNIEnv *env, const char *s, jsize len)
{
    if (s == NULL)
        return NULL;
    if (len < 0)
        len = (jsize) strlen(s);
    jchar *buf = malloc((len + 1) * sizeof(jchar));
    if (buf == NULL)
        return NULL;
    jstring js = (*env)->NewString(env, buf, utf8_to_utf16(s, len, buf));
    free(buf);
    return js;
}

/*
 * The UTF-8 text of a Java string, to be freed by the caller; NULL for null.
 * Its byte count goes to *size where size is not NULL: U+0000 is a 0 byte.
 */
static inline char *jstring_to_utf8_size(JNIEnv *env, jstring js, size_t *size)
{
    if (js == NULL)
        return NULL;
    jsize len = (*env)->GetStringLength(env, js);
    const jchar *chars = (*env)->GetStringChars(env, js, NULL);
    unsigned char *out = malloc(len * 3 + 1), *q = out;
    for (jsize i = 0; out != NULL && i < len; i++) {
        unsigned int c = chars[i];
        if (c >= 0xD800 && c < 0xDC00 && i + 1 < len && chars[i + 1] >= 0xDC00 && chars[i + 1] < 0xE000)
            c = 0x10000 + ((c - 0xD800) << 10) + (chars[++i] - 0xDC00);
        if (c < 0x80) {
            *q++ = (unsigned char) c;
        } else if (c < 0x800) {
            *q++ = 0xC0 | (c >> 6);
            *q++ = 0x80 | (c & 0x3F);
        } else if (c < 0x10000) {
            *q++ = 0xE0 | (c >> 12);
            *q++ = 0x80 | ((c >> 6) & 0x3F);
            *q++ = 0x80 | (c & 0x3F);
        } else {
            *q++ = 0xF0 | (c >> 18);
            *q++ = 0x80 | ((c >> 12) & 0x3F);
            *q++ = 0x80 | ((c >> 6) & 0x3F);
            *q++ = 0x80 | (c & 0x3F);
        }
    }
    (*env)->ReleaseStringChars(env, js, chars);
    if (out != NULL)
        *q = '\0';
    if (size != NULL)
        *size = (size_t) (q - out);
    return (char *) out;
}

static inline char *jstring_to_utf8(JNIEnv *env, jstring js)
{
    return jstring_to_utf8_size(env, js, NULL);
}

#define PARSE_CHUNKSIZE 4096 /* DOMUtils.PARSE_CHUNKSIZE */

/*
 * Reads the InputStream to its end, handing each chunk to sink, until sink
 * returns non-zero. Returns 0 at the end of the stream, sink's answer, or -1
 * with a Java exception pending.
 */
static inline int read_stream(JNIEnv *env, jobject in, int (*sink)(void *, const char *, int), void *ctx)
{
    if (in == NULL) {
        jclass npe = (*env)->FindClass(env, "java/lang/NullPointerException");
        if (npe != NULL)
            (*env)->ThrowNew(env, npe, "the input stream is null");
        return -1;
    }
    jclass cls = (*env)->GetObjectClass(env, in);
    jmethodID read = (*env)->GetMethodID(env, cls, "read", "([B)I");
    jbyteArray array = (*env)->NewByteArray(env, PARSE_CHUNKSIZE);
    int rc = 0;
    if (read == NULL || array == NULL)
        return -1;
    while (rc == 0) {
        jint n = (*env)->CallIntMethod(env, in, read, array);
        if ((*env)->ExceptionCheck(env))
            rc = -1;
        else if (n < 0)
            break;
        else if (n > 0) {
            jbyte *bytes = (*env)->GetByteArrayElements(env, array, NULL);
            rc = sink(ctx, (const char *) bytes, n);
            (*env)->ReleaseByteArrayElements(env, array, bytes, JNI_ABORT);
        }
    }
    (*env)->DeleteLocalRef(env, array);
    (*env)->DeleteLocalRef(env, cls);
    return rc;
}

/* Throws com.belraria.parser.ParseException(message, line), without the message's final newline. */
static inline void throw_parse_exception(JNIEnv *env, const char *message, int line)
{
    char text[1024];
    snprintf(text, sizeof text, "%s", message);
    size_t len = strlen(text);
    while (len > 0 && (text[len - 1] == '\n' || text[len - 1] == ' '))
        text[--len] = '\0';
    jclass cls = (*env)->FindClass(env, "com/belraria/parser/ParseException");
    jmethodID ctor = cls ? (*env)->GetMethodID(env, cls, "<init>", "(Ljava/lang/String;I)V") : NULL;
    jstring js = ctor ? utf8_to_jstring(env, text, -1) : NULL;
    jobject ex = js ? (*env)->NewObject(env, cls, ctor, js, (jint) line) : NULL;
    if (ex != NULL)
        (*env)->Throw(env, (jthrowable) ex);
}

#endif
