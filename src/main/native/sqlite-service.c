/*
 * sqlite-service: the natives of com.belraria.sqlite.Service. While the
 * service runs, InvokeMethod answers calls such as
 * palm://com.belraria.sqlite/execute with JSON, running SQL with sqlite3 and
 * reading and writing JSON with json-c.
 */
#include "jni_common.h"

#include <pthread.h>
#include <sqlite3.h>
#include <json-c/json.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int running;

/* Switches running from one state to the other: 0, or -1 when it already was. */
static jint switch_running(int to)
{
    pthread_mutex_lock(&lock);
    jint rc = running == to ? -1 : 0;
    running = to;
    pthread_mutex_unlock(&lock);
    return rc;
}

JNIEXPORT jint JNICALL Java_com_belraria_sqlite_Service_Start(JNIEnv *env, jclass cls)
{
    return switch_running(1);
}

JNIEXPORT jint JNICALL Java_com_belraria_sqlite_Service_Stop(JNIEnv *env, jclass cls)
{
    return switch_running(0);
}

JNIEXPORT jint JNICALL Java_com_belraria_sqlite_Service_Running(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    jint rc = running;
    pthread_mutex_unlock(&lock);
    return rc;
}

/* {"returnValue":false,"errorText":text} */
static json_object *failure(const char *text)
{
    json_object *answer = json_object_new_object();
    json_object_object_add(answer, "returnValue", json_object_new_boolean(0));
    json_object_object_add(answer, "errorText", json_object_new_string(text));
    return answer;
}

static int bind_value(sqlite3_stmt *stmt, int index, json_object *value)
{
    switch (json_object_get_type(value)) {
    case json_type_null:
        return sqlite3_bind_null(stmt, index);
    case json_type_boolean:
    case json_type_int:
        return sqlite3_bind_int64(stmt, index, json_object_get_int64(value));
    case json_type_double:
        return sqlite3_bind_double(stmt, index, json_object_get_double(value));
    case json_type_string:
        return sqlite3_bind_text(stmt, index, json_object_get_string(value), -1, SQLITE_TRANSIENT);
    default:
        return sqlite3_bind_text(stmt, index, json_object_to_json_string(value), -1, SQLITE_TRANSIENT);
    }
}

static json_object *column_value(sqlite3_stmt *stmt, int col)
{
    switch (sqlite3_column_type(stmt, col)) {
    case SQLITE_INTEGER:
        return json_object_new_int64(sqlite3_column_int64(stmt, col));
    case SQLITE_FLOAT:
        return json_object_new_double(sqlite3_column_double(stmt, col));
    case SQLITE_NULL:
        return NULL;
    default:
        return json_object_new_string_len((const char *) sqlite3_column_text(stmt, col),
                                          sqlite3_column_bytes(stmt, col));
    }
}

/* execute: {"database":..,"sql":..,"params":[..]} gives {"returnValue":true,"rows":[..],"changes":N}. */
static json_object *execute(json_object *params)
{
    json_object *database, *sql, *values = NULL;
    if (!json_object_object_get_ex(params, "database", &database) || !json_object_is_type(database, json_type_string)
        || !json_object_object_get_ex(params, "sql", &sql) || !json_object_is_type(sql, json_type_string))
        return failure("params need \"database\" and \"sql\"");
    json_object_object_get_ex(params, "params", &values);

    sqlite3 *db = NULL;
    sqlite3_stmt *stmt = NULL;
    json_object *rows = json_object_new_array(), *answer = NULL;
    int rc = sqlite3_open_v2(json_object_get_string(database), &db, SQLITE_OPEN_READWRITE | SQLITE_OPEN_CREATE, NULL);
    if (rc == SQLITE_OK)
        rc = sqlite3_prepare_v2(db, json_object_get_string(sql), -1, &stmt, NULL);
    if (rc == SQLITE_OK && json_object_is_type(values, json_type_array)) {
        for (size_t i = 0; rc == SQLITE_OK && i < json_object_array_length(values); i++)
            rc = bind_value(stmt, (int) i + 1, json_object_array_get_idx(values, i));
    }
    while (rc == SQLITE_OK || rc == SQLITE_ROW) {
        rc = stmt ? sqlite3_step(stmt) : SQLITE_DONE;
        if (rc == SQLITE_ROW) {
            json_object *row = json_object_new_object();
            for (int col = 0; col < sqlite3_column_count(stmt); col++)
                json_object_object_add(row, sqlite3_column_name(stmt, col), column_value(stmt, col));
            json_object_array_add(rows, row);
        }
    }
    if (rc == SQLITE_DONE) {
        answer = json_object_new_object();
        json_object_object_add(answer, "returnValue", json_object_new_boolean(1));
        json_object_object_add(answer, "rows", rows);
        json_object_object_add(answer, "changes", json_object_new_int(sqlite3_changes(db)));
    } else {
        answer = failure(db ? sqlite3_errmsg(db) : sqlite3_errstr(rc));
        json_object_put(rows);
    }
    sqlite3_finalize(stmt);
    sqlite3_close(db);
    return answer;
}

JNIEXPORT jstring JNICALL Java_com_belraria_sqlite_Service_InvokeMethod(
    JNIEnv *env, jclass cls, jstring uri, jstring params)
{
    char *uriText = jstring_to_utf8(env, uri);
    char *paramsText = jstring_to_utf8(env, params);
    const char *method = uriText ? strrchr(uriText, '/') : NULL;
    json_object *request = paramsText ? json_tokener_parse(paramsText) : NULL;
    json_object *answer;
    if (!Java_com_belraria_sqlite_Service_Running(env, cls))
        answer = failure("service is not running");
    else if (method == NULL || strcmp(method + 1, "execute") != 0)
        answer = failure("unknown method");
    else if (!json_object_is_type(request, json_type_object))
        answer = failure("params are not a JSON object");
    else
        answer = execute(request);
    jstring result = utf8_to_jstring(env, json_object_to_json_string_ext(answer,
        JSON_C_TO_STRING_PLAIN | JSON_C_TO_STRING_NOSLASHESCAPE), -1);
    json_object_put(answer);
    json_object_put(request);
    free(uriText);
    free(paramsText);
    return result;
}
