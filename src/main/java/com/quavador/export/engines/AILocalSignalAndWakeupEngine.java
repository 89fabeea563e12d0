/*
 * Holds eight per-channel gain bytes in a shared static array, all 1 by default; any change is
 * seen by every later reader.
 */
package com.quavador.export.engines;

/**
 * The mic-array settings that the SPI and CPLD recorders read: the gain of each of the eight
 * channels, set through SignalProcessingEngine.setSpiChannelGain.
 */
public class AILocalSignalAndWakeupEngine {
    public static byte[] channelsGainData = {1, 1, 1, 1, 1, 1, 1, 1};
}
