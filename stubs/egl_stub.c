/*
 * Stand-in for the GPU's EGL: not a real EGL. The JNI natives of the framework's
 * com.google.android.gles_jni.EGLImpl that EglConfigurator reaches, and GLImpl's class init,
 * for tests on a host without Android's libraries. Every call succeeds and eglChooseConfig
 * hands back one config. Loaded with -agentpath: the JVM looks a missing native up in its
 * agent libraries when no class loader has it.
 */
#include <jni.h>

#define EGL_SUCCESS 0x3000

JNIEXPORT jint JNICALL Agent_OnLoad(JavaVM *vm, char *options, void *reserved) {
    return JNI_OK;
}

JNIEXPORT void JNICALL Java_com_google_android_gles_1jni_EGLImpl__1nativeClassInit(JNIEnv *env, jclass cls) {
}

JNIEXPORT void JNICALL Java_com_google_android_gles_1jni_GLImpl__1nativeClassInit(JNIEnv *env, jclass cls) {
}

JNIEXPORT jlong JNICALL Java_com_google_android_gles_1jni_EGLImpl__1eglGetDisplay(JNIEnv *env, jobject egl, jobject nativeDisplay) {
    return 1;
}

JNIEXPORT jboolean JNICALL Java_com_google_android_gles_1jni_EGLImpl_eglInitialize(JNIEnv *env, jobject egl, jobject display, jintArray version) {
    if (version != NULL && (*env)->GetArrayLength(env, version) >= 2) {
        jint v[2] = {1, 4};
        (*env)->SetIntArrayRegion(env, version, 0, 2, v);
    }
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_google_android_gles_1jni_EGLImpl_eglChooseConfig(JNIEnv *env, jobject egl, jobject display, jintArray attribs, jobjectArray configs, jint configSize, jintArray numConfig) {
    jint found = 0;
    if (configs != NULL && configSize > 0) {
        jclass cls = (*env)->FindClass(env, "com/google/android/gles_jni/EGLConfigImpl");
        jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "(J)V");
        jobject config = (*env)->NewObject(env, cls, init, (jlong) 1);
        if (config == NULL) {
            return JNI_FALSE;
        }
        (*env)->SetObjectArrayElement(env, configs, 0, config);
        found = 1;
    }
    if (numConfig != NULL) {
        (*env)->SetIntArrayRegion(env, numConfig, 0, 1, &found);
    }
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_com_google_android_gles_1jni_EGLImpl_eglGetError(JNIEnv *env, jobject egl) {
    return EGL_SUCCESS;
}

JNIEXPORT jlong JNICALL Java_com_google_android_gles_1jni_EGLImpl__1eglCreateContext(JNIEnv *env, jobject egl, jobject display, jobject config, jobject share, jintArray attribs) {
    return 1;
}

JNIEXPORT jlong JNICALL Java_com_google_android_gles_1jni_EGLImpl__1eglCreatePbufferSurface(JNIEnv *env, jobject egl, jobject display, jobject config, jintArray attribs) {
    return 1;
}

JNIEXPORT jboolean JNICALL Java_com_google_android_gles_1jni_EGLImpl_eglMakeCurrent(JNIEnv *env, jobject egl, jobject display, jobject draw, jobject read, jobject context) {
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_google_android_gles_1jni_EGLImpl_eglDestroySurface(JNIEnv *env, jobject egl, jobject display, jobject surface) {
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_google_android_gles_1jni_EGLImpl_eglDestroyContext(JNIEnv *env, jobject egl, jobject display, jobject context) {
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_google_android_gles_1jni_EGLImpl_eglTerminate(JNIEnv *env, jobject egl, jobject display) {
    return JNI_TRUE;
}
