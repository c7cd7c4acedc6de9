/*
 * libempac: the native core of the library. It keeps the device info, writes the session
 * dump (Logs/Memory_<sessionId>.log, 21-byte records) and the decoded samples
 * (Sessions/<sessionId>/samples.csv), decodes the wristband's packets and calls back into
 * the EmpaDeviceManager, and splits a zipped dump into upload chunks.
 */
#include <jni.h>
#include <limits.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define BODY_SIZE 20
#define PROTOCOL_VERSION 7

enum packet_type {
    PACKET_GSR = 1,
    PACKET_BVP = 2,
    PACKET_ACC = 3,
    PACKET_TEMP = 4,
    PACKET_BATTERY = 5,
    PACKET_IBI = 6,
    PACKET_SENSOR_STATUS = 7,
    PACKET_ERROR = 127
};

static unsigned char device_info[BODY_SIZE];
static char docs_dir[PATH_MAX];
static FILE *dump_file;
static FILE *samples_file;

/* One record: a byte giving how much of the body is used, then the 20-byte body. */
static void write_record(const unsigned char *body, int length)
{
    unsigned char record[BODY_SIZE + 1] = {0};

    if (dump_file == NULL) {
        return;
    }
    record[0] = (unsigned char) length;
    memcpy(record + 1, body, length);
    fwrite(record, 1, sizeof(record), dump_file);
}

static uint32_t read_u32(const unsigned char *p)
{
    return (uint32_t) p[0] | ((uint32_t) p[1] << 8) | ((uint32_t) p[2] << 16) | ((uint32_t) p[3] << 24);
}

static float read_float(const unsigned char *p)
{
    uint32_t bits = read_u32(p);
    float value;

    memcpy(&value, &bits, sizeof(value));
    return value;
}

static int read_i16(const unsigned char *p)
{
    return (int16_t) (p[0] | (p[1] << 8));
}

static void write_sample(const char *type, double timestamp, int count, const double *values)
{
    int i;

    if (samples_file == NULL) {
        return;
    }
    fprintf(samples_file, "%s,%.3f", type, timestamp);
    for (i = 0; i < count; i++) {
        fprintf(samples_file, ",%g", values[i]);
    }
    fputc('\n', samples_file);
}

static jobject get_object_field(JNIEnv *env, jobject obj, const char *name, const char *signature)
{
    jfieldID field = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, signature);

    return (*env)->GetObjectField(env, obj, field);
}

/* Calls a void method of the manager's delegate in field delegate_field, if it has one. */
static void call_delegate(JNIEnv *env, jobject manager, const char *delegate_field, const char *delegate_class,
                          const char *method, const char *signature, ...)
{
    char field_signature[128];
    jobject delegate;
    jmethodID method_id;
    va_list args;

    snprintf(field_signature, sizeof(field_signature), "L%s;", delegate_class);
    delegate = get_object_field(env, manager, delegate_field, field_signature);
    if (delegate == NULL) {
        return;
    }
    method_id = (*env)->GetMethodID(env, (*env)->FindClass(env, delegate_class), method, signature);
    va_start(args, signature);
    (*env)->CallVoidMethodV(env, delegate, method_id, args);
    va_end(args);
}

static void call_manager(JNIEnv *env, jobject manager, const char *method, const char *signature, ...)
{
    jmethodID method_id = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, manager), method, signature);
    va_list args;

    va_start(args, signature);
    (*env)->CallVoidMethodV(env, manager, method_id, args);
    va_end(args);
}

static jobject enum_value(JNIEnv *env, const char *enum_class, int ordinal)
{
    char signature[128];
    jclass cls = (*env)->FindClass(env, enum_class);
    jobjectArray values;

    snprintf(signature, sizeof(signature), "()[L%s;", enum_class);
    values = (*env)->CallStaticObjectMethod(env, cls, (*env)->GetStaticMethodID(env, cls, "values", signature));
    if (ordinal < 0 || ordinal >= (*env)->GetArrayLength(env, values)) {
        return NULL;
    }
    return (*env)->GetObjectArrayElement(env, values, ordinal);
}

#define DATA_DELEGATE "dataDelegate", "com/obrorix/empalink/delegate/EmpaDataDelegate"
#define STATUS_DELEGATE "statusDelegate", "com/obrorix/empalink/delegate/EmpaStatusDelegate"
#define SENSOR_TYPE "com/obrorix/empalink/config/EmpaSensorType"
#define SENSOR_STATUS "com/obrorix/empalink/config/EmpaSensorStatus"

static void sensor_status(JNIEnv *env, jobject manager, int type_ordinal, int status_ordinal)
{
    /* Manager fields in the order of EmpaSensorType: BVP, GSR, ACC, TEMP. */
    static const char *fields[] = {"bvpStatus", "edaStatus", "wristStatus", "temperatureStatus"};
    jobject type = enum_value(env, SENSOR_TYPE, type_ordinal);
    jobject status = enum_value(env, SENSOR_STATUS, status_ordinal);
    jfieldID field;

    if (type == NULL || status == NULL || type_ordinal >= (int) (sizeof(fields) / sizeof(fields[0]))) {
        return;
    }
    field = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, manager), fields[type_ordinal], "L" SENSOR_STATUS ";");
    if ((*env)->IsSameObject(env, (*env)->GetObjectField(env, manager, field), status)) {
        return;
    }
    (*env)->SetObjectField(env, manager, field, status);
    call_delegate(env, manager, STATUS_DELEGATE, "didUpdateSensorStatus",
                  "(L" SENSOR_STATUS ";L" SENSOR_TYPE ";)V", status, type);
}

JNIEXPORT void JNICALL Java_com_obrorix_empalink_EmpaLinkCWrapper_setDeviceInfo(
        JNIEnv *env, jclass cls, jstring deviceId, jint hardwareRevision, jint hardwareMajor, jint hardwareMinor,
        jint firmwareMajor, jint firmwareMinor, jint firmwareBugfix, jint firmwareBuild, jint flags)
{
    const char *id = deviceId != NULL ? (*env)->GetStringUTFChars(env, deviceId, NULL) : NULL;
    int i;

    memset(device_info, 0, sizeof(device_info));
    device_info[0] = (unsigned char) flags;
    for (i = 0; id != NULL && i < 3 && strlen(id) >= (size_t) (2 * i + 2); i++) {
        char hex[3] = {id[2 * i], id[2 * i + 1], 0};
        device_info[4 + i] = (unsigned char) strtol(hex, NULL, 16);
    }
    device_info[12] = (unsigned char) hardwareMajor;
    device_info[13] = (unsigned char) hardwareMinor;
    device_info[14] = (unsigned char) firmwareMajor;
    device_info[15] = (unsigned char) firmwareMinor;
    device_info[16] = (unsigned char) firmwareBugfix;
    device_info[17] = (unsigned char) (firmwareBuild & 0xFF);
    device_info[18] = (unsigned char) ((firmwareBuild >> 8) & 0xFF);
    device_info[19] = PROTOCOL_VERSION;
    if (id != NULL) {
        (*env)->ReleaseStringUTFChars(env, deviceId, id);
    }
}

JNIEXPORT void JNICALL Java_com_obrorix_empalink_EmpaLinkCWrapper_beforeStreamingStarts(
        JNIEnv *env, jclass cls, jstring docsDir)
{
    const char *dir = (*env)->GetStringUTFChars(env, docsDir, NULL);

    snprintf(docs_dir, sizeof(docs_dir), "%s", dir);
    (*env)->ReleaseStringUTFChars(env, docsDir, dir);
}

static void close_files(void)
{
    if (dump_file != NULL) {
        fclose(dump_file);
        dump_file = NULL;
    }
    if (samples_file != NULL) {
        fclose(samples_file);
        samples_file = NULL;
    }
}

JNIEXPORT void JNICALL Java_com_obrorix_empalink_EmpaLinkCWrapper_afterStreamingStarts(
        JNIEnv *env, jclass cls, jdouble startUnixTime, jstring relativeSessionDir, jstring logsDir, jstring sessionId)
{
    const char *session_dir = (*env)->GetStringUTFChars(env, relativeSessionDir, NULL);
    const char *logs = (*env)->GetStringUTFChars(env, logsDir, NULL);
    const char *id = (*env)->GetStringUTFChars(env, sessionId, NULL);
    char path[2 * PATH_MAX + 32];

    close_files();
    snprintf(path, sizeof(path), "%s/Memory_%s.log", logs, id);
    dump_file = fopen(path, "wb");
    snprintf(path, sizeof(path), "%s/%s/samples.csv", docs_dir, session_dir);
    samples_file = fopen(path, "w");

    write_record(device_info, BODY_SIZE);
    if (dump_file != NULL) {
        fflush(dump_file);
    }

    (*env)->ReleaseStringUTFChars(env, relativeSessionDir, session_dir);
    (*env)->ReleaseStringUTFChars(env, logsDir, logs);
    (*env)->ReleaseStringUTFChars(env, sessionId, id);
}

JNIEXPORT void JNICALL Java_com_obrorix_empalink_EmpaLinkCWrapper_closeFiles(JNIEnv *env, jclass cls)
{
    close_files();
}

JNIEXPORT void JNICALL Java_com_obrorix_empalink_EmpaLinkCWrapper_obrorixDeviceManagerCoreDealloc(JNIEnv *env, jclass cls)
{
    close_files();
    memset(device_info, 0, sizeof(device_info));
    docs_dir[0] = '\0';
}

JNIEXPORT void JNICALL Java_com_obrorix_empalink_EmpaLinkCWrapper_chunkZipFile(
        JNIEnv *env, jclass cls, jstring tmpZipPath, jint chunkSize, jstring logsDir, jstring dumpName)
{
    const char *zip_path = (*env)->GetStringUTFChars(env, tmpZipPath, NULL);
    const char *logs = (*env)->GetStringUTFChars(env, logsDir, NULL);
    const char *name = (*env)->GetStringUTFChars(env, dumpName, NULL);
    FILE *zip = fopen(zip_path, "rb");
    unsigned char *buffer = chunkSize > 0 ? malloc(chunkSize) : NULL;
    char chunk_path[PATH_MAX];
    size_t count;
    int index = 1;

    if (zip != NULL && buffer != NULL) {
        while ((count = fread(buffer, 1, chunkSize, zip)) > 0) {
            FILE *chunk;

            snprintf(chunk_path, sizeof(chunk_path), "%s/%s.z%02d", logs, name, index++);
            chunk = fopen(chunk_path, "wb");
            if (chunk == NULL) {
                break;
            }
            fwrite(buffer, 1, count, chunk);
            fclose(chunk);
        }
    }
    if (zip != NULL) {
        fclose(zip);
        remove(zip_path);
    }
    free(buffer);

    (*env)->ReleaseStringUTFChars(env, tmpZipPath, zip_path);
    (*env)->ReleaseStringUTFChars(env, logsDir, logs);
    (*env)->ReleaseStringUTFChars(env, dumpName, name);
}

JNIEXPORT void JNICALL Java_com_obrorix_empalink_EmpaLinkCWrapper_didReceivePacket(
        JNIEnv *env, jclass cls, jobject manager, jbyteArray packet)
{
    unsigned char p[BODY_SIZE] = {0};
    int length = (*env)->GetArrayLength(env, packet);
    double timestamp;
    double values[3];

    if (length > BODY_SIZE) {
        length = BODY_SIZE;
    }
    (*env)->GetByteArrayRegion(env, packet, 0, length, (jbyte *) p);
    write_record(p, length);
    if (length < 5) {
        return;
    }
    timestamp = read_u32(p + 1) / 1000.0;

    switch (p[0]) {
    case PACKET_GSR:
    case PACKET_BVP:
    case PACKET_TEMP:
    case PACKET_BATTERY: {
        static const char *names[] = {NULL, "GSR", "BVP", NULL, "TEMP", "BATTERY"};
        static const char *methods[] = {NULL, "didReceiveGSR", "didReceiveBVP", NULL,
                                        "didReceiveTemperature", "didReceiveBatteryLevel"};
        float value;

        if (length < 9) {
            return;
        }
        value = read_float(p + 5);
        values[0] = value;
        write_sample(names[p[0]], timestamp, 1, values);
        if (p[0] == PACKET_BATTERY) {
            call_manager(env, manager, "updateBattery", "(F)V", value);
        }
        call_delegate(env, manager, DATA_DELEGATE, methods[p[0]], "(FD)V", value, timestamp);
        break;
    }
    case PACKET_ACC:
        if (length < 11) {
            return;
        }
        values[0] = read_i16(p + 5);
        values[1] = read_i16(p + 7);
        values[2] = read_i16(p + 9);
        write_sample("ACC", timestamp, 3, values);
        call_delegate(env, manager, DATA_DELEGATE, "didReceiveAcceleration", "(IIID)V",
                      (jint) values[0], (jint) values[1], (jint) values[2], timestamp);
        break;
    case PACKET_IBI: {
        jfieldID start_field;
        float ibi;

        if (length < 10) {
            return;
        }
        ibi = read_float(p + 5);
        values[0] = ibi;
        values[1] = p[9];
        write_sample("IBI", timestamp, 2, values);
        start_field = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, manager), "sessionStartUnixTime", "D");
        call_manager(env, manager, "didReceiveIBI", "(FDID)V", ibi, timestamp, (jint) p[9],
                     (*env)->GetDoubleField(env, manager, start_field));
        break;
    }
    case PACKET_SENSOR_STATUS:
        if (length >= 7) {
            sensor_status(env, manager, p[5], p[6]);
        }
        break;
    case PACKET_ERROR: {
        char text[BODY_SIZE];
        int i;

        for (i = 5; i < length; i++) {
            text[i - 5] = (char) (p[i] & 0x7F);
        }
        text[length - 5] = '\0';
        call_manager(env, manager, "logErrorPacketFromDevice", "(Ljava/lang/String;)V",
                     (*env)->NewStringUTF(env, text));
        break;
    }
    default:
        /* Unknown packet types are kept in the dump and otherwise skipped. */
        break;
    }
}
