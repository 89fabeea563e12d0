/*
 * Runs an on-device dialog engine from a resource directory and, optionally, a zip and a model
 * file. init first checks that the directory exists; if not, it reports an AIError only to a
 * listener already on the engine and returns before changing the config. Otherwise it stores the
 * listener on the engine, fills the EngineConfig and SdsConfig, and initialises SpeechEngine2 with
 * a LocalDialogCallback that reads that listener at every event. start, start(JSONObject) and
 * reset each send LocalDialogParams to start4 with a different reset flag and reference text. Only
 * start() replaces params with a clone afterwards.
 */
package com.quavador.export.engines;

import android.content.Context;
import android.text.TextUtils;

import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.resource.SdsConfig;
import com.quavador.EngineConfig;
import com.quavador.params.LocalDialogParams;
import com.quavador.common.FileLogger;
import com.quavador.common.Util;
import com.quavador.export.listeners.AIDialogListener;
import com.quavador.speech.SpeechEngine2;
import com.quavador.speech.SpeechListener;

import java.io.File;

import org.json.JSONObject;

public class AILocalDialogEngine {

    private static String logTag = AILocalDialogEngine.class.getName();
    private SpeechEngine2 speechCore;
    private EngineConfig config = new EngineConfig(null, false);
    /**
     * Receives setIsBin directly, and the paths in init; init then places it in the config.
     */
    private SdsConfig coreDialog;
    private LocalDialogParams params;

    private String dbPath;
    private String resDir;
    private String modelFileName;
    private String zipName;

    /**
     * Assigned only after the directory check passes, and read by LocalDialogCallback at event
     * time, so a later successful init redirects every event.
     */
    AIDialogListener listener;

    private AILocalDialogEngine() {
        config.setExtra("localdlg");
        coreDialog = new SdsConfig();
        params = new LocalDialogParams();
        speechCore = new SpeechEngine2();
    }

    @Deprecated
    public static AILocalDialogEngine getInstance() {
        return new AILocalDialogEngine();
    }

    public static AILocalDialogEngine createInstance() {
        return new AILocalDialogEngine();
    }

    public void init(Context context, AIDialogListener listener, String appkey,
                     String appsec) {

        // destory nulls resDir, so after it this default applies again unless setResDir is called.
        if (TextUtils.isEmpty(resDir)) {
            FileLogger.warn(logTag, "dialog res dir not set, use default value");
            resDir = Util.getResourceDir(context);
        }

        File dir = new File(resDir);
        // Checked before the listener and context are stored, so a failed init leaves both as an
        // earlier init set them.
        if (!dir.isDirectory()) {
            FileLogger.error("QuavaDor Error", "dialog res dir : " + resDir + " not exist!");
            // 仅在之前已设置过监听器时回调错误
            if (this.listener != null) {
                // The Runnable reads the listener field when it runs, not when it was posted.
                final AILocalDialogEngine engine = this;
                // Uses the context from an earlier init, since config.setContext has not run in
                // this call.
                Util.executeRunnableInMainOrTestThread(config.getContext(),
                        new Runnable() {
                            @Override
                            public void run() {
                                engine.listener.onError(new AIError(70907, "文件未找到"));
                            }
                        });
            }
            return;
        }

        this.listener = listener;
        config.setContext(context);
        config.setAppKey(appkey);
        config.setSecretKey(appsec);
        config.setPartnerKey(dbPath);

        // With setResource, the zip is unpacked into the resource directory, and the model is
        // looked up there by its file name.
        if (zipName != null || modelFileName != null) {
            // Reached when either name was set; a missing zip name is logged and the array then
            // holds a single null, and a missing model name yields a path ending in "null".
            if (TextUtils.isEmpty(zipName))
                FileLogger.error("QuavaDor Error", "sds zip file name not set!");
            config.setResFileNames(new String[]{zipName});
            // The model path lies under Util.getResourceDir, not under resDir.
            coreDialog.setResBinPath(Util.getResourceDir(context) + File.separator + this.modelFileName);
        }
        // Set on every successful init, whether or not setResource was called.
        coreDialog.setResDirPath(resDir);
        config.setNativeConfig(coreDialog);

        speechCore.init(new LocalDialogCallback(), config);

    }

    public void start(JSONObject params) {
        // Stores the JSON as reference text; params is not cloned afterwards, so this object stays
        // in use and its refText stays for later start() calls.
        this.params.setRefText(params);
        this.params.setReset(false);
        if (speechCore != null) {
            speechCore.start4(this.params);
        }
    }

    public void start() {
        // reset false marks a normal turn and clears any true left by reset().
        this.params.setReset(false);
        if (speechCore != null) {
            speechCore.start4(this.params);
        }
        // After each send the field is replaced by a clone. Later calls to setMsgId, setMsgData
        // and the id setters act on the new object, not on the one already passed to start4.
        this.params = this.params.clone();
    }

    /**
     * Clears refText and sends reset true; the flag stays true in params until the next start
     * clears it.
     */
    public void reset() {
        this.params.setRefText((JSONObject) null);
        this.params.setReset(true);
        if (speechCore != null) {
            speechCore.start4(this.params);
        }
    }

    public void cancel() {
        if (speechCore != null) {
            speechCore.cancel();
        }
    }

    /**
     * Only the resource names are cleared; listener and params stay, so a failed later init can
     * still report to this listener.
     */
    public void destory() {
        if (speechCore != null) {
            speechCore.release();
        }
        resDir = null;
        modelFileName = null;
        zipName = null;
    }

    public void setLuaResName(String resourceName) {
        this.config.setLuaResName(resourceName);
    }

    /**
     * Both are read in init; either one being non-null switches on the zip and model setup there.
     */
    public void setResource(String resourceName, String modelPath) {
        this.zipName = resourceName;
        this.modelFileName = modelPath;
    }

    public void setIsBin(boolean bin) {
        coreDialog.setIsBin(bin);
    }

    public void setMsgId(int msgId) {
        params.setMsgId(msgId);
    }

    public void setMsgData(JSONObject msgData) {
        params.setMsgData(msgData);
    }

    public void setDeviceId(String deviceId) {
        params.setDeviceId(deviceId);
    }

    public void setResDir(String resDir) {
        this.resDir = resDir;
    }

    public void setDBable(String yesorno) {
        dbPath = yesorno;
    }

    /**
     * 设置userid
     *
     * @param userid
     */
    public void setUserId(String userid) {
        this.params.setUserId(userid);
    }

    public void setUseIndividualThread(boolean individualThread) {
        config.setExtraFlag(individualThread);
    }

    /**
     * Reads the listener from the engine at event time; onBufferReceived and onRecordReleased
     * forward nothing.
     */
    final class LocalDialogCallback implements SpeechListener {
        private AILocalDialogEngine engine;

        public LocalDialogCallback() {
            engine = AILocalDialogEngine.this;
        }

        @Override
        public final void onInit(int wakeupWord) {
            if (engine.listener != null) {
                engine.listener.onInit(wakeupWord);
            }
        }

        @Override
        public final void onResults(AIResult result) {
            if (engine.listener != null) {
                engine.listener.onResults(result);
            }
        }

        @Override
        public final void onError(AIError error) {
            if (engine.listener != null) {
                engine.listener.onError(error);

            }
        }

        @Override
        public final void onBeginningOfSpeech() {
            if (engine.listener != null) {
                engine.listener.onBeginningOfSpeech();
            }
        }

        @Override
        public final void onEndOfSpeech() {
            if (engine.listener != null) {
                engine.listener.onEndOfSpeech();
            }
        }

        @Override
        public final void onReadyForSpeech() {
            if (engine.listener != null) {
                engine.listener.onReadyForSpeech();
            }
        }

        @Override
        public final void onBufferReceived(byte[] buffer) {
        }

        @Override
        public final void onRmsChanged(float rmsdB) {
            if (engine.listener != null) {
                engine.listener.onRmsChanged(rmsdB);
            }
        }

        @Override
        public final void onRecordReleased() {

        }
    }
}
