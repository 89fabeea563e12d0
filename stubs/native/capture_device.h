/*
 * Stand-in for the multi-channel capture devices of the mic array (the SPI and CPLD drivers behind
 * libspiaudiojni and libcpldaudiojni), which cannot be had here. It is not a driver: each library
 * built from it gives, in real time, frames of the requested size in which every channel carries a
 * 440 Hz tone scaled by that channel's gain, as set through native_set_channels_gain.
 * DEVICE_CLASS names the Java class whose natives a library implements.
 */
#include <jni.h>
#include <math.h>
#include <string.h>
#include <time.h>

#define JNI_NAME(cls, method) Java_com_quavador_audio_##cls##_##method
#define DEVICE_FN(cls, method) JNI_NAME(cls, method)
#define MAX_CHANNELS 16

static int rate = 16000;
static int channels = 8;
static jbyte gains[MAX_CHANNELS] = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
static long long frames_read = 0;

JNIEXPORT jint JNICALL DEVICE_FN(DEVICE_CLASS, native_1setup)(JNIEnv *env, jobject self, jint sample_rate,
                                                               jint channel_count, jint offset, jint size, jint divide)
{
    if (sample_rate <= 0 || channel_count <= 0 || channel_count > MAX_CHANNELS) {
        return -1;
    }
    rate = sample_rate;
    channels = channel_count;
    frames_read = 0;
    return 0;
}

JNIEXPORT jint JNICALL DEVICE_FN(DEVICE_CLASS, native_1set_1channels_1gain)(JNIEnv *env, jobject self, jbyteArray data,
                                                                           jint size)
{
    int n = size < MAX_CHANNELS ? size : MAX_CHANNELS;
    (*env)->GetByteArrayRegion(env, data, 0, n, gains);
    return 0;
}

JNIEXPORT void JNICALL DEVICE_FN(DEVICE_CLASS, native_1release)(JNIEnv *env, jobject self)
{
}

JNIEXPORT jint JNICALL DEVICE_FN(DEVICE_CLASS, native_1read)(JNIEnv *env, jobject self, jbyteArray buffer, jint offset,
                                                             jint size)
{
    int frames = size / (2 * channels);
    jbyte *out = (*env)->GetByteArrayElements(env, buffer, NULL);
    for (int f = 0; f < frames; f++, frames_read++) {
        double wave = 1000 * sin(2 * M_PI * 440 * frames_read / rate);
        for (int ch = 0; ch < channels; ch++) {
            short s = (short) (wave * gains[ch]);
            out[offset + 2 * (f * channels + ch)] = (jbyte) s;
            out[offset + 2 * (f * channels + ch) + 1] = (jbyte) (s >> 8);
        }
    }
    (*env)->ReleaseByteArrayElements(env, buffer, out, 0);
    struct timespec pause = {0, (long) ((long long) frames * 1000000000LL / rate)};
    nanosleep(&pause, NULL); /* a device gives its frames in real time */
    return frames * 2 * channels;
}
