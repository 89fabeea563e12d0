/*
 * Client side of a bound speech service: it binds to a service in another package, sends session
 * requests over the IService binder with a per-instance session id, and turns the service's
 * callbacks into messages. A main-looper Handler hands those messages to the SpeechContext
 * listener. The constructor builds the handler and then calls createEngine. That call either
 * reaches the service at once or starts a worker thread that binds and waits on this object's
 * monitor until onServiceConnected or onCancel wakes it. The service, bound and installed fields
 * are shared between that worker, the binder callbacks and callers.
 */
package com.quavador.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;

import com.quavador.EngineConfig;
import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.Listener;
import com.quavador.common.Logger;
import com.quavador.common.Util;
import com.quavador.params.BaseParams;
import com.quavador.speech.SpeechRequest;
import com.quavador.speech.SpeechContext;
import com.quavador.speech.SpeechReadyInfo;

import java.util.Map;

public class RemoteEngine implements ServiceConnection, Listener {
    public static final String TAG = RemoteEngine.class.getCanonicalName();
    /**
     * The binder proxy, null until onServiceConnected and set back to null on disconnect or
     * release; each request method checks it before calling.
     */
    private IService service;
    private EngineConfig config;
    /**
     * Set only by createEngine; while it is false, onResult2, onStart, onStop and onCancel do
     * nothing.
     */
    private boolean installed = false;
    /** Whether the last bind was accepted; a release before the connection clears it. */
    private boolean bound = false;
    SpeechContext listener;
    /**
     * Fixed per instance and sent with every service call; for example a clock reading of 12345
     * gives "RemoteEngine12345".
     */
    private String sessionId = RemoteEngine.class.getSimpleName() + System.currentTimeMillis();
    private Handler handler;
    private Context context;
    /**
     * Runs on binder threads, so each callback only posts a Message whose what code the handler
     * maps back to a listener method: 0 status, 1 speech begin, 2 audio, 3 speech end, 4 error, 5
     * ready, 6 result, 8 RMS, 10 event.
     */
    private IFacadeListener.Stub serviceListener = new IFacadeListener.Stub() {

        @Override
        public final void onInit(int status) throws RemoteException {
            Logger.info(TAG, "OnInit callback in IFcadeListener.Stub");
            // The status is carried in arg1 and arg2; the handler reads only arg1.
            Message.obtain(handler, 0, status, status).sendToTarget();
        }

        @Override
        public final void onError(AIError error) throws RemoteException {
            Logger.info(TAG, "OnError callback in IFcadeListener.Stub");
            Message.obtain(handler, 4, error).sendToTarget();
        }

        @Override
        public final void onResult(AIResult result) throws RemoteException {
            Logger.info(TAG, "OnResult callback in IFcadeListener.Stub");
            Message.obtain(handler, 6, result).sendToTarget();
        }

        @Override
        public final void onReadyForSpeech(SpeechReadyInfo readyInfo) throws RemoteException {
            Message.obtain(handler, 5, readyInfo).sendToTarget();
        }

        @Override
        public final void onBeginningOfSpeech() throws RemoteException {
            Message.obtain(handler, 1).sendToTarget();
        }

        @Override
        public final void onEndOfSpeech() throws RemoteException {
            Message.obtain(handler, 3).sendToTarget();
        }

        @Override
        public final void onRmsChanged(float rms) throws RemoteException {
            Message.obtain(handler, 8, Float.valueOf(rms)).sendToTarget();
        }

        @Override
        public final void onBufferReceived(byte[] buffer, long timeMill) throws RemoteException {
            // The buffer and the time don't fit one obj slot, so they go into an array that case 2
            // unpacks in the same order.
            Object[] objs = new Object[]{buffer, Long.valueOf(timeMill)};
            Message.obtain(handler, 2, objs).sendToTarget();
        }

        @Override
        public final void onEvent(int eventType, Map params) throws RemoteException {
            Message.obtain(handler, 10, eventType, eventType, params).sendToTarget();
        }
    };

    public RemoteEngine(SpeechContext listener, EngineConfig config) {
        this.config = config;
        this.listener = listener;
        // The context must be set here, since the handler below is built on its main looper.
        this.context = config.getContext();

        // Delivers service callbacks to the listener on the main thread.
        this.handler = new Handler(this.context.getMainLooper()) {
            @Override
            public final void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 0:
                        RemoteEngine.this.listener.onStatusChanged(msg.arg1);
                        break;
                    case 1:
                        RemoteEngine.this.listener.onSpeechBegin();
                        break;
                    case 2:
                        Object[] objs = (Object[]) ((Object[]) msg.obj);
                        byte[] buffer = (byte[]) ((byte[]) objs[0]);
                        long timeMill = ((Long) objs[1]).longValue();
                        RemoteEngine.this.listener.onAudioData(buffer, timeMill);
                        break;
                    case 3:
                        RemoteEngine.this.listener.onSpeechEnd();
                        break;
                    case 4:
                        RemoteEngine.this.listener.onError((AIError) msg.obj);
                        break;
                    case 5:
                        RemoteEngine.this.listener.onReady((SpeechReadyInfo) msg.obj);
                        break;
                    case 6:
                        RemoteEngine.this.listener.onResult((AIResult) msg.obj);
                        break;
                    case 8:
                        RemoteEngine.this.listener.onRmsChanged(((Float) msg.obj).floatValue());
                        break;
                    case 10:
                        // Events are received but not forwarded to the listener.
                        break;
                    default:
                        break;
                }
            }
        };

        // Runs last because reportServiceMissing and the stub's callbacks post to handler, which
        // must already exist.
        this.createEngine(this.config);
    }

    public void onServiceConnected(ComponentName name, IBinder ib) {
        Logger.info(TAG, "The service is now connected!");

        // The field is set and notify is called under the same monitor the worker waits on, so the
        // wakeup can't fall between its null check and its wait.
        synchronized (this) {
            this.service = IService.Stub.asInterface(ib);
            this.notify();
        }
    }

    public void onServiceDisconnected(ComponentName name) {
        Logger.info(TAG, "The connection to the service got disconnected unexpectedly!");
        // The error reaches the listener on the main thread; no rebind is started here.
        Message.obtain(this.handler, 4, new AIError(70922, "服务程序无响应，连接断开")).sendToTarget();
        this.service = null;
    }

    public final void bindService2() {
        if (this.service == null) {
            Intent intent = new Intent("quavador.intent.action.bindQuavaDorService");
            // Names the service's package and class explicitly, so only that component can answer
            // the bind.
            intent.setClassName("com.quavador.aiserver", "com.quavador.server.QuavaDorService");

            try {
                // Binds through the application context, which unbind() also uses; if bindService
                // returns false, bound stays false and onServiceConnected never arrives.
                this.bound = this.context.getApplicationContext().bindService(intent, this, Context.BIND_AUTO_CREATE);
                Logger.info(TAG, "The Service will be connected soon (asynchronus call)!");
            } catch (Exception e) {
                this.bound = false;
                Logger.warn(TAG, "bind AIService has encountered some troubles");
            }
        }
    }

    public final void createEngine(final EngineConfig config) {
        Logger.info(TAG, "Trying to query the create from the Service.");
        // Either check decides installed; when it is false the listener gets reportServiceMissing
        // and no bind happens.
        if (EngineConfig.isEnabled()) {
            this.installed = Util.ShowInstallGuide(config.getContext());
        } else {
            this.installed = Util.getServerInstalledOrNot(config.getContext());
        }

        if (this.installed) {
            if (this.service == null) {
                Logger.info(TAG, "The service was not connected -> connecting.");
                (new Thread(new Runnable() {
                    @Override
                    public final void run() {
                        // wait() releases this monitor, so onServiceConnected and onCancel can
                        // take it to set their field and call notify.
                        synchronized (RemoteEngine.this) {
                            RemoteEngine.this.bindService2();
                            if (!bound) {
                                // Nothing will connect, so the listener hears it now.
                                reportServiceMissing();
                                return;
                            }
                            while (service == null) {
                                try {
                                    RemoteEngine.this.wait();
                                    // A release came first: the connection is given up.
                                    if (!bound) {
                                        return;
                                    }
                                    // With service now set, this call takes the connected branch
                                    // and sends the create request from this worker thread.
                                    createEngine(RemoteEngine.this.config);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                })).start();
            } else {
                Logger.info(TAG, "The Service is already connected -> querying the message.");

                try {
                    if (this.service != null) {
                        // The package name is put into config before config is serialized with
                        // toString for the service.
                        config.setPkgName(config.getContext().getPackageName());
                        // serviceListener is the object the service calls back; sessionId ties the
                        // later start, stop, cancel and release calls to this engine.
                        this.service.createEngine(config.toString(), this.serviceListener, this.sessionId);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                    Logger.error(TAG, "An error occured during the call.");
                }
            }
        } else {
            reportServiceMissing();
        }
    }

    /** The listener gets error 70920, then status -1. */
    private void reportServiceMissing() {
        AIError error = new AIError(70920, "无法连接到语音服务,请确认是否安装及版本是否过低");
        Message.obtain(this.handler, 4, error).sendToTarget();
        Message.obtain(this.handler, 0, -1, -1).sendToTarget();
    }

    @Override
    public final void onResult2(BaseParams params) {
        Logger.info(TAG, "Trying to query the start from the Service.");

        if (this.installed) {
            if (this.service == null) {
                Logger.info(TAG, "The service was not connected -> connecting.");
                // Binding is asynchronous, so service is normally still null right after this, and
                // the start request is not sent on this call.
                this.bindService2();
            }

            Logger.info(TAG, "The Service is already connected -> querying the message.");

            try {
                if (this.service != null) {
                    // params must be a SpeechRequest; any other BaseParams type throws
                    // ClassCastException here.
                    this.service.start(this.sessionId, ((SpeechRequest) params).toString());
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                Logger.error(TAG, "An error occured during the call.");
            }
        }
    }

    @Override
    public final void onStart() {
        Logger.info(TAG, "Trying to query the stop from the Service.");
        if (this.installed) {
            // Without a connection this only starts a bind; no request is queued for later.
            if (this.service == null) {
                Logger.info(TAG, "The service was not connected -> connecting.");
                this.bindService2();
            } else {
                Logger.info(TAG, "The Service is already connected -> querying the message.");

                try {
                    if (this.service != null) {
                        this.service.stop(this.sessionId);
                    }
                } catch (RemoteException e) {
                    Logger.error(TAG, "An error occured during the call.");
                }
            }
        }
    }

    @Override
    public final void onStop() {
        Logger.info(TAG, "Trying to query the cancel from the Service.");
        if (this.installed) {
            if (this.service == null) {
                Logger.info(TAG, "The service was not connected -> connecting.");
                this.bindService2();
            } else {
                Logger.info(TAG, "The Service is already connected -> querying the message.");

                try {
                    if (this.service != null) {
                        this.service.cancel(this.sessionId);
                    }
                } catch (RemoteException e) {
                    Logger.error(TAG, "An error occured during the call.");
                }
            }
        }
    }

    @Override
    public final void onCancel() {
        Logger.info(TAG, "Trying to query the delete from the Service.");
        if (this.installed) {
            if (this.service == null) {
                Logger.info(TAG, "The service was not connected -> giving up the connection.");
                // A connection still on its way is not wanted any more, and the worker waiting
                // for it ends.
                synchronized (this) {
                    this.bound = false;
                    this.notify();
                }
                unbind();
            } else {
                Logger.info(TAG, "The Service is already connected -> querying the message.");

                try {
                    if (this.service != null) {
                        // The proxy is dropped before unbinding, so later calls see null and bind
                        // again rather than reuse this one.
                        this.service.release(this.sessionId);
                        if (this.service != null) {
                            this.service = null;
                            unbind();
                        }
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                    Logger.error(TAG, "An error occured during the call.");
                    // The connection is closed all the same.
                    this.service = null;
                    unbind();
                }
            }
        }
    }

    /** Unbinds from the service; a connection already closed is only logged. */
    private void unbind() {
        try {
            // Uses the application context, the same one bindService2 bound through.
            this.context.getApplicationContext().unbindService(this);
            Logger.info(TAG, "The connection to the service was closed.!");
        } catch (Exception e) {
            Logger.warn(TAG, "AIService has been unbinded");
        }
    }
}
