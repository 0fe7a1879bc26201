/*
 * Loads the vpnshim JNI library once, at class init, and exposes spawning, killing and polling of
 * child processes; Core checks ok() before it spawns anything.
 */
package com.garronex.app;

/** JNI 进程管理桥 */
public class Native {
    private static boolean loaded = false;
    static { try { System.loadLibrary("vpnshim"); loaded = true; } catch (Throwable t) { loaded = false; } }
    public static boolean ok() { return loaded; }
    /** 启动子进程；fd 在子进程中作为 childFd（可 -1），输出写入日志文件。返回 pid。 */
    public static native int spawnProcess(String[] argv, int fd, int childFd, String logFile);
    public static native void killProcess(int pid);
    public static native int pollProcess(int pid); // 1=exited 0=running
}
