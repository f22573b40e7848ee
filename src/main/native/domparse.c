/*
 * domparse: the native DOM parser behind com.belraria.parser.DOMParser.
 * Reads a java.io.InputStream into libxml2's push parser, optionally applies
 * an XSL stylesheet with libxslt, and gives the result back as a tree of
 * com.belraria.parser.Element objects.
 */
#include "jni_common.h"

#include <stdarg.h>
#include <libxml/parser.h>
#include <libxml/tree.h>
#include <libxslt/xslt.h>
#include <libxslt/xsltInternals.h>
#include <libxslt/transform.h>
#include <libxslt/xsltutils.h>

static jclass elementClass, attributeClass;
static jmethodID elementInit, attributeInit;
static jfieldID elName, elPrefix, elAttribute, elCdata, elNext, elParent, elFirstChild, elLastChild;
static jfieldID atName, atPrefix, atValue, atNext;

/* libxslt's messages while a stylesheet compiles. */
static __thread char stylesheetErrors[1024];

static void collect_xslt_message(void *ctx, const char *fmt, ...)
{
    size_t used = strlen(stylesheetErrors);
    va_list args;
    va_start(args, fmt);
    vsnprintf(stylesheetErrors + used, sizeof stylesheetErrors - used, fmt, args);
    va_end(args);
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    JNIEnv *env;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK)
        return JNI_ERR;
    jclass el = (*env)->FindClass(env, "com/belraria/parser/Element");
    jclass at = (*env)->FindClass(env, "com/belraria/parser/Attribute");
    if (el == NULL || at == NULL)
        return JNI_ERR;
    elementClass = (*env)->NewGlobalRef(env, el);
    attributeClass = (*env)->NewGlobalRef(env, at);
    elementInit = (*env)->GetMethodID(env, el, "<init>", "()V");
    attributeInit = (*env)->GetMethodID(env, at, "<init>", "()V");
    elName = (*env)->GetFieldID(env, el, "name", "Ljava/lang/String;");
    elPrefix = (*env)->GetFieldID(env, el, "prefix", "Ljava/lang/String;");
    elAttribute = (*env)->GetFieldID(env, el, "attribute", "Lcom/belraria/parser/Attribute;");
    elCdata = (*env)->GetFieldID(env, el, "cdata", "Ljava/lang/String;");
    elNext = (*env)->GetFieldID(env, el, "next", "Lcom/belraria/parser/Element;");
    elParent = (*env)->GetFieldID(env, el, "parent", "Lcom/belraria/parser/Element;");
    elFirstChild = (*env)->GetFieldID(env, el, "firstChild", "Lcom/belraria/parser/Element;");
    elLastChild = (*env)->GetFieldID(env, el, "lastChild", "Lcom/belraria/parser/Element;");
    atName = (*env)->GetFieldID(env, at, "name", "Ljava/lang/String;");
    atPrefix = (*env)->GetFieldID(env, at, "prefix", "Ljava/lang/String;");
    atValue = (*env)->GetFieldID(env, at, "value", "Ljava/lang/String;");
    atNext = (*env)->GetFieldID(env, at, "next", "Lcom/belraria/parser/Attribute;");
    xmlInitParser();
    xsltSetGenericErrorFunc(NULL, collect_xslt_message);
    return (*env)->ExceptionCheck(env) ? JNI_ERR : JNI_VERSION_1_6;
}

static void set_string(JNIEnv *env, jobject obj, jfieldID field, const xmlChar *value)
{
    jstring js = utf8_to_jstring(env, (const char *) value, -1);
    (*env)->SetObjectField(env, obj, field, js);
    (*env)->DeleteLocalRef(env, js);
}

static int push_chunk(void *ctxt, const char *chunk, int len)
{
    return xmlParseChunk((xmlParserCtxtPtr) ctxt, chunk, len, 0);
}

/* Parses the stream into a document; NULL with an exception pending on failure. */
static xmlDocPtr parse_stream(JNIEnv *env, jobject in)
{
    xmlParserCtxtPtr ctxt = xmlCreatePushParserCtxt(NULL, NULL, NULL, 0, NULL);
    if (ctxt == NULL) {
        throw_parse_exception(env, "out of memory", 0);
        return NULL;
    }
    xmlCtxtUseOptions(ctxt, XML_PARSE_NOENT | XML_PARSE_NONET | XML_PARSE_NOERROR | XML_PARSE_NOWARNING);
    int rc = read_stream(env, in, push_chunk, ctxt);
    if (rc == 0)
        xmlParseChunk(ctxt, NULL, 0, 1);
    xmlDocPtr doc = ctxt->myDoc;
    if (rc >= 0 && !ctxt->wellFormed) {
        xmlErrorPtr err = xmlCtxtGetLastError(ctxt);
        throw_parse_exception(env, err && err->message ? err->message : "malformed XML", err ? err->line : 0);
    }
    if (rc != 0 || !ctxt->wellFormed) {
        xmlFreeDoc(doc);
        doc = NULL;
    }
    xmlFreeParserCtxt(ctxt);
    return doc;
}

static jobject new_element(JNIEnv *env, const xmlChar *name, jobject parent)
{
    jobject el = (*env)->NewObject(env, elementClass, elementInit);
    if (el != NULL) {
        set_string(env, el, elName, name);
        (*env)->SetObjectField(env, el, elParent, parent);
    }
    return el;
}

/* Appends an attribute to the list whose last entry is *last. */
static void add_attribute(JNIEnv *env, jobject el, jobject *last,
                          const xmlChar *prefix, const xmlChar *name, const xmlChar *value)
{
    jobject at = (*env)->NewObject(env, attributeClass, attributeInit);
    if (at == NULL)
        return;
    set_string(env, at, atPrefix, prefix);
    set_string(env, at, atName, name);
    set_string(env, at, atValue, value);
    if (*last == NULL) {
        (*env)->SetObjectField(env, el, elAttribute, at);
    } else {
        (*env)->SetObjectField(env, *last, atNext, at);
        (*env)->DeleteLocalRef(env, *last);
    }
    *last = at;
}

/* Links child after *last under el; *last holds the latest child. */
static void append_child(JNIEnv *env, jobject el, jobject *last, jobject child)
{
    if (*last == NULL) {
        (*env)->SetObjectField(env, el, elFirstChild, child);
    } else {
        (*env)->SetObjectField(env, *last, elNext, child);
        (*env)->DeleteLocalRef(env, *last);
    }
    (*env)->SetObjectField(env, el, elLastChild, child);
    *last = child;
}

/* The Element for node and its subtree. */
static jobject build(JNIEnv *env, xmlNodePtr node, jobject parent)
{
    jobject el = new_element(env, node->name, parent), last = NULL;
    if (el == NULL)
        return NULL;
    if (node->ns != NULL)
        set_string(env, el, elPrefix, node->ns->prefix);
    for (xmlNsPtr ns = node->nsDef; ns != NULL; ns = ns->next)
        add_attribute(env, el, &last, ns->prefix ? BAD_CAST "xmlns" : NULL,
                      ns->prefix ? ns->prefix : BAD_CAST "xmlns", ns->href);
    for (xmlAttrPtr attr = node->properties; attr != NULL; attr = attr->next) {
        xmlChar *value = xmlNodeGetContent((xmlNodePtr) attr);
        add_attribute(env, el, &last, attr->ns ? attr->ns->prefix : NULL, attr->name, value);
        xmlFree(value);
    }
    if (last != NULL)
        (*env)->DeleteLocalRef(env, last);
    last = NULL;
    for (xmlNodePtr n = node->children; n != NULL && !(*env)->ExceptionCheck(env); n = n->next) {
        jobject child = NULL;
        if (n->type == XML_ELEMENT_NODE) {
            child = build(env, n, el);
        } else if (n->type == XML_CDATA_SECTION_NODE || (n->type == XML_TEXT_NODE && !xmlIsBlankNode(n))) {
            child = new_element(env, BAD_CAST "text", el);
            if (child != NULL)
                set_string(env, child, elCdata, n->content);
        }
        if (child != NULL)
            append_child(env, el, &last, child);
    }
    if (last != NULL)
        (*env)->DeleteLocalRef(env, last);
    return el;
}

static jobject build_root(JNIEnv *env, xmlDocPtr doc)
{
    xmlNodePtr root = xmlDocGetRootElement(doc);
    return root != NULL ? build(env, root, NULL) : NULL;
}

JNIEXPORT jobject JNICALL Java_com_belraria_parser_DOMParser_nativeCreateDocumentFromStream(
    JNIEnv *env, jclass cls, jobject xmlStream)
{
    xmlDocPtr doc = parse_stream(env, xmlStream);
    if (doc == NULL)
        return NULL;
    jobject root = build_root(env, doc);
    xmlFreeDoc(doc);
    return root;
}

JNIEXPORT jobject JNICALL Java_com_belraria_parser_DOMParser_nativeDomParse(
    JNIEnv *env, jclass cls, jobject xml, jobject xsl)
{
    xmlDocPtr doc = parse_stream(env, xml);
    if (doc == NULL)
        return NULL;
    xmlDocPtr xslDoc = parse_stream(env, xsl);
    if (xslDoc == NULL) {
        xmlFreeDoc(doc);
        return NULL;
    }
    stylesheetErrors[0] = '\0';
    xsltStylesheetPtr style = xsltParseStylesheetDoc(xslDoc);
    jobject root = NULL;
    if (style == NULL || style->errors > 0) {
        const char *at = strstr(stylesheetErrors, " line ");
        throw_parse_exception(env, stylesheetErrors[0] ? stylesheetErrors : "stylesheet does not compile",
                              at ? atoi(at + 6) : 0);
        if (style == NULL)
            xmlFreeDoc(xslDoc);
    } else {
        xmlDocPtr result = xsltApplyStylesheet(style, doc, NULL);
        if (result == NULL) {
            throw_parse_exception(env, "XSL transform failed", 0);
        } else {
            root = build_root(env, result);
            xmlFreeDoc(result);
        }
    }
    if (style != NULL)
        xsltFreeStylesheet(style);
    xmlFreeDoc(doc);
    return root;
}

/* Appends a copy of each element named tag, from node on in document order, under list. */
static void collect(JNIEnv *env, xmlNodePtr node, const char *tag, jobject list, jobject *last)
{
    for (; node != NULL && !(*env)->ExceptionCheck(env); node = node->next) {
        if (node->type != XML_ELEMENT_NODE)
            continue;
        if (strcmp((const char *) node->name, tag) == 0) {
            jobject match = build(env, node, list);
            if (match != NULL)
                append_child(env, list, last, match);
        }
        collect(env, node->children, tag, list, last);
    }
}

JNIEXPORT jobject JNICALL Java_com_belraria_parser_DOMParser_nativeGetElementsByTagName(
    JNIEnv *env, jclass cls, jobject xmlStream, jstring tagName)
{
    char *tag = jstring_to_utf8(env, tagName);
    xmlDocPtr doc = tag ? parse_stream(env, xmlStream) : NULL;
    jobject list = NULL, last = NULL;
    if (doc != NULL) {
        list = new_element(env, BAD_CAST "xml", NULL);
        if (list != NULL)
            collect(env, xmlDocGetRootElement(doc), tag, list, &last);
        if (last != NULL)
            (*env)->DeleteLocalRef(env, last);
        xmlFreeDoc(doc);
    }
    free(tag);
    return list;
}
