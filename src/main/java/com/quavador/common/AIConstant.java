/*
 * Gathers the SDK's fixed constants (version, service package, intent actions, request code, mode
 * and flag codes, thresholds) together with a few mutable static settings. The fields
 * intervalTime, audioSource and RecoderType are public and non-final, and their setters store the
 * value as given, so any caller can change them for the whole process. openLog and closeLog switch
 * the debug and file-logging flags on both SdkFlags and Logger at once, so the two stay in step.
 */
package com.quavador.common;

public class AIConstant {
    //-------------------------------------------------------------------------------------------------
    // JavaSDK的版本号
    //-------------------------------------------------------------------------------------------------
    /**
     * JavaSDK的版本号
     */
    public static final String SDK_VERSION = "2.1.1";

    //-------------------------------------------------------------------------------------------------
    // QuavaDor 语音服务包名
    //-------------------------------------------------------------------------------------------------
    /**
     * QuavaDor 语音服务包名
     */
    public static final String AISERVER_PACKAGE = "com.quavador.aiserver";

    public static final String INTENT_ACTION_BIND_AIENGINE_SERVICE = "quavador.intent.action.bindQuavaDorService";

    /**
     * VoiceInput意图
     */
    public static final String ACTION_VOICE_INPUT = "com.quavador.action.voiceinput";

    /**
     * QuavaDor 语音服务 VoiceRecgonize指定的requestCode
     */
    public static final int VOICE_RECOGNITION_REQUEST_CODE = 1234;

    //-------------------------------------------------------------------------------------------------
    // QuavaDor Jni相关常量
    //-------------------------------------------------------------------------------------------------
    /**
     * QuavaDor Jni APK放置的文件夹名称
     */
    public static final String APK_NICK_NAME = "quavador_aiservice.imy";
    /**
     * QuavaDor Jni资源文件类型
     */
    public static final String RES_KEY_COMM = "comm";
    /**
     * 操作成功标识符
     */
    public static final int OPT_SUCCESS = 0;
    /**
     * 操作失败标识符
     */
    public static final int OPT_FAILED = -1;

    //AIEngine处理msg的类型，标示数据块、字符串对应的编号
    public static int AIENGINE_MESSAGE_TYPE_JSON = 1;
    /**
     * Unlike most constants here, the two message type codes are not final, so code elsewhere can
     * reassign them at runtime; do not assume they stay 1 and 2.
     */
    public static int AIENGINE_MESSAGE_TYPE_BIN = 2;

    /**
     * Each include/exclude pair uses 1 for include and 0 for exclude, so the values can be passed
     * as 0/1 switches.
     */
    public static final int EXCLUDE_ATTACH_URL = 0;
    public static final int INCLUDE_ATTACH_URL = 1;
    public static final int INCLUDE_APP_ID = 1;
    public static final int EXCLUDE_APP_ID = 0;
    public static final int INCLUDE_RECORD_ID = 1;
    public static final int EXCLUDE_RECORD_ID = 0;

    // 在线语音合成语言设置
    public static final int CN_TTS = 0; // 中文语音合成
    public static final int EN_TTS = 1; // 英文语音合成


    //离线唤醒颜色主题
    public static final int STYLE_DARK = 0;
    public static final int STYLE_LIGHT = 1;

    //声纹训练模式
    public final static int SV_MODE_TRAIN = 0;
    /**
     * The three voiceprint modes take the distinct values 0, 1 and 2.
     */
    public final static int SV_MODE_GENERATE = 1;
    public final static int SV_MODE_DETECT = 2;

    //自定义语法生成
    public static final int CUSTOMASR_MODE_GENERATE = 0;
    public static final int CUSTOMASR_MODE_ASR = 1;

    public static final String SEMANTICS_SERVER = "http://s.api.quavador.com/bayes";

    public static final int AIENGINE_OPT_GET_VERSION = 1;
    public static final int AIENGINE_OPT_GET_MODULES = 2;
    public static final int AIENGINE_OPT_GET_TRAFFIC = 3;

    //实时反馈模式
    public static final int RT_MODE_OFF = 0;
    public static final int RT_MODE_FRAME = 1;
    public static final int RT_MODE_VAD = 2;

    //多候选词上搜索词数量
    public static final int DEFAULT_NBEST_VALUE = 1;
    public static final int MAX_NBEST_VALUE = 10;

    public static final String SV_FLODER = "quavador_sv";

    public static final int WAKEUP_RET_MODE_1 = 1;
    public static final int WAKEUP_RET_MODE_2 = 2;

    public static final float ASR_ATH = 0.6f;
    public static final float ASR_LTH = 0.4f;


    //设置喂音频时间间隔
    public static int intervalTime = 100;

    //设置录音机类型
    public static final int TYPE_SPI = 1;

    public static final int TYPE_CPLD = 2;

    public static final int TYPE_COMMON_CIRCLE = 3;

    public static final int TYPE_COMMON_LINE = 4;

    /**
     * The values 6 and 1 match Android's MediaRecorder.AudioSource VOICE_RECOGNITION and MIC; both
     * are non-final, and audioSource copies the value 6 when the class initialises.
     */
    public static int audioSourceType_VOICE_RECOGNITION = 6;

    public static int audioSourceType_MIC = 1;

    public static int audioSource = audioSourceType_VOICE_RECOGNITION;

    /**
     * Starts as TYPE_SPI (1); setAudioRecorderType stores any int without checking it against the
     * four TYPE_ constants.
     */
    public static int RecoderType = TYPE_SPI;

    public static void setIntervalTime(int time) {
        intervalTime = time;
    }

    public static void setAudioSourceType(int audioType) {
        audioSource = audioType;
    }

    /**
     * Sets all four flags together; closeLog clears the same four, so toggling only one pair would
     * leave the two loggers disagreeing.
     */
    public static void openLog() {
        com.quavador.SdkFlags.debugEnabled = true;
        com.quavador.SdkFlags.logToFile = true;
        Logger.debugEnabled = true;
        Logger.logToFile = true;
    }

    public static void closeLog() {
        com.quavador.SdkFlags.debugEnabled = false;
        com.quavador.SdkFlags.logToFile = false;
        Logger.debugEnabled = false;
        Logger.logToFile = false;
    }

    public static void setAudioRecorderType(int type) {
        RecoderType = type;
    }
}
