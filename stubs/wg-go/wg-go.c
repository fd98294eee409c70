/* Plain stand-in of WireGuard's native library wg-go for this machine: the six JNI calls of
 * com.wireguard.android.backend.GoBackend. It keeps each turned-on tunnel's settings under a handle
 * and hands them back; it moves no packets and opens no sockets. */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define MAX_TUNNELS 16

struct tunnel {
    int used;
    int tun_fd;
    char *settings;
};

static struct tunnel tunnels[MAX_TUNNELS];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static struct tunnel *find(jint handle)
{
    if (handle < 0 || handle >= MAX_TUNNELS || !tunnels[handle].used)
        return NULL;
    return &tunnels[handle];
}

JNIEXPORT jint JNICALL Java_com_wireguard_android_backend_GoBackend_wgTurnOn(
    JNIEnv *env, jclass cls, jstring ifname, jint tun_fd, jstring settings)
{
    (void)cls;
    (void)ifname;
    if (tun_fd < 0 || settings == NULL)
        return -1;
    const char *chars = (*env)->GetStringUTFChars(env, settings, NULL);
    if (chars == NULL)
        return -1;
    jint handle = -1;
    pthread_mutex_lock(&lock);
    for (int i = 0; i < MAX_TUNNELS; i++) {
        if (!tunnels[i].used) {
            tunnels[i].used = 1;
            tunnels[i].tun_fd = tun_fd;
            tunnels[i].settings = strdup(chars);
            handle = i;
            break;
        }
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, settings, chars);
    return handle;
}

JNIEXPORT void JNICALL Java_com_wireguard_android_backend_GoBackend_wgTurnOff(
    JNIEnv *env, jclass cls, jint handle)
{
    (void)env;
    (void)cls;
    pthread_mutex_lock(&lock);
    struct tunnel *t = find(handle);
    if (t != NULL) {
        close(t->tun_fd); /* the tun fd was handed over at turn-on */
        free(t->settings);
        memset(t, 0, sizeof(*t));
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_com_wireguard_android_backend_GoBackend_wgGetSocketV4(
    JNIEnv *env, jclass cls, jint handle)
{
    (void)env;
    (void)cls;
    (void)handle;
    return -1;
}

JNIEXPORT jint JNICALL Java_com_wireguard_android_backend_GoBackend_wgGetSocketV6(
    JNIEnv *env, jclass cls, jint handle)
{
    (void)env;
    (void)cls;
    (void)handle;
    return -1;
}

JNIEXPORT jstring JNICALL Java_com_wireguard_android_backend_GoBackend_wgGetConfig(
    JNIEnv *env, jclass cls, jint handle)
{
    (void)cls;
    jstring result = NULL;
    pthread_mutex_lock(&lock);
    struct tunnel *t = find(handle);
    if (t != NULL && t->settings != NULL)
        result = (*env)->NewStringUTF(env, t->settings);
    pthread_mutex_unlock(&lock);
    return result;
}

JNIEXPORT jstring JNICALL Java_com_wireguard_android_backend_GoBackend_wgVersion(
    JNIEnv *env, jclass cls)
{
    (void)cls;
    return (*env)->NewStringUTF(env, "stand-in");
}
