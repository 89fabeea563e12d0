package com.quavador.common;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p>json格式解析类</p>
 *
 */
public class JSONResultParser {
	/**
	 * Every field keeps its initial value ("" or -1, eof 1) when the input cannot be parsed or
	 * lacks the key.
	 */
	private String rec = "";
	private String variable = "";
	private String version = "";
	private String asrVersion = "";
	private String userId = "";
	private String applicationId = "";
	private String sessionId = "";
	private String recordId = "";
	private String audioUrl = "";
	private String error = "";
	private String info = "";

	private String sex = "";
	private String emotion = "";
	private String[] nbest = null;
	private double conf = -1.0;
	private double rtf = -1.0;
	private double[] nbestconf = null;
	private int wavtime = -1;
	private int systime = -1;
	/**
	 * errId, error and info are never assigned here, so their getters always return these initial
	 * values.
	 */
	private int errId = -1;
	private int eof = 1;
	
	private JSONObject json;
	
	/**
	 * Any failure is caught and printed. Fields set before it keep their parsed values, the rest
	 * keep defaults, and json stays null if the string itself does not parse.
	 */
	public JSONResultParser(String result) {
		try {
			json = new JSONObject(result);
			version = json.optString("version");
			applicationId = json.optString("applicationId");
			userId = json.optString("userId");
			sessionId = json.optString("sessionId");
			recordId = json.optString("recordId");
			audioUrl = json.optString("audioUrl");
			eof = json.optInt("eof", 1);

			// Without a result object only the top-level ids and eof are filled in.
			if (!json.has("result")) {
				return;
			}
			// getJSONObject throws rather than returning null when the value is not an object, so
			// the catch handles that case.
			JSONObject res = json.getJSONObject("result");
			if (res != null) {
				// Spaces are stripped from recognised text, e.g. "你 好" becomes "你好"; nbest entries
				// get the same treatment.
				rec = res.optString("rec").replaceAll(" ", "");
				variable = res.optString("var").replaceAll(" ", "");

				
				JSONArray nbestArr = res.optJSONArray("nbest");
				if (nbestArr != null && nbestArr.length() > 0) {
					nbest = new String[nbestArr.length()];
					for (int i = 0; i < nbestArr.length(); i++) {
						nbest[i] = nbestArr.getString(i).replace(" ", "");
					}
				}
				

				JSONArray nbestConfArr = res.optJSONArray("nbestconf");
				if (nbestConfArr != null && nbestConfArr.length() > 0) {
					nbestconf = new double[nbestConfArr.length()];
					for (int i = 0; i < nbestConfArr.length(); i++) {
						nbestconf[i] = nbestConfArr.getDouble(i);
					}
				}
				
				// optDouble and optInt without a fallback give NaN and 0 for missing keys, so once
				// a result exists these no longer hold -1.
				conf = res.optDouble("conf");
				asrVersion = res.optString("version");
				systime = res.optInt("systime");
				wavtime = res.optInt("wavtime");
				rtf = res.optDouble("RTF");
				
				JSONObject post = res.optJSONObject("post");
				if (post != null) {
					emotion = post.optString("emotion");
					sex = post.optString("sex");
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	public JSONObject getJSON() {
		return json;
	}

	public String getRec() {
		return rec;
	}

	public String getVar() {
		return variable;
	}

	/**
	 * @return 去重后的nbest结果, 无nbest时返回rec
	 */
	public String[] getNBestRec() {
		// Duplicates are dropped keeping first-seen order, e.g. {"a","b","a"} gives {"a","b"};
		// indices may then no longer line up with nbestconf.
		if( nbest != null && nbest.length > 0) {
			String[] s = nbest;
	        List<String> nobeat = new LinkedList<String>(); 
	        for(int i = 0 ; i < s.length; i++) {    
	            if(!nobeat.contains(s[i])){   
	                nobeat.add(s[i]);
	            }
	        }
	        return nobeat.toArray(new String[nobeat.size()]);
		}
		// With no nbest, a one-element array holding rec is returned, which is "" when there was
		// no result.
		String[] ret = { rec };
		return ret;
	}
	
	/**
	 * @return conf 识别结果置信分数
	 */
	public double getConf() {
		return conf;
	}
	
	/**
	 * @return nbestconf nbest置信度
	 */
	public double[] getNbestconf() {
		// Returns the internal array itself, or null when the result had no non-empty nbestconf.
		return nbestconf;
	}

	/**
	 * @return result中的识别引擎版本号
	 */
	public String getAsr_version() {
		return asrVersion;
	}
	
	/**
	 * @return 结果版本号
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * @return 结果结束标志
	 */
	public int getEof() {
		return eof;
	}

	/**
	 * @return userId 用户id
	 */
	public String getUserId() {
		return userId;
	}

	/**
	 * @return appId 应用id
	 */
	public String getApplicationId() {
		return applicationId;
	}

	/**
	 * @return sessionId 会话id
	 */
	public String getSessionId() {
		return sessionId;
	}

	/**
	 * @return recordId 录音id
	 */
	public String getRecordId() {
		return recordId;
	}

	/**
	 * @return wavtime 音频时长
	 */
	public int getWavtime() {
		return wavtime;
	}

	/**
	 * @return systime 识别时长
	 */
	public int getSystime() {
		return systime;
	}

	/**
	 * @return rtf 实时系数
	 */
	public double getRtf() {
		return rtf;
	}

	/**
	 * @return audioUrl 录音存储地址
	 */
	public String getAudioUrl() {
		return audioUrl;
	}
	
	/**
	 * @return errId 错误id
	 */
	public int getErrId() {
		return errId;
	}
	
	/**
	 * @return error 错误信息
	 */
	public String getError() {
		return error;
	}
	
	/**
	 * @return info 信息
	 */
	public String getInfo() {
		return info;
	}

	/**
	 * @return sex 用户性别
	 */
	public String getSex() {
		return sex;
	}
	
	/**
	 * @return emotion 用户情绪
	 */
	public String getEmotion() {
		return emotion;
	}
	
	@Override
	public String toString() {
		StringBuffer tmp = new StringBuffer();
		tmp.append(getRec()).append("\n");
		tmp.append(getVersion()).append("\n");
		tmp.append(getAsr_version()).append("\n");
		tmp.append(getUserId()).append("\n");
		tmp.append(getApplicationId()).append("\n");
		tmp.append(getSessionId()).append("\n");
		tmp.append(getRecordId()).append("\n");
		tmp.append(getWavtime()).append("\n");
		tmp.append(getSystime()).append("\n");
		tmp.append(getRtf()).append("\n");
		tmp.append(getAudioUrl()).append("\n");
		tmp.append(getErrId()).append("\n");
		tmp.append(getError()).append("\n");
		tmp.append(getInfo());
		return tmp.toString();
	}

	public static void main(String[] args) {
	}
}
