/*
 * Stand-in for the CPU probe library (com.cpudetect.android.CPU with its libcpu-detect.so), which
 * can't be had. getArchString() is answered by stubs/native/cpu-detect.c and names this machine.
 */
package com.cpudetect.android;

public class CPU {
    public static native String getArchString();
}
