/*
 * Runs local voiceprint (speaker verification) enrollment and detection through one shared
 * instance whose native settings live in static config and parameter objects. Every public action
 * except the setters and destory is queued as a task on a private WorkQueue, so tasks run one
 * after another in the order they were submitted. Each task does nothing while client is null, and
 * client is only built by init's task. Results come back through SVCallback, which parses the JSON
 * and dispatches on svMode to the listener's train, model-generation or detection callback.
 * setResBin, setSVModelDir and setDBable should be called before init, because init's task reads
 * those fields when it runs.
 */
package com.quavador.export.engines;

import android.content.Context;
import android.text.TextUtils;

import com.quavador.EngineConfig;
import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.AISampleRate;
import com.quavador.client.EngineSelector;
import com.quavador.common.AIConstant;
import com.quavador.common.WorkQueue;
import com.quavador.common.Util;
import com.quavador.export.listeners.AISVListener;
import com.quavador.params.LocalSVParams;
import com.quavador.speech.SpeechContext;
import com.quavador.speech.SpeechReadyInfo;
import com.quavador.wakeup.SVHelper;

import java.io.File;
import java.io.FilenameFilter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用于声纹注册
 *
 * {@link #init(Context, AISVListener, String, String)}
 * {@link #startTrain(String)}
 * {@link #stop()}
 * {@link #cancel()}
 * {@link #genModel()}
 * {@link #startDetect(String[])}
 * {@link #startDetectAll()}
 * {@link #destory()}
 * <p>
 * 本次开发者主要使用到的方法有以下几个：
 * <ul>
 *      <li>{@link #init(Context, AISVListener, String, String)}：用于初始化本地声纹引擎，内部实现了资源文件的拷贝等操作；</li>
 *      <li>{@link #startTrain(String)}：声纹训练；</li>
 *      <li>{@link #stop()}：停止当前操作；</li>
 *      <li>{@link #cancel()}：取消当前操作；</li>
 *      <li>{@link #genModel()}：声纹生成模型；</li>
 *      <li>{@link #startDetect(String[])}：指定已有模型进行声纹识别；</li>
 *      <li>{@link #startDetectAll()}：将配置路径下的所有模型进行声纹验证；</li>
 *      <li>{@link #destory()}：释放其内部线程池资源及引擎；</li>
 * </ul>
 * </p>
 */
public class AILocalSVEngine {

    /**
     * Used as the name of the private WorkQueue.
     */
    private static String TAG = AILocalSVEngine.class.getName();

    /**
     * Built only inside init's queued task, and cancelled and cleared by destory; every queued
     * action checks it for null, so actions submitted before init's task has run are dropped
     * silently.
     */
    EngineSelector client;
    /**
     * Static and shared, so the same helper is set up by init and read by later tasks; destory
     * nulls it, and getInstance makes a new one.
     */
    static SVHelper svHelper;
    //声纹识别相关参数的统一封装接口
    static LocalSVParams svParamHelper;
    static EngineConfig engineConfig;
    /**
     * Created eagerly when the class loads, and the constructor is private, so getInstance always
     * returns this one object, even after destory.
     */
    private static AILocalSVEngine instance = new AILocalSVEngine();

    private AILocalSVEngine() {
    }

    public static AILocalSVEngine getInstance() {
        // The shared config and params objects are made on the first call after destory, so
        // settings such as setThreshold or setSampleRate made before a later call stay.
        if (engineConfig == null) {
            engineConfig = new EngineConfig(true);
            svHelper = new SVHelper();
            svParamHelper = new LocalSVParams();
        }
        return instance;
    }

    //待加载的资源bin文件名
    String resBin;
    //配置的声纹模型文件路径
    String modelDir;
    //本次使用的声纹模型文件路径列表
    String[] modelPaths;
    //开发者dbable配置
    String dbable;
    //私有线程池
    private WorkQueue executor;
    //对外回调
    AISVListener listener;
    //声纹模型文件的后缀
    public static final String MODEL_SUFFIX = ".aimodel";

    /**
     * 本地声纹识别引擎初始化，如果内部线程池不存在则会进行重建，并设置资源文件路径等和引擎相关的配置。
     *
     * @param context  应用上下文
     * @param listener 对外回调接口
     * @param appKey   连接的appKey
     * @param secret   对应appKey的密钥
     */
    public void init(final Context context,
                     final AISVListener listener,
                     final String appKey,
                     final String secret) {
        // The queue is rebuilt here if destory cleared it, which lets init run again after a
        // destory.
        if (executor == null) {
            executor = new WorkQueue(TAG);
        }
        if (executor != null) {
            // Setup runs on the queue rather than the caller's thread, so startTrain or
            // startDetect submitted right after init runs after client exists.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Calling init again cancels the previous client before a new one is built, so
                    // two clients are never kept at once.
                    if (client != null) {
                        client.onCancel();
                        client = null;
                    }
                    if (client == null) {
                        AILocalSVEngine.this.listener = listener;
                        engineConfig.setContext(context);
                        engineConfig.setAppKey(appKey);
                        engineConfig.setSecretKey(secret);
                        // dbable is read when this task runs, so setDBable only takes effect if it
                        // is called before init.
                        engineConfig.enablePartnerMode(dbable);
                        svHelper.setResPath(Util.getResourceDir(context) + File.separator + resBin);
                        engineConfig.setNativeOptions(svHelper);
                        // The parameter object's VAD flag is forced off here, so a
                        // setVadEnable(true) made before this task runs is overwritten in
                        // svParamHelper, though not in engineConfig.
                        svParamHelper.setVadEnabled(false);
                        //拷贝本地资源
                        if (!TextUtils.isEmpty(resBin)) {
                            // The resource is copied only when a bin name was set; otherwise an
                            // error is posted to the listener, but execution still goes on and
                            // builds the client.
                            Util.copyResource(context, resBin);
                        } else {
                            if (AILocalSVEngine.this.listener != null && AILocalSVEngine.this.listener != null) {
                                Util.executeRunnableInMainOrTestThread(engineConfig.getContext(), new Runnable() {
                                    @Override
                                    public void run() {
                                        AILocalSVEngine.this.listener.onError(new AIError("resFile is null or not copied to workspace !"));
                                    }
                                });
                            }
                        }
                        // SVCallback captures this instance, so every engine event is routed to
                        // whatever listener is current at that moment.
                        client = new EngineSelector(new SVCallback(), engineConfig);
                        // 如果模型路径为空，则默认存放到资源目录下
                        if (TextUtils.isEmpty(modelDir)) {
                            // When no model directory was configured, models are written to and
                            // searched in the resource directory, which setSVModelDir creates if
                            // it is missing.
                            setSVModelDir(Util.getResourceDir(context));
                        }
                    }
                }
            });
        }
    }

    /**
     * 本地声纹模型开始训练，如果引擎未初始化不做任何动作，否则提交声纹模型训练任务。
     *
     * @param speakerName 注册用户名
     */
    public void startTrain(final String speakerName) {
        if (executor != null) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (client != null) {
                        // Mode 0 means training, and the model file is named after the speaker;
                        // for example modelDir "/data/sv" and speakerName "spk1" give
                        // "/data/sv/spk1.aimodel".
                        svParamHelper.setSvModeAndSpkModelFile(0,
                                new String[]{modelDir + File.separator + speakerName + MODEL_SUFFIX});
                        svParamHelper.setSvMode(0);
                        svParamHelper.setTraining(true);
                        // Hands the prepared parameters to the client; the result for this mode
                        // comes back as onTrain.
                        client.onResult2(svParamHelper);
                    }
                }
            });
        }
    }

    /**
     * 本地声纹模型生成，如果引擎未初始化不做任何动作，否则提交声纹模型生成任务。
     */
    public void genModel() {
        if (executor != null) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (client != null) {
                        svParamHelper.setSvMode(1);
                        svParamHelper.setTraining(false);
                        client.onResult2(svParamHelper);
                        // Unlike training and detection, model generation sets mode 1 and then
                        // also calls client.onStart; its result arrives through onGenModel.
                        client.onStart();
                    }
                }
            });
        }
    }

    /**
     * 本地声纹识别引擎识别指定路径下所有文件名含{@link #MODEL_SUFFIX}的模型；如果引擎未初始化不做任何动作，
     * 否则提交声纹识别任务。
     */
    public void startDetectAll() {
        if (executor != null) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (client != null) {
                        final File file = new File(modelDir);
                        // The filter checks contains, not endsWith, so a name such as
                        // "x.aimodel.bak" is also picked up.
                        String[] modelNames = file.list(new FilenameFilter() {
                            @Override
                            public boolean accept(File dir, String filename) {
                                return filename.contains(MODEL_SUFFIX);
                            }
                        });
                        // File.list returns null when modelDir does not exist or is not a
                        // directory, and an empty array when no file matches; both cases report an
                        // error and start nothing.
                        if (modelNames == null || modelNames.length <= 0) {
                            if (listener != null) {
                                Util.executeRunnableInMainOrTestThread(engineConfig.getContext(), new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onError(new AIError("please setSVModelDir first !"));
                                    }
                                });

                            }
                            return;
                        }
                        // The path list is stored on the engine because SVCallback maps the
                        // returned svValue index back into it to find the speaker name.
                        modelPaths = new String[modelNames.length];
                        for (int i = 0; i < modelNames.length; i++) {
                            modelPaths[i] = modelDir + File.separator + modelNames[i];
                        }
                        svParamHelper.setSvMode(2);
                        svParamHelper.setSvModeAndSpkModelFile(2, modelPaths);
                        svParamHelper.setTraining(true);
                        client.onResult2(svParamHelper);
                    }
                }
            });

        }
    }

    /**
     * 本地声纹识别引擎指定模型列表，进行识别；如果引擎未初始化不做任何动作，否则提交声纹识别任务。
     *
     * @param speakerNames 用于识别的模型名字
     */
    public void startDetect(final String[] speakerNames) {
        if (executor != null) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (client != null) {
                        // An empty or null list reports an error and leaves modelPaths unchanged.
                        if (speakerNames == null || speakerNames.length <= 0) {
                            if (listener != null && listener != null) {
                                Util.executeRunnableInMainOrTestThread(engineConfig.getContext(), new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onError(new AIError("please input someone's speakerName !"));
                                    }
                                });
                            }
                            return;
                        }
                        modelPaths = new String[speakerNames.length];
                        for (int i = 0; i < speakerNames.length; i++) {
                            // For example speakerNames {"spk1","spk2"} with modelDir "/data/sv"
                            // give "/data/sv/spk1.aimodel" and "/data/sv/spk2.aimodel". Whether
                            // the files exist is not checked here.
                            modelPaths[i] = modelDir + File.separator + speakerNames[i] + MODEL_SUFFIX;
                        }
                        svParamHelper.setSvMode(2);
                        svParamHelper.setSvModeAndSpkModelFile(2, modelPaths);
                        svParamHelper.setTraining(true);
                        client.onResult2(svParamHelper);
                    }
                }
            });
        }
    }

    /**
     * 本地声纹识别引擎停止操作，如果引擎未初始化或已销毁则不做任何处理。
     */
    public void stop() {
        if (executor != null) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (client != null) {
                        // stop queues client.onStart, so it runs only after every task submitted
                        // before it.
                        client.onStart();
                    }
                }
            });
        }
    }

    /**
     * 本地声纹识别引擎取消操作，如果引擎未初始化或已销毁则不做任何处理，否则发出取消指令。
     */
    public void cancel() {
        if (executor != null) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (client != null) {
                        // cancel queues client.onStop, so it too waits behind earlier tasks.
                        client.onStop();
                    }
                }
            });
        }
    }

    /**
     * 本地声纹引擎销毁操作，会将内部线程池终止；
     * 如果引擎未初始化这不进行任何操作，否则将其停止并清空；
     * 所有配置项（本地资源、本地数据、识别配置项）对象均会设置为{@code null}。
     */
    public void destory() {
        if (executor != null) {
            // The queue is shut down first, and then the client is cancelled on the caller's
            // thread rather than through the queue.
            executor.shutdown();
            executor = null;
        }
        if (client != null) {
            client.onCancel();
            client = null;
        }
        // After this, getInstance must be called again before any setter that touches engineConfig
        // or svParamHelper, since those setters dereference these fields.
        engineConfig = null;
        svHelper = null;
        svParamHelper = null;
    }

    /**
     * 设置资源bin文件名字
     */
    public void setResBin(String resBin) {
        this.resBin = resBin;
    }


    /**
     * 设置声纹模型的路径，路径不存在时会创建
     *
     * @param svModelDir 声纹模型的路径
     */
    public void setSVModelDir(String svModelDir) {
        // Called both by callers and by init's task; it creates the directory and all its parents
        // when missing, then records the path.
        File modelFile = new File(svModelDir);
        if (!modelFile.exists()) {
            modelFile.mkdirs();
        }
        this.modelDir = svModelDir;
    }

    /**
     * 设置语音采样率
     *
     * @param sampleRate 采样率设置
     */
    public void setSampleRate(AISampleRate sampleRate) {
        // Setters write into the shared parameter object right away, and the value is sent to the
        // client by the next train or detect task.
        svParamHelper.setSampleRate(sampleRate);
    }

    /**
     * 私有化配置
     *
     * @param dbable 私有化配置ID
     */
    public void setDBable(String dbable) {
        this.dbable = dbable;
    }

    /**
     * 设置音频保存路径
     *
     * @param path 音频保存路径
     */
    public void setSaveAudioPath(String path) {
        svParamHelper.setSaveAudioPath(path);
    }

    /**
     * 设置引擎的userId 有助于区分用户
     *
     * @param userId 用户id
     */
    public void setUserId(String userId) {
        svParamHelper.setUserId(userId);
    }

    /**
     * VAD（语音活动检测），设置本地声纹引擎识别是否启用端点检测。
     *
     * @param useVad 是否启用VAD
     */
    public void setVadEnable(boolean useVad) {
        // VAD is set both in the engine config and in the per-request parameters.
        engineConfig.setVadEnabled(useVad);
        svParamHelper.setVadEnabled(useVad);
    }

    /**
     * 是否实时输出音量
     *
     * @param enable 是否输出音量
     */
    public void setVolEnable(boolean enable) {
        this.svParamHelper.setVolEnabled(enable);
    }

    /**
     * VAD（语音活动检测），设置本地声纹引擎识别时没有说话超时时长。
     *
     * @param noSpeechTimeOutMs 超时时长
     */
    public void setNoSpeechTimeOut(int noSpeechTimeOutMs) {
        this.svParamHelper.setNoSpeechTimeout(noSpeechTimeOutMs);
    }

    /**
     * VAD（语音活动检测）本地声纹引擎识别时允许连续说话时长。
     *
     * @param maxSpeechTimeMs 超时时长
     */
    public void setMaxSpeechTimeS(int maxSpeechTimeMs) {
        this.svParamHelper.setMaxSpeechTime(maxSpeechTimeMs);
    }

    /**
     * 识别结果置信度阈值
     *
     * @param threshold 置信度阈值
     */
    public void setThreshold(float threshold) {
        svParamHelper.setThreshold(threshold);
    }

    public void setData(byte[] data) {
    }

    public void setUseMock(boolean useMock) {

    }

    public void setIsSimulateSpeed(boolean isReadTextFile) {

    }

    /**
     * Turns engine events into listener calls; it reads engine.listener on every event, so a
     * listener swapped in by init is picked up without rebuilding this callback.
     */
    final class SVCallback implements SpeechContext {

        // outter class
        private AILocalSVEngine engine;

        private SVCallback() {
            this.engine = AILocalSVEngine.this;
        }

        @Override
        public final void onSpeechBegin() {

        }

        @Override
        public final void onReady(SpeechReadyInfo roInfo) {
            // onReady is reported to the listener as the start of recording.
            if (engine.listener != null) {
                engine.listener.onBeginOfRecord();
            }
        }

        @Override
        public final void onRmsChanged(float rmsdB) {
            if (engine.listener != null) {
                engine.listener.onRmsChanged(rmsdB);
            }
        }

        @Override
        public final void onSpeechEnd() {
            if (engine.listener != null) {
                engine.listener.onEndOfRecord();
            }
        }

        @Override
        public final void onAudioData(byte[] buffer, long data) {

        }

        @Override
        public final void onError(AIError error) {
            if (engine.listener != null)
                engine.listener.onError(error);
        }

        @Override
        public final void onStatusChanged(int status) {
            // Status changes are forwarded as onInit with the raw status code.
            if (engine.listener != null)
                engine.listener.onInit(status);
        }

        @Override
        public final void onResult(AIResult result) {
            // Only JSON results are handled, and any other result type is ignored.
            if (result.getResultType() == AIConstant.AIENGINE_MESSAGE_TYPE_JSON) {
                try {
                    if (engine.listener != null) {
                        JSONObject root = new JSONObject(result.getResultObject().toString());
                        JSONObject resultObj = root.getJSONObject("result");
                        int svMode = resultObj.getInt("svMode");
                        int svValue = resultObj.getInt("svValue");
                        // svMode: 0 训练，1 生成模型，2 识别
                        switch (svMode) {
                            case 0:
                                engine.listener.onTrain(svValue);
                                break;
                            case 2:
                                // When the result has no svThreshold, -1 is passed on.
                                double svThreshold = resultObj.optDouble("svThreshold", -1);
                                // A non-negative svValue is an index into the modelPaths list set
                                // by the latest startDetect or startDetectAll, and a negative one
                                // means no speaker matched, reported with a null id.
                                if (svValue >= 0) {
                                    // Strips the directory and suffix: modelPaths[1]
                                    // "/data/sv/spk2.aimodel" with modelDir "/data/sv" becomes
                                    // "/data/sv/spk2", then "spk2".
                                    String userId = engine.modelPaths[svValue].substring(0, engine.modelPaths[svValue].indexOf(MODEL_SUFFIX)).replace(engine.modelDir + File.separator, "");
                                    engine.listener.onDetect(userId, svThreshold);
                                } else {
                                    engine.listener.onDetect(null, svThreshold);
                                }
                                break;
                            // Mode 1 reports the model-generation result code.
                            case 1:
                                engine.listener.onGenModel(svValue);
                                break;
                        }
                    }
                } catch (JSONException e) {
                    // A malformed result is only printed, and the listener is not told.
                    e.printStackTrace();
                }
            }
        }
    }
}
