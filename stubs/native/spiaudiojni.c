/* Stand-in for libspiaudiojni, the SPI capture device of the mic array: see capture_device.h. */
#define DEVICE_CLASS SpiAudioRecorder
#include "capture_device.h"
