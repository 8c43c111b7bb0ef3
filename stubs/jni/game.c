/*
 * Stand-in for the game's native library, which is not here: each callback of NativeKeyboard logs
 * what native code was told through android.util.Log under the tag [JuggernautWars].
 */
#include <jni.h>

static void logCall(JNIEnv *env, const char *call, jstring text)
{
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID d = (*env)->GetStaticMethodID(env, log, "d", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring message = (*env)->NewStringUTF(env, call);

    if (text != NULL)
    {
        jclass string = (*env)->GetObjectClass(env, message);
        jmethodID concat = (*env)->GetMethodID(env, string, "concat", "(Ljava/lang/String;)Ljava/lang/String;");
        message = (*env)->CallObjectMethod(env, message, concat, text);
    }

    (*env)->CallStaticIntMethod(env, log, d, (*env)->NewStringUTF(env, "[JuggernautWars]"), message);
}

JNIEXPORT void JNICALL Java_com_my_juggernautwars_NativeKeyboard_onTextChanged(JNIEnv *env, jclass cls, jstring text)
{
    logCall(env, "onTextChanged: ", text);
}

JNIEXPORT void JNICALL Java_com_my_juggernautwars_NativeKeyboard_onEditingFinished(JNIEnv *env, jclass cls, jstring text)
{
    logCall(env, "onEditingFinished: ", text);
}

JNIEXPORT void JNICALL Java_com_my_juggernautwars_NativeKeyboard_onKeyboardDidShow(JNIEnv *env, jclass cls)
{
    logCall(env, "onKeyboardDidShow", NULL);
}

JNIEXPORT void JNICALL Java_com_my_juggernautwars_NativeKeyboard_onKeyboardDidHide(JNIEnv *env, jclass cls)
{
    logCall(env, "onKeyboardDidHide", NULL);
}
