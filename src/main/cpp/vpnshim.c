/* JNI 进程管理桥：Native.spawnProcess / killProcess / pollProcess */
#include <jni.h>
#include <fcntl.h>
#include <pthread.h>
#include <signal.h>
#include <stdlib.h>
#include <string.h>
#include <sys/wait.h>
#include <unistd.h>

JNIEXPORT jint JNICALL Java_com_garronex_app_Native_spawnProcess(JNIEnv *env, jclass cls, jobjectArray argv, jint fd, jint childFd, jstring logFile) {
    /* C strings are made before fork: the child only calls async-signal-safe functions. */
    int n = (*env)->GetArrayLength(env, argv);
    char **args = calloc(n + 1, sizeof(char *));
    for (int i = 0; i < n; i++) {
        jstring s = (*env)->GetObjectArrayElement(env, argv, i);
        const char *c = (*env)->GetStringUTFChars(env, s, NULL);
        args[i] = strdup(c);
        (*env)->ReleaseStringUTFChars(env, s, c);
    }
    const char *lc = (*env)->GetStringUTFChars(env, logFile, NULL);
    char *log = strdup(lc);
    (*env)->ReleaseStringUTFChars(env, logFile, lc);
    /* SIGTERM stays blocked until the child has dropped the JVM's handler, so a kill sent before exec
       is not lost; the child then starts with no signal blocked. */
    sigset_t term, old, none;
    sigemptyset(&term); sigaddset(&term, SIGTERM); sigemptyset(&none);
    pthread_sigmask(SIG_BLOCK, &term, &old);
    pid_t pid = fork();
    if (pid == 0) {
        signal(SIGTERM, SIG_DFL);
        sigprocmask(SIG_SETMASK, &none, NULL);
        int lf = open(log, O_WRONLY | O_CREAT | O_APPEND, 0644);
        if (lf >= 0) { dup2(lf, 1); dup2(lf, 2); if (lf > 2) close(lf); }
        if (fd >= 0 && childFd >= 0) { if (fd == childFd) fcntl(fd, F_SETFD, 0); else dup2(fd, childFd); }
        /* The JVM's own descriptors (sockets, the TUN device's original number) stay out of the child. */
        for (int i = 3; i < 1024; i++) if (i != childFd) close(i);
        execv(args[0], args);
        _exit(127);
    }
    pthread_sigmask(SIG_SETMASK, &old, NULL);
    for (int i = 0; i < n; i++) free(args[i]);
    free(args); free(log);
    return pid > 0 ? pid : -1;
}

JNIEXPORT void JNICALL Java_com_garronex_app_Native_killProcess(JNIEnv *env, jclass cls, jint pid) {
    kill(pid, SIGTERM);
}

JNIEXPORT jint JNICALL Java_com_garronex_app_Native_pollProcess(JNIEnv *env, jclass cls, jint pid) {
    /* 0 while the child runs; 1 once it has exited or is no child of ours (already reaped). */
    return waitpid(pid, NULL, WNOHANG) == 0 ? 0 : 1;
}
