package com.quavador;

import android.content.Context;
import android.text.TextUtils;

import com.quavador.common.Logger;

/**
 * Wraps one native engine instance held as a handle. Every call passes the current handle, and
 * delete() resets it to 0.
 */
public class AIEngine {
    private static String LOG_TAG = AIEngine.class.getName();
    private long handle;

    static {
        // Runs once, when the class is initialised. A missing library is only logged, so the first
        // native call later throws UnsatisfiedLinkError.
        try {
            Logger.info(LOG_TAG, "before load aiengine library");
            Logger.info(LOG_TAG, "library path = " + System.getProperty("java.library.path"));
            System.loadLibrary("aiengine");
            Logger.info(LOG_TAG, "after load aiengine library");
        } catch (UnsatisfiedLinkError e) {
            Logger.error("VoiceSdk Error", "Please check useful libaiengine.so, and put it in your libs dir!");
        }
    }

    public final long getHandle(){
        return this.handle;
    }
    
    /**
     * Replaces the stored handle with the one the native side returns. All later calls use the new
     * value.
     */
    public final long create(String json, Context context) {
        this.handle = aiengine_new(json, context);
        return this.handle;
    }

    /**
     * Returns null for an empty config or a native -1. Otherwise it returns up to 64 bytes of
     * native output decoded with the default charset. trim() drops the trailing zero bytes of the
     * unused buffer.
     */
    public final String start(String json, aiengine_callback callback) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        byte[] log = new byte[64];
        Logger.info(LOG_TAG, "AIEngine.start()");
        if (aiengine_start(this.handle, json, log, callback) == -1) {
            return null;
        }
        return new String(log).trim();
    }

    /**
     * data must not be null. The whole array is fed, because its length is passed as len.
     */
    public final int feed(byte[] data) {
        Logger.info(LOG_TAG, "AIEngine.feed()");
        int ret = aiengine_feed(this.handle, data, data.length);
        return ret;
    }

    public final int stop() {
        Logger.info(LOG_TAG, "AIEngine.stop()");
        int ret = aiengine_stop(this.handle);
        return ret;
    }

    public final int cancel() {
        Logger.info(LOG_TAG, "AIEngine.cancel()");
        int ret = aiengine_cancel(this.handle);
        return ret;
    }

    /**
     * The handle is cleared whatever the native return value is, so later calls pass 0.
     */
    public final int delete() {
        Logger.info(LOG_TAG, "AIEngine.delete()");
        int ret = aiengine_delete(this.handle);
        Logger.info(LOG_TAG, "AIEngine.delete() finished.");
        this.handle = 0;
        return ret;
    }

    /**
     * A positive return is the number of bytes written into the 1024-byte buffer. Zero or a
     * negative value gives null.
     */
    public final String readOption() {
        byte[] opt = new byte[1024];
        int ret;
        // option id 2 reads the engine's native data
        if ((ret = aiengine_opt(this.handle, 2, opt, 1024)) > 0) {
            return new String(opt, 0, ret).trim();
        } else {
            return null;
        }
    }

    /**
     * aiengine接口
     */

    /**
     * @param cfg
     *            the engine configuration.
     * @param context
     *            the object must be reference from android.content.Context.
     * @return long the engine instance.
     */
    public static native long aiengine_new(String cfg, Object context);

    /**
     * Delete the instance.
     *
     * @param engine
     *            AIEngine instance.
     */
    public static native int aiengine_delete(long engine);

    /**
     * Start a task.
     *
     * @param engine
     *            AIEngine instance.
     * @param cfg
     *            the start parameters.
     * @param data
     *            out buf.
     * @param callback
     *            callback
     * @return int -1 denotes error.
     */
    public static native int aiengine_start(long engine, String cfg, byte[] data, aiengine_callback callback);

    /**
     * Feed audio data.
     *
     * @param engine
     *            AIEngine instance.
     * @param data
     *            The specified audio data.
     * @param len
     *            the audio length.
     * @return int
     */
    public static native int aiengine_feed(long engine, byte[] data, int len);

    /**
     * Stop the task.
     *
     * @param engine
     *            AIEngine instance.
     * @return int
     */
    public static native int aiengine_stop(long engine);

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

    /**
     * Pass extra info to the engine log.
     *
     * @param engine
     *            AIEngine instance.
     * @param extra
     *            the specified info.
     * @return int
     */
    public static native int aiengine_log(long engine, String extra);

    /**
     * Cancel task which you had required.
     *
     * @param engine
     *            AIEngine instance.
     * @return int
     */
    public static native int aiengine_cancel(long engine);

    /**
     * You may get some option from it.
     *
     * @param engine
     *            AIEngine instance.
     * @param option_id
     *            option id.
     * @param out_data
     *            the output data.
     * @param len
     *            the out data len.
     * @return int >0 data len.
     */
    public static native int aiengine_opt(long engine, int option_id, byte[] out_data, int len);

    /**
     * Callback for engine events.
     */
    public interface aiengine_callback {
        /**
         * VAD states reported through the callback. VAD_UN_IDLE is the only negative one.
         */
        public static final int VAD_IDLE = 0;
        public static final int VAD_START = 1;
        public static final int VAD_END = 2;
        public static final int VAD_UN_IDLE = -1;

        /**
         * @param event
         *            the event data.
         * @param usr_id
         *            user id
         * @param data
         *            the specified data.
         * @param len
         *            the specified data len.
         * @return int
         */
        public int run(byte[] event, int usr_id, byte[] data, int len);
    }

}
