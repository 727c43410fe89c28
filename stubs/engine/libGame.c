/*
 * Stand-in for the native game engine libGame.so (renderer and game logic), which is not rebuilt.
 * It implements every native method of com.crystal.geart3d.GTNativeInterface: each prints one line
 * with its name and arguments through the JVM's System.out, so tests can read what reached the
 * engine, and returns 0.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

static void say(JNIEnv *env, const char *fmt, ...)
{
    char line[4096];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(line, sizeof line, fmt, ap);
    va_end(ap);
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jfieldID outField = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
    jobject out = (*env)->GetStaticObjectField(env, system, outField);
    jclass printStream = (*env)->GetObjectClass(env, out);
    jmethodID println = (*env)->GetMethodID(env, printStream, "println", "(Ljava/lang/String;)V");
    jstring text = (*env)->NewStringUTF(env, line);
    (*env)->CallVoidMethod(env, out, println, text);
    (*env)->DeleteLocalRef(env, text);
}

/* Copies a Java string into buf as modified UTF-8, "null" for a null reference. */
static const char *str(JNIEnv *env, jstring s, char *buf, size_t size)
{
    if (s == NULL)
        return "null";
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(buf, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return buf;
}

#define NAME(m) Java_com_crystal_geart3d_GTNativeInterface_##m
#define NO_ARGS(m) \
    JNIEXPORT jint JNICALL NAME(m)(JNIEnv *env, jobject self) { say(env, #m "()"); return 0; }

NO_ARGS(nativeDraw)
NO_ARGS(nativeDeinit)
NO_ARGS(nativePause)
NO_ARGS(nativeResume)
NO_ARGS(nativeUpdate)
NO_ARGS(nativeNdNoUpdate)
NO_ARGS(nativesendrokeevent)
NO_ARGS(nativeLogoutFromUserCent)
NO_ARGS(nativeLogOutCallback)

JNIEXPORT jint JNICALL NAME(nativeInit)(JNIEnv *env, jobject self, jint w, jint h, jstring dir)
{
    char b[1024];
    say(env, "nativeInit(%d, %d, %s)", w, h, str(env, dir, b, sizeof b));
    return 0;
}

/* The event buffer is big-endian: up to three ints (type, code, count), then floats (points). */
JNIEXPORT jint JNICALL NAME(nativeOnEvent)(JNIEnv *env, jobject self, jbyteArray data)
{
    jsize n = (*env)->GetArrayLength(env, data) / 4;
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    char line[2048] = "nativeOnEvent(";
    for (jsize i = 0; i < n && strlen(line) < sizeof line - 32; i++) {
        unsigned char *p = (unsigned char *)bytes + 4 * i;
        union { unsigned int u; float f; } word;
        word.u = (unsigned)p[0] << 24 | (unsigned)p[1] << 16 | (unsigned)p[2] << 8 | p[3];
        size_t len = strlen(line);
        if (i < 3)
            snprintf(line + len, sizeof line - len, "%s%d", i ? ", " : "", (int)word.u);
        else
            snprintf(line + len, sizeof line - len, ", %g", word.f);
    }
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    say(env, "%s)", line);
    return 0;
}

JNIEXPORT jint JNICALL NAME(nativesetDownloadStatus)(JNIEnv *env, jobject self, jint a, jint b, jint c)
{
    say(env, "nativesetDownloadStatus(%d, %d, %d)", a, b, c);
    return 0;
}

JNIEXPORT jint JNICALL NAME(nativeGetCopycontent)(JNIEnv *env, jobject self, jstring s)
{
    char b[1024];
    say(env, "nativeGetCopycontent(%s)", str(env, s, b, sizeof b));
    return 0;
}

JNIEXPORT jint JNICALL NAME(nativeInputCallback)(JNIEnv *env, jobject self, jstring s, jboolean single, jint ptr)
{
    char b[1024];
    say(env, "nativeInputCallback(%s, %s, %d)", str(env, s, b, sizeof b), single ? "true" : "false", ptr);
    return 0;
}

JNIEXPORT jint JNICALL NAME(nativeLoginCallback)(JNIEnv *env, jobject self, jstring uin, jstring token)
{
    char b1[512], b2[512];
    say(env, "nativeLoginCallback(%s, %s)", str(env, uin, b1, sizeof b1), str(env, token, b2, sizeof b2));
    return 0;
}

JNIEXPORT jint JNICALL NAME(nativePayCallback)(JNIEnv *env, jobject self, jstring data, jint flag)
{
    char b[1024];
    say(env, "nativePayCallback(%s, %d)", str(env, data, b, sizeof b), flag);
    return 0;
}

JNIEXPORT jint JNICALL NAME(nativeSetVersionCodeCallback)(JNIEnv *env, jobject self, jstring cur, jstring stable)
{
    char b1[512], b2[512];
    say(env, "nativeSetVersionCodeCallback(%s, %s)", str(env, cur, b1, sizeof b1), str(env, stable, b2, sizeof b2));
    return 0;
}

JNIEXPORT jint JNICALL NAME(nativeUpdateNoticeCallback)(JNIEnv *env, jobject self, jint have)
{
    say(env, "nativeUpdateNoticeCallback(%d)", have);
    return 0;
}
