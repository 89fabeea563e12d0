/*
 * Exposes one static 2560-byte buffer shared by all instances, and an audio-buffer callback that
 * returns an int.
 */
package com.quavador;

public class circle_beamformingcb {
    public static byte[] bufferData = new byte[2560];

    public int run_circle_beamforming_cb(byte[] audioBuffer, int chBegin, int chLen) {
        return 0;
    }

    public static byte[] getBufferData(){
        return bufferData;
    }

}
