/*
 * Stand-in for the native VM (libdroidguard.so): not the real VM, which is not to be had here.
 * init keeps the flow name, a copy of the program and the logging descriptor; ss answers
 * "<flow>:<program length>" followed by ";<key>=<value>" for each pair, and writes that line to
 * the descriptor when one was given; dump gives the program back; close frees.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

typedef struct {
    char *flow;
    jbyte *program;
    jsize length;
    int fd;
} Vm;

static char *copy_string(JNIEnv *env, jstring s) {
    const char *chars = s != NULL ? (*env)->GetStringUTFChars(env, s, NULL) : "";
    char *copy = strdup(chars);
    if (s != NULL) {
        (*env)->ReleaseStringUTFChars(env, s, chars);
    }
    return copy;
}

JNIEXPORT jlong JNICALL Java_com_google_ccc_abuse_droidguard_DroidGuard_initNative(JNIEnv *env, jobject self,
        jobject context, jstring flowName, jbyteArray program, jobject runtimeApi, jobject extras,
        jint loggingFd, jboolean runningInAppSide) {
    jsize length = program != NULL ? (*env)->GetArrayLength(env, program) : 0;
    if (length == 0) {
        return 0;
    }
    Vm *vm = malloc(sizeof(Vm));
    vm->flow = copy_string(env, flowName);
    vm->program = malloc(length);
    vm->length = length;
    (*env)->GetByteArrayRegion(env, program, 0, length, vm->program);
    vm->fd = loggingFd;
    return (jlong) (intptr_t) vm;
}

JNIEXPORT jbyteArray JNICALL Java_com_google_ccc_abuse_droidguard_DroidGuard_ssNative(JNIEnv *env, jclass cls,
        jlong handle, jobjectArray args) {
    Vm *vm = (Vm *) (intptr_t) handle;
    size_t size = strlen(vm->flow) + 16, used;
    char *text = malloc(size);
    used = snprintf(text, size, "%s:%d", vm->flow, (int) vm->length);
    jsize count = args != NULL ? (*env)->GetArrayLength(env, args) : 0;
    for (jsize i = 0; i + 1 < count; i += 2) {
        char *key = copy_string(env, (*env)->GetObjectArrayElement(env, args, i));
        char *value = copy_string(env, (*env)->GetObjectArrayElement(env, args, i + 1));
        size = used + strlen(key) + strlen(value) + 3;
        text = realloc(text, size);
        used += snprintf(text + used, size - used, ";%s=%s", key, value);
        free(key);
        free(value);
    }
    if (vm->fd > 0) {
        text[used] = '\n';
        write(vm->fd, text, used + 1);
    }
    jbyteArray result = (*env)->NewByteArray(env, used);
    (*env)->SetByteArrayRegion(env, result, 0, used, (const jbyte *) text);
    free(text);
    return result;
}

JNIEXPORT jbyteArray JNICALL Java_com_google_ccc_abuse_droidguard_DroidGuard_dumpNative(JNIEnv *env, jclass cls,
        jlong handle) {
    Vm *vm = (Vm *) (intptr_t) handle;
    jbyteArray result = (*env)->NewByteArray(env, vm->length);
    (*env)->SetByteArrayRegion(env, result, 0, vm->length, vm->program);
    return result;
}

JNIEXPORT void JNICALL Java_com_google_ccc_abuse_droidguard_DroidGuard_closeNative(JNIEnv *env, jclass cls,
        jlong handle, jobjectArray args) {
    Vm *vm = (Vm *) (intptr_t) handle;
    free(vm->flow);
    free(vm->program);
    free(vm);
}

JNIEXPORT void JNICALL Java_com_google_ccc_abuse_droidguard_DroidGuard_entryHelperNative(JNIEnv *env, jclass cls,
        jlong handle) {
}
