package com.quavador.common;

/**
 * SDK 常量类
 */
public class AIConstant {
	public static final String SDK_VERSION = "1.9.0";
	
	public static final String AISERVER_PACKAGE = "com.quavador.aiserver";
	
	public static final String INTENT_ACTION_BIND_AIENGINE_SERVICE = "quavador.intent.action.bindQuavaDorService";
	
	public static final String ACTION_VOICE_INPUT = "com.quavador.action.voiceinput";
	
	public static final int VOICE_RECOGNITION_REQUEST_CODE = 1234;
	
	public static final String APK_NICK_NAME = "quavador_aiservice.imy";
	
	public static final String RES_KEY_COMM = "comm";
	
	public static final int OPT_SUCCESS = 0;
	
	public static final int OPT_FAILED = -1;
	
	/**
	 * Unlike the neighbouring codes, these two are not final. Callers therefore read the current
	 * value at run time instead of having it inlined when compiled.
	 */
	public static int AIENGINE_MESSAGE_TYPE_JSON = 1;
	
	public static int AIENGINE_MESSAGE_TYPE_BIN = 2;
	
	public static final int EXCLUDE_ATTACH_URL = 0;
	
	public static final int INCLUDE_ATTACH_URL = 1;
	
	public static final int INCLUDE_APP_ID = 1;
	
	public static final int EXCLUDE_APP_ID = 0;
	
	public static final int INCLUDE_RECORD_ID = 1;
	
	public static final int EXCLUDE_RECORD_ID = 0;
	
	public static final int CN_TTS = 0;
	
	public static final int EN_TTS = 1;
	
	public static final int STYLE_DARK = 0;
	
	public static final int STYLE_LIGHT = 1;
	
	public static final int SV_MODE_TRAIN = 0;
	
	public static final int SV_MODE_GENERATE = 1;
	
	public static final int SV_MODE_DETECT = 2;
	
	public static final int CUSTOMASR_MODE_GENERATE = 0;
	
	public static final int CUSTOMASR_MODE_ASR = 1;
	
	public static final String SEMANTICS_SERVER = "http://s.api.quavador.com/bayes";
	
	public static final int AIENGINE_OPT_GET_VERSION = 1;
	
	public static final int AIENGINE_OPT_GET_MODULES = 2;
	
	public static final int AIENGINE_OPT_GET_TRAFFIC = 3;
	
	/**
	 * Three distinct mode codes numbered 0 to 2; keep them unique if more are added.
	 */
	public static final int RT_MODE_OFF = 0;
	
	public static final int RT_MODE_FRAME = 1;
	
	public static final int RT_MODE_VAD = 2;
	
	/**
	 * Default and upper bound for the nbest count; the default of 1 is the lowest useful value
	 * under the cap of 10.
	 */
	public static final int DEFAULT_NBEST_VALUE = 1;
	
	public static final int MAX_NBEST_VALUE = 10;
	
	public static final String SV_FLODER = "quavador_sv";
	
	public static final int WAKEUP_RET_MODE_1 = 1;
	public static final int WAKEUP_RET_MODE_2 = 2;
	
}
