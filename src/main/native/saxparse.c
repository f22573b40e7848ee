/*
 * saxparse: the native SAX parser behind com.belraria.parser.SAXParser.
 * Reads a java.io.InputStream into libxml2's SAX2 push parser and calls the
 * SAXParser's own callback methods in document order.
 */
#include "jni_common.h"

#include <libxml/parser.h>
#include <libxml/SAX2.h>

static jclass attributeClass;
static jmethodID attributeInit;
static jfieldID atName, atPrefix, atValue;
static jmethodID onStartDocument, onEndDocument, onStartPrefixMapping, onEndPrefixMapping,
    onStartElement, onEndElement, onCharacters, onProcessingInstruction, onSkippedEntity;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    JNIEnv *env;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK)
        return JNI_ERR;
    jclass at = (*env)->FindClass(env, "com/belraria/parser/Attribute");
    jclass sp = (*env)->FindClass(env, "com/belraria/parser/SAXParser");
    if (at == NULL || sp == NULL)
        return JNI_ERR;
    attributeClass = (*env)->NewGlobalRef(env, at);
    attributeInit = (*env)->GetMethodID(env, at, "<init>", "()V");
    atName = (*env)->GetFieldID(env, at, "name", "Ljava/lang/String;");
    atPrefix = (*env)->GetFieldID(env, at, "prefix", "Ljava/lang/String;");
    atValue = (*env)->GetFieldID(env, at, "value", "Ljava/lang/String;");
    onStartDocument = (*env)->GetMethodID(env, sp, "startDocument", "()V");
    onEndDocument = (*env)->GetMethodID(env, sp, "endDocument", "()V");
    onStartPrefixMapping = (*env)->GetMethodID(env, sp, "startPrefixMapping", "(Ljava/lang/String;Ljava/lang/String;)V");
    onEndPrefixMapping = (*env)->GetMethodID(env, sp, "endPrefixMapping", "(Ljava/lang/String;)V");
    onStartElement = (*env)->GetMethodID(env, sp, "startElement", "(Ljava/lang/String;[Lcom/belraria/parser/Attribute;)V");
    onEndElement = (*env)->GetMethodID(env, sp, "endElement", "(Ljava/lang/String;)V");
    onCharacters = (*env)->GetMethodID(env, sp, "characters", "([CII)V");
    onProcessingInstruction = (*env)->GetMethodID(env, sp, "processingInstruction", "(Ljava/lang/String;Ljava/lang/String;)V");
    onSkippedEntity = (*env)->GetMethodID(env, sp, "skippedEntity", "(Ljava/lang/String;)V");
    xmlInitParser();
    return (*env)->ExceptionCheck(env) ? JNI_ERR : JNI_VERSION_1_6;
}

/* One parse: kept in the parser context's _private. */
typedef struct {
    JNIEnv *env;
    jobject parser;
    char **tags;            /* the tag filter, or NULL */
    int ntags;
    int inside;             /* open elements that pass the filter */
    const xmlChar **prefixes; /* prefixes declared by the open elements */
    int nprefixes;
    int *declared;          /* how many prefixes each open element declared */
    int depth;
} parse_state;

/* The state of a parse that may still call back; NULL after an error. */
static parse_state *live(void *ctx)
{
    xmlParserCtxtPtr ctxt = ctx;
    parse_state *s = ctxt->_private;
    return ctxt->wellFormed && !(*s->env)->ExceptionCheck(s->env) ? s : NULL;
}

/* Stops the parse when a callback threw. */
static void checked(parse_state *s, void *ctx)
{
    if ((*s->env)->ExceptionCheck(s->env))
        xmlStopParser((xmlParserCtxtPtr) ctx);
}

static int passes(parse_state *s, const char *name)
{
    if (s->tags == NULL)
        return 1;
    for (int i = 0; i < s->ntags; i++)
        if (s->tags[i] != NULL && strcmp(s->tags[i], name) == 0)
            return 1;
    return 0;
}

static void call_string(parse_state *s, void *ctx, jmethodID method, const xmlChar *a)
{
    JNIEnv *env = s->env;
    jstring ja = utf8_to_jstring(env, (const char *) a, -1);
    (*env)->CallVoidMethod(env, s->parser, method, ja);
    (*env)->DeleteLocalRef(env, ja);
    checked(s, ctx);
}

static void call_strings(parse_state *s, void *ctx, jmethodID method, const xmlChar *a, const xmlChar *b)
{
    JNIEnv *env = s->env;
    jstring ja = utf8_to_jstring(env, (const char *) a, -1);
    jstring jb = utf8_to_jstring(env, (const char *) b, -1);
    (*env)->CallVoidMethod(env, s->parser, method, ja, jb);
    (*env)->DeleteLocalRef(env, ja);
    (*env)->DeleteLocalRef(env, jb);
    checked(s, ctx);
}

static void start_document(void *ctx)
{
    xmlSAX2StartDocument(ctx); /* keeps the DTD's entity declarations */
    parse_state *s = live(ctx);
    if (s != NULL) {
        (*s->env)->CallVoidMethod(s->env, s->parser, onStartDocument);
        checked(s, ctx);
    }
}

static void end_document(void *ctx)
{
    parse_state *s = live(ctx);
    if (s != NULL) {
        (*s->env)->CallVoidMethod(s->env, s->parser, onEndDocument);
        checked(s, ctx);
    }
}

static void start_element(void *ctx, const xmlChar *localname, const xmlChar *prefix, const xmlChar *uri,
                          int nb_namespaces, const xmlChar **namespaces, int nb_attributes,
                          int nb_defaulted, const xmlChar **attributes)
{
    parse_state *s = live(ctx);
    if (s == NULL)
        return;
    JNIEnv *env = s->env;
    s->declared = realloc(s->declared, (s->depth + 1) * sizeof(int));
    s->prefixes = realloc(s->prefixes, (s->nprefixes + nb_namespaces) * sizeof(xmlChar *) + 1);
    s->declared[s->depth++] = nb_namespaces;
    for (int i = 0; i < nb_namespaces && live(ctx); i++) {
        s->prefixes[s->nprefixes++] = namespaces[2 * i];
        call_strings(s, ctx, onStartPrefixMapping, namespaces[2 * i], namespaces[2 * i + 1]);
    }
    xmlChar *name = xmlBuildQName(localname, prefix, NULL, 0);
    if (live(ctx) && passes(s, (const char *) name)) {
        s->inside++;
        jobjectArray attrs = (*env)->NewObjectArray(env, nb_attributes, attributeClass, NULL);
        for (int i = 0; attrs != NULL && i < nb_attributes; i++) {
            const xmlChar **a = attributes + 5 * i; /* localname, prefix, URI, value, end */
            jobject at = (*env)->NewObject(env, attributeClass, attributeInit);
            if (at == NULL)
                break;
            jstring jname = utf8_to_jstring(env, (const char *) a[0], -1);
            jstring jprefix = utf8_to_jstring(env, (const char *) a[1], -1);
            jstring jvalue = utf8_to_jstring(env, (const char *) a[3], (jsize) (a[4] - a[3]));
            (*env)->SetObjectField(env, at, atName, jname);
            (*env)->SetObjectField(env, at, atPrefix, jprefix);
            (*env)->SetObjectField(env, at, atValue, jvalue);
            (*env)->SetObjectArrayElement(env, attrs, i, at);
            (*env)->DeleteLocalRef(env, jname);
            (*env)->DeleteLocalRef(env, jprefix);
            (*env)->DeleteLocalRef(env, jvalue);
            (*env)->DeleteLocalRef(env, at);
        }
        jstring jname = utf8_to_jstring(env, (const char *) name, -1);
        if (attrs != NULL && jname != NULL)
            (*env)->CallVoidMethod(env, s->parser, onStartElement, jname, attrs);
        (*env)->DeleteLocalRef(env, jname);
        (*env)->DeleteLocalRef(env, attrs);
        checked(s, ctx);
    }
    if (name != localname)
        xmlFree(name);
}

static void end_element(void *ctx, const xmlChar *localname, const xmlChar *prefix, const xmlChar *uri)
{
    parse_state *s = live(ctx);
    if (s == NULL)
        return;
    xmlChar *name = xmlBuildQName(localname, prefix, NULL, 0);
    if (passes(s, (const char *) name)) {
        call_string(s, ctx, onEndElement, name);
        s->inside--;
    }
    if (name != localname)
        xmlFree(name);
    int n = s->declared[--s->depth];
    s->nprefixes -= n;
    for (int i = 0; i < n && live(ctx); i++)
        call_string(s, ctx, onEndPrefixMapping, s->prefixes[s->nprefixes + i]);
}

static void characters(void *ctx, const xmlChar *ch, int len)
{
    parse_state *s = live(ctx);
    if (s == NULL || (s->tags != NULL && s->inside == 0))
        return;
    JNIEnv *env = s->env;
    jchar *buf = malloc((len + 1) * sizeof(jchar));
    jsize n = buf ? utf8_to_utf16((const char *) ch, len, buf) : 0;
    jcharArray chars = buf ? (*env)->NewCharArray(env, n) : NULL;
    if (chars != NULL) {
        (*env)->SetCharArrayRegion(env, chars, 0, n, buf);
        (*env)->CallVoidMethod(env, s->parser, onCharacters, chars, 0, n);
        (*env)->DeleteLocalRef(env, chars);
    }
    free(buf);
    checked(s, ctx);
}

static void processing_instruction(void *ctx, const xmlChar *target, const xmlChar *data)
{
    parse_state *s = live(ctx);
    if (s != NULL)
        call_strings(s, ctx, onProcessingInstruction, target, data);
}

static void reference(void *ctx, const xmlChar *name)
{
    parse_state *s = live(ctx);
    if (s != NULL)
        call_string(s, ctx, onSkippedEntity, name);
}

static int push_chunk(void *ctxt, const char *chunk, int len)
{
    xmlParseChunk((xmlParserCtxtPtr) ctxt, chunk, len, 0);
    return !live(ctxt);
}

JNIEXPORT void JNICALL Java_com_belraria_parser_SAXParser_parseNative(
    JNIEnv *env, jobject parser, jobject xml, jobjectArray tags)
{
    xmlSAXHandler handler;
    xmlSAXVersion(&handler, 2);
    handler.startDocument = start_document;
    handler.endDocument = end_document;
    handler.startElementNs = start_element;
    handler.endElementNs = end_element;
    handler.characters = characters;
    handler.ignorableWhitespace = characters;
    handler.cdataBlock = characters;
    handler.processingInstruction = processing_instruction;
    handler.reference = reference;
    handler.comment = NULL;
    handler.warning = NULL;
    handler.error = NULL;
    handler.fatalError = NULL;

    parse_state s = { env, parser, NULL, 0, 0, NULL, 0, NULL, 0 };
    if (tags != NULL) {
        s.ntags = (*env)->GetArrayLength(env, tags);
        s.tags = calloc(s.ntags + 1, sizeof(char *));
        for (int i = 0; i < s.ntags; i++) {
            jstring tag = (*env)->GetObjectArrayElement(env, tags, i);
            s.tags[i] = jstring_to_utf8(env, tag);
            (*env)->DeleteLocalRef(env, tag);
        }
    }
    xmlParserCtxtPtr ctxt = xmlCreatePushParserCtxt(&handler, NULL, NULL, 0, NULL);
    if (ctxt == NULL) {
        throw_parse_exception(env, "out of memory", 0);
    } else {
        ctxt->_private = &s;
        xmlCtxtUseOptions(ctxt, XML_PARSE_NOENT | XML_PARSE_NONET | XML_PARSE_NOERROR | XML_PARSE_NOWARNING);
        if (read_stream(env, xml, push_chunk, ctxt) == 0)
            xmlParseChunk(ctxt, NULL, 0, 1);
        if (!ctxt->wellFormed && !(*env)->ExceptionCheck(env)) {
            xmlErrorPtr err = xmlCtxtGetLastError(ctxt);
            throw_parse_exception(env, err && err->message ? err->message : "malformed XML", err ? err->line : 0);
        }
        xmlFreeDoc(ctxt->myDoc);
        xmlFreeParserCtxt(ctxt);
    }
    for (int i = 0; i < s.ntags; i++)
        free(s.tags[i]);
    free(s.tags);
    free(s.prefixes);
    free(s.declared);
}
