/*
 * Wraps a native speech engine library through static JNI methods and keeps two native handles per
 * instance: one for the recognition engine and one for the circle engine. The engine flow is
 * create, then start with a config string and callback, then repeated feeds of audio, then stop or
 * cancel, and finally delete, which resets the handle to 0. Two sets of wrapper names reach the
 * same native calls: createEngine/create/init, startRecognition/start, feedAudio/feed and
 * deleteEngine/delete/destroy. The circle flow is createCircle, then the callback setters,
 * startCircle, feedCircle, stopCircle and deleteCircle, all using circleHandle.
 */
package com.quavador;

import android.content.Context;
import android.text.TextUtils;
import com.quavador.common.Logger;

/**
 * Android JNI的接口。提供调用底层引擎的接口
 */

public class AIEngine {

    /**
     * Fully qualified class name, used as the log tag for the messages in this class.
     */
    private static String TAG = AIEngine.class.getName();
    private long engineHandle; // engine句柄，由createEngine获取
    /**
     * Set only by createCircle; every circle wrapper passes it to native code unchecked, so it
     * holds 0 until createCircle runs.
     */
    private long circleHandle;

    /**
     * Implemented by the caller and handed to aiengine_start; run receives a record id buffer and
     * a user context buffer, each with its length.
     */
    public interface aiengine_callback {
        public static final int VAD_IDLE = 0;
        public static final int VAD_START = 1;
        public static final int VAD_END = 2;
        public static final int VAD_UN_IDLE = -1;

        public int run(byte[] recordId, int recordIdBufLen, byte[] usrContext,
                       int len);
    }

    public interface circle_doacb { // 波束方向回调
        public int run_circle_doa_cb(int doaRadian);
    }

    public interface circle_wakeupcb { // 唤醒回调

        public int run_circle_wakeup_cb(byte[] word, int len);
    }

    // 加载引擎库
    static {

        // If the library fails to load, the error is only logged and the class still initialises,
        // so the first native call then throws UnsatisfiedLinkError.
        try {
            Logger.debug(TAG,"before load aiengine library");
            Logger.debug(TAG,"library path = " + System.getProperty("java.library.path"));
            System.loadLibrary("aiengine");
            Logger.debug(TAG,"after load aiengine library");
        } catch (UnsatisfiedLinkError e1) {
            Logger.error("QuavaDor Error",
                    "Please check useful libaiengine.so, and put it in your libs dir!");
        }
    }

    public final long getEngineHandle() {
        return engineHandle;
    }

    public final long createEngine(String cfg, Context context) {
        // Every later engine call passes this handle, so this must run before start, feed, stop,
        // cancel or opt.
        engineHandle = AIEngine.aiengine_new(cfg, context);
        Logger.debug(TAG, "AIEngine.new():" + engineHandle);
        return engineHandle;
    }

    public final String startRecognition(String cfg, aiengine_callback callback) {
        if (TextUtils.isEmpty(cfg)) {
            return null;
        }
        // The native start call writes into this 64-byte buffer; trim drops the trailing zero
        // bytes, so 10 written bytes followed by 54 zeros come back as a 10-character string.
        byte[] usr = new byte[64];
        int ret = -1;
        Logger.debug(TAG, "AIEngine.start():" + engineHandle);

        // Any negative return counts as failure here, while start only treats exactly -1 as
        // failure, so other negative codes there still return the buffer.
        if ((ret = AIEngine.aiengine_start(engineHandle, cfg, usr, callback)) < 0) {
            Logger.error(TAG, "AIEngine.start() failed! Error code: " + ret);
            return null;
        }
        return new String(usr).trim();
    }

    public final int feedAudio(byte[] audio_data, int size) {
        // Size is passed apart from the array, so only the first size bytes of a reused buffer are
        // fed.
        return AIEngine.aiengine_feed(engineHandle, audio_data, size);
    }

    public final int stopEngine() {
        Logger.debug(TAG, "AIEngine.stop():" + engineHandle);
        return AIEngine.aiengine_stop(engineHandle);
    }

    public final int cancelEngine() {
        Logger.debug(TAG, "AIEngine.cancel():" + engineHandle);
        return AIEngine.aiengine_cancel(engineHandle);
    }

    public final int deleteEngine() {
        Logger.debug(TAG, "AIEngine.delete():" + engineHandle);
        final int ret = AIEngine.aiengine_delete(engineHandle);
        Logger.debug(TAG, "AIEngine.delete() finished:" + engineHandle);
        // Resetting to 0 lets getEngineHandle and getHandle report that no engine is held after
        // deletion.
        engineHandle = 0;
        return ret;
    }

    public final void setOptions(byte[] options) {
        // Calling toString on a byte array logs its type and identity hash, not its contents; the
        // bytes go to native code as option type 2 with the full array length.
        Logger.debug(TAG, "AIEngine.opt(): type:2 data:" + options.toString() + " :" + engineHandle);
        AIEngine.aiengine_opt(engineHandle, 2, options, options.length);
    }

    public final long getHandle(){
        return this.engineHandle;
    }

    public final long create(String json, Context context) {
        // Same as createEngine, without logging.
        this.engineHandle = aiengine_new(json, context);
        return this.engineHandle;
    }

    public final String start(String json, aiengine_callback callback) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        byte[] log = new byte[64];
        Logger.info(TAG, "AIEngine.start()");
        // The 64-byte buffer is decoded and trimmed the same way as in startRecognition.
        if (aiengine_start(this.engineHandle, json, log, callback) == -1) {
            return null;
        }
        return new String(log).trim();
    }

    public final int feed(byte[] data) {
        Logger.info(TAG, "AIEngine.feed()");
        // Feeds the whole array, so a null array throws NullPointerException before any native
        // call.
        return aiengine_feed(this.engineHandle, data, data.length);
    }

    public final int stop() {
        Logger.info(TAG, "AIEngine.stop()");
        return aiengine_stop(this.engineHandle);
    }

    public final int cancel() {
        Logger.info(TAG, "AIEngine.cancel()");
        return aiengine_cancel(this.engineHandle);
    }

    public final int delete() {
        Logger.info(TAG, "AIEngine.delete()");
        int ret = aiengine_delete(this.engineHandle);
        Logger.info(TAG, "AIEngine.delete() finished.");
        this.engineHandle = 0;
        return ret;
    }

    public final String readOption() {
        // option id 2 reads the engine's native data
        return getErrorMessage(2);
    }

    /**
     * Reads the engine option of the given id; readOption reads option 2 this way. Null unless the
     * engine writes some bytes.
     */
    public final String getErrorMessage(int type) {
        // A positive return is read as the number of bytes written: with ret 20, the first 20
        // bytes are decoded and trimmed. Zero or a negative code gives null.
        byte[] opt = new byte[1024];
        int ret;
        if ((ret = aiengine_opt(this.engineHandle, type, opt, 1024)) > 0) {
            return new String(opt, 0, ret).trim();
        } else {
            return null;
        }
    }

    /**
     * The names the auth and upload engines give create and delete.
     */
    public final long init(String json, Context context) {
        return create(json, context);
    }

    public final int destroy() {
        return delete();
    }

    /**
     * Hands a text (such as the network state) to the running engine through option 9.
     */
    public final int feedText(byte[] text) {
        return aiengine_opt(this.engineHandle, 9, text, text.length);
    }

    /**
     * These natives take the handle explicitly, so the instance wrappers above only supply the
     * stored field; the context parameter is typed Object, and the wrappers pass an Android
     * Context.
     */
    public static native long aiengine_new(String cfg, Object context);

    public static native int aiengine_delete(long eid);

    public static native int aiengine_start(long eid, String param,
                                            byte[] usr_context, aiengine_callback callback);

    public static native int aiengine_feed(long eid, byte[] data, int len);

    public static native int aiengine_stop(long eid);

    public static native int aiengine_log(long eid, String log);

    /**
     * Get the device id.
     *
     * @param id
     *            the output buffer for the device id.
     * @param context
     *            the object must be reference from android.content.Context.
     * @return int
     */
    public static native int aiengine_get_device_id(byte[] id, Object context);

    public static native int aiengine_cancel(long eid);

    public static native int aiengine_opt(long eid, int arg, byte[] data,
                                          int len);

    public static native int aiengine_echo(long eid, byte[] micWaveData,
                                           byte[] refWaveData, int data_len, int sample_rate);

    //circle
    public final long createCircle(String cfg, Context context) {
        // Overwrites circleHandle, which the callback setters and the start, feed, stop and delete
        // circle calls use, so this must come first.
        circleHandle = AIEngine.core_circle_new(cfg, context);
        Logger.debug(TAG, "core_circle_new ret : " + circleHandle);
        return circleHandle;
    }

    public final int setDoaCallback(circle_doacb callback) {
        // Registers the beam-direction callback on the circle handle and logs the native return
        // code.
        int ret = AIEngine.core_circle_setdoacb(circleHandle, callback);
        Logger.debug(TAG, "core_circle_setdoacb ret : " + ret);
        return ret;
    }
    public final int setWakeupCallback(circle_wakeupcb callback) {
        int ret = AIEngine.core_circle_setwakeupcb(circleHandle, callback);
        Logger.debug(TAG, "core_circle_setwakeupcb ret : " + ret);
        return ret;
    }
    public final int setBeamformingCallback(circle_beamformingcb callback) {
        int ret = AIEngine.core_circle_setbeamformingcb(circleHandle, callback);
        Logger.debug(TAG, "core_circle_setbeamformingcb ret : " + ret);
        return ret;
    }

    public final int startCircle(String cfg) {
        // Starts the circle engine with the given config and returns the native code unchanged.
        final int ret = AIEngine.core_circle_start(circleHandle, cfg);
        Logger.debug(TAG, "core_circle_start ret : " + ret);
        return ret;
    }
    public final int feedCircle(byte[] audio_data, int size) {
        // Unlike the other circle wrappers, this returns the native result without logging it.
        return AIEngine.core_circle_feed(circleHandle, audio_data, size);
    }

    public final int stopCircle() {
        final int ret = AIEngine.core_circle_stop(circleHandle);
        Logger.debug(TAG,"core_circle_stop ret : " + ret);
        return ret;
    }

    public final int deleteCircle() {
        Logger.debug(TAG,"core_circle_delete before");
        // circleHandle is not reset here, unlike engineHandle in deleteEngine.
        final int ret = AIEngine.core_circle_delete(circleHandle);
        Logger.debug(TAG,"core_circle_delete ret : " + ret);
        return ret;
    }

    public static native long core_circle_new(String cfg, Object context);

    public static native int core_circle_setwakeupcb(long cid, circle_wakeupcb callback);
    public static native int core_circle_setbeamformingcb(long cid, circle_beamformingcb callback);
    public static native int core_circle_setdoacb(long cid, circle_doacb callback);

    public static native int core_circle_start(long cid, String param);

    public static native int core_circle_feed(long cid, byte[] data, int len);

    public static native int core_circle_stop(long cid);

    public static native int core_circle_delete(long cid);

    /**
     * The microphone natives have no instance wrapper here, so callers keep the handle from
     * ai_mic_new themselves and pass it as cid to the other ai_mic calls.
     */
    public static native long ai_mic_new(String param);

    public static native int ai_mic_connect(long cid);

    public static native int ai_mic_disconnect(long cid);

    public static native int ai_mic_ctr(long cid, int code);

    public static native int ai_mic_stop(long cid);

    public static native int ai_mic_start(long cid);

    public static native int ai_mic_read(long cid, byte[] data, int len);

    public static native int ai_mic_delete(long cid);

}
