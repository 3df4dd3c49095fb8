/*
 * Stand-in for the test kernel's native access library "jniapi" behind
 * com.sun.deg.sunvts.agent.JNILink. Each call is handed to the kernel
 * stand-in (stubs/vtsk) over the UNIX-domain socket named by the setting
 * VTSK_SOCKET (default /tmp/vtsk.socket) and its reply is returned.
 *
 * Request: one line naming the call (cmd, sh or auth), then its argument;
 * the reply is everything the kernel writes before it closes the socket.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <errno.h>
#include <sys/socket.h>
#include <sys/un.h>

static jstring call_vtsk(JNIEnv *env, const char *kind, jstring arg)
{
    const char *path = getenv("VTSK_SOCKET");
    struct sockaddr_un addr;
    char *reply;
    size_t len = 0, cap = 4096;
    ssize_t n;
    const char *text;
    jstring result;
    int fd;

    if (path == NULL || *path == '\0')
        path = "/tmp/vtsk.socket";

    fd = socket(AF_UNIX, SOCK_STREAM, 0);
    if (fd < 0)
        return (*env)->NewStringUTF(env, "Failed to reach VTSK: no socket");
    memset(&addr, 0, sizeof(addr));
    addr.sun_family = AF_UNIX;
    strncpy(addr.sun_path, path, sizeof(addr.sun_path) - 1);
    if (connect(fd, (struct sockaddr *)&addr, sizeof(addr)) < 0) {
        char msg[512];
        snprintf(msg, sizeof(msg), "Failed to reach VTSK at %s: %s",
                 path, strerror(errno));
        close(fd);
        return (*env)->NewStringUTF(env, msg);
    }

    text = arg == NULL ? NULL : (*env)->GetStringUTFChars(env, arg, NULL);
    if (write(fd, kind, strlen(kind)) < 0 || write(fd, "\n", 1) < 0 ||
        (text != NULL && write(fd, text, strlen(text)) < 0)) {
        /* the read below gets what the kernel answered, if anything */
    }
    if (text != NULL)
        (*env)->ReleaseStringUTFChars(env, arg, text);
    shutdown(fd, SHUT_WR);

    reply = malloc(cap);
    if (reply == NULL) {
        close(fd);
        return NULL;
    }
    while ((n = read(fd, reply + len, cap - len - 1)) > 0) {
        len += n;
        if (cap - len < 2) {
            char *bigger = realloc(reply, cap * 2);
            if (bigger == NULL)
                break;
            reply = bigger;
            cap *= 2;
        }
    }
    close(fd);
    reply[len] = '\0';
    result = (*env)->NewStringUTF(env, reply);
    free(reply);
    return result;
}

JNIEXPORT jstring JNICALL
Java_com_sun_deg_sunvts_agent_JNILink_vtsCommand(JNIEnv *env, jobject self,
                                                 jstring command)
{
    return call_vtsk(env, "cmd", command);
}

JNIEXPORT jstring JNICALL
Java_com_sun_deg_sunvts_agent_JNILink_vtsShCommand(JNIEnv *env, jobject self,
                                                   jstring command)
{
    return call_vtsk(env, "sh", command);
}

JNIEXPORT jstring JNICALL
Java_com_sun_deg_sunvts_agent_JNILink_vtsAuthenticate(JNIEnv *env,
                                                      jobject self,
                                                      jstring password)
{
    return call_vtsk(env, "auth", password);
}
