/*
 * Stand-in for the CPU probe library libcpu-detect.so, which can't be had. CPU.getArchString()
 * names this machine as uname(2) gives it (e.g. "aarch64", "x86_64").
 */
#include <jni.h>
#include <sys/utsname.h>

JNIEXPORT jstring JNICALL Java_com_cpudetect_android_CPU_getArchString(JNIEnv *env, jclass cls) {
    struct utsname name;
    return (*env)->NewStringUTF(env, uname(&name) == 0 ? name.machine : "unknown");
}
