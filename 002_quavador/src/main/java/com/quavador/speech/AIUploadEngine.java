package com.quavador.speech;

import android.content.Context;
import android.text.TextUtils;

import com.quavador.AIEngine;
import com.quavador.SpeechCore;
import com.quavador.common.FileLogger;
import com.quavador.common.Util;

import java.io.File;

import org.json.JSONObject;

/**
 * 上传引擎.
 * 
 */
public class AIUploadEngine {

	private SpeechCore localConfig;
	public static final String TAG = AIUploadEngine.class.getSimpleName();
	private AIEngine engine;
	private static AIUploadEngine instance;
	
	/**
	 * 构造函数.
	 * 
	 * @param context
	 */
	private AIUploadEngine(Context context) {
		localConfig = new SpeechCore(context, false);
	}

	/**
	 * Same lazy singleton pattern: the first context wins.
	 */
	public static AIUploadEngine getInstance(Context context) {
		if(instance == null) {
			instance = new AIUploadEngine(context);
		}
		
		return instance;
	}

	/**
	 * Without init, or with a null json, only a warning is logged. A -1 from the native call is
	 * logged, not thrown.
	 */
	public void postJSON(JSONObject json) {
		if (engine != null && json != null) {
			FileLogger.debug(TAG, "post:" + json.toString());
			byte[] buff = json.toString().getBytes();
			// 5: 上传JSON
			int ret = AIEngine.aiengine_opt(engine.getHandle(), 5, buff,
					buff.length);
			if (ret == -1) {
				FileLogger.warn(TAG, "upload result failed");
			}
		} else {
			FileLogger.warn(TAG, "post log failed!");
		}
	}

	public void setTmpDir(String tmpDir) {
		this.localConfig.setTmpDir(tmpDir);
	}
	
	public void setTmpDirMaxSize(int maxSize) {
		this.localConfig.setTmpDirMaxSize(maxSize);
	}
	
	public void setUploadServer(String uploadServer) {
		localConfig.setUploadServer(uploadServer);
	}
	
	public void setUploadInterval(int timeout) {
		localConfig.setUploadInterval(timeout);
	}
	
	public void setNetWorkState(String state) {
		// Ignored before init and for an empty state.
		if(engine != null && !TextUtils.isEmpty(state)){
			engine.setNetworkState(state.getBytes());
		}
	}
	
	/**
	 * 初始化引擎
	 * 
	 */
	public void init() {
		// The config is serialized into engine.init below, so the tmp dir, upload server and
		// interval setters must be called first. Upload is always enabled for this engine.
		localConfig.prepare();
		engine = new AIEngine();
		Util.copyResource(localConfig.getContext(), localConfig.getResourceName());
		localConfig.setResourcePath(Util.getResourceDir(localConfig.getContext()) + File.separator + localConfig.getResourceName());
		localConfig.setUploadEnable(true);
		FileLogger.debug(TAG, localConfig.toString());
		engine.init(localConfig.toString(), localConfig.getContext());
		
		// The initial state is "WIFI" when connected over wifi, otherwise "NULL".
		if(Util.isWifiConnected(localConfig.getContext())){
			setNetWorkState("WIFI");	
		} else {
			setNetWorkState("NULL");
		}
	}

	public void destroy() {
		if (engine != null) {
			engine.destroy();
		}
	}

}
