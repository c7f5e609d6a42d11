/*
 * Stand-in for the game's native engine library (libslam.so), which is not part of this project.
 * It only implements the three initializeNDK natives: each keeps a global reference to the
 * runtime object it is handed, as the engine does before it calls that object's methods.
 */
#include <jni.h>

static jobject gAudio = NULL;
static jobject gAutoSave = NULL;
static jobject gBusyIndicator = NULL;

static void keep(JNIEnv *env, jobject *global, jobject object)
{
    if (*global != NULL)
        (*env)->DeleteGlobalRef(env, *global);
    *global = (*env)->NewGlobalRef(env, object);
}

JNIEXPORT void JNICALL Java_com_dortalix_androidruntime_Audio_initializeNDK(JNIEnv *env, jobject self, jobject audioObject)
{
    keep(env, &gAudio, audioObject);
}

JNIEXPORT void JNICALL Java_com_dortalix_androidruntime_AutoSave_initializeNDK(JNIEnv *env, jobject self, jobject jniAutoSave)
{
    keep(env, &gAutoSave, jniAutoSave);
}

JNIEXPORT void JNICALL Java_com_dortalix_androidruntime_MyBusyIndicator_initializeNDK(JNIEnv *env, jobject self, jobject jniIndicator)
{
    keep(env, &gBusyIndicator, jniIndicator);
}
