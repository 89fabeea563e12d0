/* Stand-in for libcpldaudiojni, the CPLD capture device of the mic array: see capture_device.h.
 * Saving the audio on the device is a switch with nothing behind it here. */
#define DEVICE_CLASS CpldAudioRecorder
#include "capture_device.h"

JNIEXPORT void JNICALL DEVICE_FN(DEVICE_CLASS, native_1save_1audio)(JNIEnv *env, jobject self)
{
}
