/*
 * Stand-in for the speech-service app (com.quavador.aiserver) that RemoteEngine binds, which cannot
 * be had here. It is not that app: it runs the SDK's own engine, SpeechRecognizer, for each session
 * a client creates, from the config and request JSON that cross the Binder, and answers through the
 * client's IFacadeListener. Tests register it with Robolectric's service binding.
 */
package com.quavador.server;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.AISampleRate;
import com.quavador.EngineConfig;
import com.quavador.client.IFacadeListener;
import com.quavador.client.IService;
import com.quavador.config.WakeupConfig;
import com.quavador.resource.ResourceConfig;
import com.quavador.speech.SpeechContext;
import com.quavador.speech.SpeechReadyInfo;
import com.quavador.speech.SpeechRecognizer;
import com.quavador.speech.SpeechRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class QuavaDorService extends Service {
    private final Map<String, SpeechRecognizer> engines = new ConcurrentHashMap<>();

    private final IService.Stub binder = new IService.Stub() {
        @Override
        public int createEngine(String config, IFacadeListener listener, String processTag) throws RemoteException {
            try {
                engines.put(processTag, new SpeechRecognizer(new Forwarder(listener), engineConfig(new JSONObject(config))));
                return 0;
            } catch (JSONException e) {
                return -1;
            }
        }

        @Override
        public int start(String engineTag, String params) throws RemoteException {
            SpeechRecognizer engine = engines.get(engineTag);
            try {
                engine.start(request(new JSONObject(params)));
                return 0;
            } catch (JSONException | NullPointerException e) {
                return -1;
            }
        }

        @Override
        public int stop(String engineTag) throws RemoteException {
            engines.get(engineTag).stop();
            return 0;
        }

        @Override
        public int cancel(String engineTag) throws RemoteException {
            engines.get(engineTag).cancel();
            return 0;
        }

        @Override
        public int release(String engineTag) throws RemoteException {
            engines.remove(engineTag).release();
            return 0;
        }

        @Override
        public String getInfo(String engineTag, int action) throws RemoteException {
            return engines.get(engineTag).getErrorMessage(action);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** The engine config the client sent: keys, cloud server, VAD and its native resources. */
    private EngineConfig engineConfig(JSONObject json) {
        EngineConfig config = new EngineConfig(this, json.has("vad"));
        config.setAppKey(json.optString("appKey"));
        config.setSecretKey(json.optString("secretKey"));
        JSONObject cloud = json.optJSONObject("cloud");
        if (cloud != null) {
            config.setCloudServer(cloud.optString("server"));
        }
        final JSONObject nativeJson = json.optJSONObject("native");
        JSONObject wakeup = nativeJson == null ? null : nativeJson.optJSONObject("cn.wakeup");
        if (wakeup != null) {
            // A wake-up, whose results the engine routes by its wake-up config.
            WakeupConfig wakeupConfig = new WakeupConfig();
            wakeupConfig.setNetBinPath(wakeup.optString("netBinPath"));
            wakeupConfig.setResBinPath(wakeup.optString("resBinPath"));
            wakeupConfig.setWakeupRetMode(wakeup.optInt("wakeupRetMode", 1));
            config.setBaseConfig(wakeupConfig);
        } else if (nativeJson != null) {
            config.setNativeConfig(new ResourceConfig() {
                @Override
                public JSONObject toJson() {
                    return nativeJson;
                }
            });
        }
        return config;
    }

    /** The request the client sent, sent on to the engine as it came. */
    private static SpeechRequest request(final JSONObject sent) {
        final JSONObject extra = sent.optJSONObject("extra") == null ? new JSONObject() : sent.optJSONObject("extra");
        SpeechRequest request = new SpeechRequest() {
            {
                setTypeName(extra.optString("tag", getTypeName()));
            }

            @Override
            public String toString() {
                return sent.toString();
            }
        };
        request.setDeviceId(sent.optString("deviceId", "cloud"));
        request.setDeviceMuted(sent.optInt("muted") == 1);
        request.setEnabled(extra.optBoolean("use_recorder", true));
        request.setMaxSpeechTime(extra.optInt("max_speech_time", request.getMaxSpeechTime()));
        request.setNoSpeechTimeOut(extra.optInt("no_speech_timeout", request.getNoSpeechTimeout()));
        JSONObject audio = sent.optJSONObject("audio");
        if (audio != null) {
            request.setSampleRate(AISampleRate.toAISampleRate(audio.optInt("sampleRate", 16000)));
        }
        return request;
    }

    /** Hands the engine's callbacks to the client. */
    private static final class Forwarder implements SpeechContext {
        private final IFacadeListener listener;

        Forwarder(IFacadeListener listener) {
            this.listener = listener;
        }

        private interface Call {
            void run() throws RemoteException;
        }

        private static void send(Call call) {
            try {
                call.run();
            } catch (RemoteException e) {
                // The client is gone; nobody is left to tell.
            }
        }

        public void onStatusChanged(int status) {
            send(() -> listener.onInit(status));
        }

        public void onReady(SpeechReadyInfo info) {
            send(() -> listener.onReadyForSpeech(info));
        }

        public void onSpeechBegin() {
            send(listener::onBeginningOfSpeech);
        }

        public void onRmsChanged(float rmsdB) {
            send(() -> listener.onRmsChanged(rmsdB));
        }

        public void onAudioData(byte[] buffer, long timestamp) {
            send(() -> listener.onBufferReceived(buffer, timestamp));
        }

        public void onSpeechEnd() {
            send(listener::onEndOfSpeech);
        }

        public void onError(AIError error) {
            send(() -> listener.onError(error));
        }

        public void onResult(AIResult result) {
            send(() -> listener.onResult(result));
        }
    }
}
