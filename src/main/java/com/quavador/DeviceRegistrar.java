/*
 * Obtains and caches a device serial number from a registration server. register returns a serial
 * already stored in the resource directory. Otherwise it posts the app key, a timestamp, the
 * device id, the user id and a SHA-1 signature, then writes the returned serial and the
 * Base64-decoded provision data to files in that directory. readSerial reads the same cached
 * serial without any network call, and deleteSerial removes it so the next register call goes back
 * to the server. readFile and sha1 are the helpers these steps share.
 */
package com.quavador;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.quavador.common.Util;
import com.quavador.common.FileLogger;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class DeviceRegistrar {
	private static final String logTag = DeviceRegistrar.class.getCanonicalName();

	/**
	 * Joins the file's lines with their line terminators dropped, so a file holding "ab\ncd" reads
	 * back as "abcd"; a serial written on one line comes back unchanged.
	 */
	private static String readFile(File file) throws IOException {
		StringBuffer buffer = new StringBuffer();
		BufferedReader bufferedReader = new BufferedReader(new FileReader(file));
		String line = null;
		while ((line = bufferedReader.readLine()) != null) {
			buffer.append(line);
		}
		bufferedReader.close();
		return buffer.toString();
	}

	/**
	 * Returns the lowercase hex SHA-1 digest of the string's bytes in the platform default
	 * charset, or null if hashing throws.
	 */
	private static String sha1(String data) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-1");
			digest.update(data.getBytes());
			byte[] sha1hash = digest.digest();

			// Each of the 20 digest bytes becomes two hex digits, giving 40 characters; bytes
			// below 0x10 get a leading zero, so 0x0a gives "0a" rather than "a".
			StringBuffer hexString = new StringBuffer(sha1hash.length << 1);
			for (int i = 0; i < sha1hash.length; i++) {
				int value = (sha1hash[i] & 0xff);
				if (value < 0x10) {
					hexString.append('0');
				}
				hexString.append(Integer.toHexString(value));
			}
			return hexString.toString();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Synchronized on the class, so concurrent callers run one at a time and a later caller finds
	 * the serial file an earlier one wrote. Returns null when offline (even if a serial is cached)
	 * or when the request or JSON parsing throws, and an empty string when the server answers
	 * without a serial.
	 */
	@SuppressLint("NewApi")
	public static synchronized String register(Context ctx, String appKey, String appSecret, String appUUID, String userId) {
		if (!Util.isOnline(ctx)) {
			return null;
		}
		File resourceDir = new File(Util.getResourceDir(ctx));
		File serialFile = new File(resourceDir, "aiengine.serial");
		File provisionFile = new File(resourceDir, "aiengine.provision.temp");

		// A cached serial ends the method here; if reading it throws, the method falls through and
		// registers again.
		if (serialFile.isFile()) {
			try {
				return readFile(serialFile);
			} catch (IOException e) {
			}
		}

		String timestamp = "" + System.currentTimeMillis();
		// The signature covers the key, timestamp, secret and device id in that order; the secret
		// is not among the posted fields, only this hash of it.
		String sig = sha1(appKey + timestamp + appSecret + appUUID);
		FileLogger.debug(logTag, appKey + timestamp + appUUID);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("appKey", appKey));
		params.add(new BasicNameValuePair("timestamp", timestamp));
		params.add(new BasicNameValuePair("deviceId", appUUID));
		params.add(new BasicNameValuePair("sig", sig));
		params.add(new BasicNameValuePair("userId", userId));

		try {
			HttpParams httpParams = new BasicHttpParams();
			// Connecting may take up to 3000 ms and each read up to 5000 ms before the call throws
			// and the method returns null.
			HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
			HttpConnectionParams.setSoTimeout(httpParams, 5000);
			HttpClient httpClient = new DefaultHttpClient(httpParams);
			// The system property quavador.activation.server points the request at another server.
			HttpPost httpPost = new HttpPost(System.getProperty("quavador.activation.server", "http://auth.api.vendor.example/device"));
			httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse response = httpClient.execute(httpPost);
			String content = EntityUtils.toString(response.getEntity());
			// optString yields an empty string for a missing field; content that is not a JSON
			// object throws and ends in the outer catch.
			String serialNumber = new JSONObject(content).optString("serialNumber", "");
			String provisionNumber = new JSONObject(content).optString("provision", "");
			FileLogger.debug(logTag, "content: " + content);
			// Only a non-empty serial is cached, so an empty answer leaves no file and the next
			// call asks the server again.
			if (!TextUtils.isEmpty(serialNumber)) {
				try {
					FileWriter fw = new FileWriter(serialFile);
					fw.write(serialNumber);
					fw.close();
				} catch (Exception e) {
					FileLogger.warn(logTag, "failed to write serialNumber.");
				}
			} else {
				FileLogger.warn(logTag, "invaild serialNumber.");
			}
			if (!TextUtils.isEmpty(provisionNumber)) {
				try {
					// The provision arrives Base64-encoded and is stored as the decoded bytes; a
					// failure here is logged and does not stop the serial from being returned.
					byte[] bProvision = Base64.decode(provisionNumber, Base64.DEFAULT);
					FileOutputStream fos = new FileOutputStream(provisionFile);
					BufferedOutputStream bos = new BufferedOutputStream(fos);
					bos.write(bProvision);
					bos.close();
					fos.close();
					FileLogger.debug(logTag, "provision: " + provisionNumber);
					FileLogger.debug(logTag, "provision save path: " + provisionFile.getAbsolutePath());
				} catch (Exception e) {
					FileLogger.warn(logTag, "failed to write serialNumber.");
				}
			} else {
				FileLogger.debug(logTag, "invalid provisionNumber.");
			}
			// Returned even when empty or when caching it failed.
			return serialNumber;
		} catch (Exception e) {
			FileLogger.warn(logTag, "failed to register serialNumber " + e.getMessage());
			return null;
		}
	}

	public static String readSerial(Context ctx) {
		File resourceDir = new File(Util.getResourceDir(ctx));
		File serialFile = new File(resourceDir, "aiengine.serial");
		// Returns null when the file is absent or unreadable or reading throws; unlike register
		// this never touches the network.
		if (serialFile.canRead()) {
			try {
				String serialNumber = readFile(serialFile);
				return serialNumber;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public static void deleteSerial(Context ctx) {
		File resourceDir = new File(Util.getResourceDir(ctx));
		File serialFile = new File(resourceDir, "aiengine.serial");
		// Removing the cache makes the next register call post a fresh request.
		if (serialFile.exists()) {
			serialFile.delete();
		}
	}
}
