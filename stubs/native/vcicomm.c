/*
 * Stand-in for the VCI communication engine (libvcicomm) behind com.ralmezo.platform.MyExport and
 * M600Comm's natives. The VCI is simulated: the port that a channel names is a file whose
 * Key=Value lines are the box (VciSN, VciType, VciModel, BootVersion, Version, MaxSpeed,
 * SmartEnter; RebootNode and RebootAutoDetect for an integrated box that answers only while that
 * node holds that value). The file is read at every query, so it is the box's current state.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define MAX_COMM 64
#define LINE 512

struct link { int open; char path[LINE]; long speed; };

static struct link links[MAX_COMM];
static int current_comm;
static long box_speed;          /* the speed the box was switched to; 0 is its default */
static int ignore_download;
static int smart_enter_mode;    /* 0 closed, 1 open, 2 once */
static int m600_open;
static char m600_key[LINE];

static struct link *cur(void) {
    if (current_comm < 0 || current_comm >= MAX_COMM || !links[current_comm].open) return NULL;
    return &links[current_comm];
}

/* value of key in the box file; 1 when found */
static int box_value(const char *path, const char *key, char *out, size_t n) {
    FILE *f = fopen(path, "r");
    char line[LINE];
    size_t kl = strlen(key);
    int found = 0;
    if (!f) return 0;
    while (!found && fgets(line, sizeof line, f)) {
        line[strcspn(line, "\r\n")] = 0;
        if (strncmp(line, key, kl) == 0 && line[kl] == '=') {
            snprintf(out, n, "%s", line + kl + 1);
            found = 1;
        }
    }
    fclose(f);
    return found;
}

/* the box answers: its link is open at the box's speed, and an integrated box's reboot node matches */
static struct link *answering(void) {
    struct link *l = cur();
    char node[LINE], want[LINE], have[LINE] = "";
    if (!l || l->speed != box_speed) return NULL;
    if (box_value(l->path, "RebootNode", node, sizeof node) && box_value(l->path, "RebootAutoDetect", want, sizeof want)) {
        FILE *f = fopen(node, "r");
        if (f) { if (!fgets(have, sizeof have, f)) have[0] = 0; fclose(f); }
        have[strcspn(have, "\r\n")] = 0;
        if (strcmp(have, want) != 0) return NULL;
    }
    return l;
}

static long box_long(const char *key) {
    struct link *l = answering();
    char v[LINE];
    return l && box_value(l->path, key, v, sizeof v) ? strtol(v, NULL, 0) : 0;
}

static void set_connect_state(JNIEnv *env, jclass cls, int code, const char *msg) {
    jfieldID fid = (*env)->GetStaticFieldID(env, cls, "connectState", "Lcom/ralmezo/platform/ConnectState;");
    jobject state = (*env)->GetStaticObjectField(env, cls, fid);
    jclass scls = (*env)->GetObjectClass(env, state);
    (*env)->SetIntField(env, state, (*env)->GetFieldID(env, scls, "code", "I"), code);
    (*env)->SetObjectField(env, state, (*env)->GetFieldID(env, scls, "message", "Ljava/lang/String;"), (*env)->NewStringUTF(env, msg));
}

JNIEXPORT void JNICALL Java_com_ralmezo_platform_MyExport_setComm(JNIEnv *env, jclass cls, jint comm) {
    current_comm = comm;
}

/* parameter: "port|parity[|speed]"; the port must be a readable file */
JNIEXPORT jboolean JNICALL Java_com_ralmezo_platform_MyExport_initConnect(JNIEnv *env, jclass cls, jint comm, jstring parameter) {
    const char *p = (*env)->GetStringUTFChars(env, parameter, NULL);
    char buf[LINE], msg[LINE + 32];
    char *bar, *speed;
    struct stat st;
    FILE *f;
    snprintf(buf, sizeof buf, "%s", p);
    (*env)->ReleaseStringUTFChars(env, parameter, p);
    if (comm < 0 || comm >= MAX_COMM) return JNI_FALSE;
    bar = strchr(buf, '|');
    if (bar) *bar = 0;
    speed = bar ? strchr(bar + 1, '|') : NULL;
    links[comm].open = 0;
    if (stat(buf, &st) != 0 || !S_ISREG(st.st_mode) || !(f = fopen(buf, "r"))) {
        snprintf(msg, sizeof msg, "cannot open %s", buf);
        set_connect_state(env, cls, -1, msg);
        return JNI_FALSE;
    }
    fclose(f);
    snprintf(links[comm].path, LINE, "%s", buf);
    links[comm].speed = speed ? strtol(speed + 1, NULL, 10) : box_speed;
    links[comm].open = 1;
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_ralmezo_platform_MyExport_closeComm(JNIEnv *env, jclass cls, jint comm) {
    if (comm >= 0 && comm < MAX_COMM) links[comm].open = 0;
    box_speed = 0;
}

JNIEXPORT void JNICALL Java_com_ralmezo_platform_MyExport_ignoreDownloadVci(JNIEnv *env, jclass cls, jboolean ignore) {
    ignore_download = ignore;
}

JNIEXPORT jobject JNICALL Java_com_ralmezo_platform_MyExport_initBox(JNIEnv *env, jclass cls) {
    jclass mcls = (*env)->FindClass(env, "java/util/HashMap");
    jobject map = (*env)->NewObject(env, mcls, (*env)->GetMethodID(env, mcls, "<init>", "()V"));
    jmethodID put = (*env)->GetMethodID(env, mcls, "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
    struct link *l = answering();
    char line[LINE], *eq;
    FILE *f = l ? fopen(l->path, "r") : NULL;
    if (!f) return map;
    while (fgets(line, sizeof line, f)) {
        line[strcspn(line, "\r\n")] = 0;
        if (!(eq = strchr(line, '=')) || eq == line) continue;
        *eq = 0;
        jstring k = (*env)->NewStringUTF(env, line), v = (*env)->NewStringUTF(env, eq + 1);
        (*env)->DeleteLocalRef(env, (*env)->CallObjectMethod(env, map, put, k, v));
        (*env)->DeleteLocalRef(env, k);
        (*env)->DeleteLocalRef(env, v);
    }
    fclose(f);
    return map;
}

JNIEXPORT jint JNICALL Java_com_ralmezo_platform_MyExport_shareGetVciVersion(JNIEnv *env, jclass cls) {
    return (jint) box_long("Version");
}

JNIEXPORT jint JNICALL Java_com_ralmezo_platform_MyExport_shareGetVciType(JNIEnv *env, jclass cls) {
    return (jint) box_long("VciType");
}

JNIEXPORT jint JNICALL Java_com_ralmezo_platform_MyExport_shareGetVciMaxSpeed(JNIEnv *env, jclass cls) {
    return (jint) box_long("MaxSpeed");
}

/* the box moves to the new speed; the link must reconnect at it */
JNIEXPORT jboolean JNICALL Java_com_ralmezo_platform_MyExport_shareSwitchVciSpeed(JNIEnv *env, jclass cls, jint speed) {
    if (speed <= 0 || speed > box_long("MaxSpeed")) return JNI_FALSE;
    box_speed = speed;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_ralmezo_platform_MyExport_isSmartEnter(JNIEnv *env, jclass cls) {
    return box_long("SmartEnter") != 0;
}

static jboolean smart_enter(int mode) {
    if (!answering()) return JNI_FALSE;
    smart_enter_mode = mode;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_ralmezo_platform_MyExport_shareOpenSmartEnter(JNIEnv *env, jclass cls) {
    return smart_enter(1);
}

JNIEXPORT jboolean JNICALL Java_com_ralmezo_platform_MyExport_shareSmartEnterOnce(JNIEnv *env, jclass cls) {
    return smart_enter(2);
}

JNIEXPORT jboolean JNICALL Java_com_ralmezo_platform_MyExport_shareCloseSmartEnter(JNIEnv *env, jclass cls) {
    return smart_enter(0);
}

/* the M600 joins as comm 16; its bytes go through M600Comm's Java side */
JNIEXPORT void JNICALL Java_com_ralmezo_platform_M600Comm_initComm(JNIEnv *env, jclass cls, jstring key) {
    const char *k = (*env)->GetStringUTFChars(env, key, NULL);
    snprintf(m600_key, sizeof m600_key, "%s", k);
    (*env)->ReleaseStringUTFChars(env, key, k);
    m600_open = 1;
    current_comm = 16;
}

JNIEXPORT void JNICALL Java_com_ralmezo_platform_M600Comm_closeComm(JNIEnv *env, jclass cls) {
    m600_open = 0;
    m600_key[0] = 0;
}
