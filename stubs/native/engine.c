/* Stand-in for the native game engines (libcricket.so, libbrianlara.so): the JNI entry points that
   CricketActivity declares. It prints what it receives on Java's System.out, so a run shows the keys
   reaching the engine. */
#include <jni.h>
#include <stdio.h>

static void say(JNIEnv *env, const char *text) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jobject out = (*env)->GetStaticObjectField(env, system,
        (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;"));
    jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, text));
}

JNIEXPORT void JNICALL Java_com_draralor_games_CricketActivity_nativeKey(JNIEnv *env, jclass cls, jint code, jint down) {
    char line[64];
    snprintf(line, sizeof line, "engine: key 0x%02x %s", (unsigned) code, down ? "down" : "up");
    say(env, line);
}

JNIEXPORT void JNICALL Java_com_draralor_games_CricketActivity_nativeSetFill(JNIEnv *env, jclass cls, jint fill) {
    char line[32];
    snprintf(line, sizeof line, "engine: fill %d", (int) fill);
    say(env, line);
}
