/*
 * Stand-in for the game's native plug-in libWorchaNUtils (the real one ships with the Unity
 * build): MainActivity's native init, start and cancel, each printing through Java's System.out
 * that it was called.
 */
#include <jni.h>

static void called(JNIEnv *env, const char *line) {
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jfieldID outField = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
	jobject out = (*env)->GetStaticObjectField(env, system, outField);
	jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V");
	(*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line));
}

JNIEXPORT void JNICALL Java_com_calvotor_worldchain_MainActivity_init(JNIEnv *env, jobject self) {
	called(env, "libWorchaNUtils: init");
}

JNIEXPORT void JNICALL Java_com_calvotor_worldchain_MainActivity_start(JNIEnv *env, jobject self) {
	called(env, "libWorchaNUtils: start");
}

JNIEXPORT void JNICALL Java_com_calvotor_worldchain_MainActivity_cancel(JNIEnv *env, jobject self) {
	called(env, "libWorchaNUtils: cancel");
}
