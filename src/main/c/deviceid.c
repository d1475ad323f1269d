/*
 * JNIWrapper.deviceid: the device's id as the system gives it through the Context,
 * Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID).
 */
#include <jni.h>

JNIEXPORT jstring JNICALL
Java_com_tortevel_leitordigitalpdf_JNIWrapper_deviceid(JNIEnv *env, jclass clazz, jobject context, jobject isAppLicense)
{
    jclass contextClass = (*env)->GetObjectClass(env, context);
    jmethodID getContentResolver = (*env)->GetMethodID(env, contextClass, "getContentResolver",
            "()Landroid/content/ContentResolver;");
    jobject resolver = (*env)->CallObjectMethod(env, context, getContentResolver);

    jclass secure = (*env)->FindClass(env, "android/provider/Settings$Secure");
    jmethodID getString = (*env)->GetStaticMethodID(env, secure, "getString",
            "(Landroid/content/ContentResolver;Ljava/lang/String;)Ljava/lang/String;");
    jstring name = (*env)->NewStringUTF(env, "android_id");
    return (jstring) (*env)->CallStaticObjectMethod(env, secure, getString, resolver, name);
}
