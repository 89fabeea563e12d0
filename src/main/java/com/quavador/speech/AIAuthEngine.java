/*
 * Wraps a native AIEngine in a lazily created singleton to check and perform device
 * authentication. init must run first: it prepares the config, copies the resource file, starts
 * the engine, sets the device IMEI and builds the request JSON. isAuthed and doAuth encode that
 * JSON into a byte array and pass it to aiengine_opt, then read the reply back from the same
 * array. Each returns true only when the reply parses and has a "success" key.
 */
package com.quavador.speech;

import android.content.Context;

import com.quavador.AIEngine;
import com.quavador.EngineConfig;
import com.quavador.common.FileLogger;
import com.quavador.common.Util;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 认证引擎.
 * 
 */
public class AIAuthEngine {

	public static final String TAG = "AIAuthEngine";

	private JSONObject requestJson;
	private EngineConfig config;
	private AIEngine engine;
	/**
	 * Created on the first getInstance call; the context given on later calls is ignored.
	 */
	private static AIAuthEngine instance;
	
	private AIAuthEngine(Context context) {
		config = new EngineConfig(context, false);
	}
	
	public static AIAuthEngine getInstance(Context context) {
		if(instance == null){
			instance = new AIAuthEngine(context);
		}
		return instance;
	}

	/**
	 * 查询认证结果.
	 * 
	 */
	public boolean isAuthed() {
		// Without init there is no engine handle, so the method reports not authenticated.
		if(engine == null) {
			FileLogger.warn(TAG, "Pls init engine first!");
			return false;
		}
		
		// The array is exactly as long as the encoded request, and the reply is decoded from this
		// same array after the call.
		byte[] buff = requestJson.toString().getBytes();
		// 10: 查询认证状态
		if (AIEngine.aiengine_opt(engine.getHandle(), 10,
				buff, buff.length) == -1) {
			FileLogger.warn(TAG, "opt: 10 not support!");
			return false;
		}

		String result = new String(buff);
		FileLogger.debug(TAG, result);
		try {
			// Only the key's presence counts, not its value; a reply that does not parse as JSON
			// yields false.
			return new JSONObject(result).has("success");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return false;
	}
	
	/**
	 * 执行认证操作
	 */
	public boolean doAuth() {
		if(engine == null) {
			FileLogger.warn(TAG, "Pls init engine first!");
			return false;
		}
		
		// Same request bytes and same reply handling as isAuthed, with a different option code.
		byte[] buff = requestJson.toString().getBytes();
		// 11: 执行认证
		if (AIEngine.aiengine_opt(engine.getHandle(), 11,
				buff, buff.length) == -1) {
			FileLogger.warn(TAG, "opt: 11 not support!");
			return false;
		}
		
		String result = new String(buff);
		FileLogger.debug(TAG, result);
		try {
			return new JSONObject(result).has("success");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return false;
	}

	/**
	 * 初始化认证引擎.
	 * @param appKey
	 * @param secretKey
	 * @param deviceId
	 */
	public void init(String appKey, String secretKey, String deviceId) {
		config.setAppKey(appKey);
		config.setSecretKey(secretKey);
		// Must precede the resource calls below, which read the resource name and context from the
		// prepared config.
		config.prepare();
		
		engine = new AIEngine();
		// The resource is copied into the app resource directory and the config is pointed at it
		// before engine.init reads the config string.
		Util.copyResource(config.getContext(), config.getResourceName());
		config.setResourcePath(Util.getResourceDir(config.getContext()) + File.separator + config.getResourceName());
		
		FileLogger.debug(TAG, config.toString());
		engine.init(config.toString(), config.getContext());
		
		String imei = Util.getIMEI(config.getContext());
		// 3: 设置设备IMEI
		AIEngine.aiengine_opt(engine.getHandle(), 3,
				imei.getBytes(), imei.getBytes().length);

		requestJson = new JSONObject();
		try {
			requestJson.put("type", 1);
			requestJson.put("deviceId", deviceId);
			requestJson.put("server", "http://auth.api.voicekit.example/device");
			// The serial number file path lives in the same resource directory as the copied
			// resource.
			requestJson.put("serialNum", Util.getResourceDir(
					config.getContext()) + File.separator + ".serialNum");
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	
	
	/**
	 * 注销
	 */
	public void destroy() {
		// Only the native engine is released; the engine field and the singleton stay set.
		if (engine != null) {
			engine.destroy();
		}
	}
}
