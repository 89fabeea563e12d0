/*
 * Defines the Binder interface that a client uses to create and control speech-recognition engines
 * held by a service. The client gets an IService from Stub.asInterface: the service's own Stub in
 * the same process, otherwise a Proxy. It calls createEngine with a config string, an
 * IFacadeListener and a process tag, then calls start, stop, cancel, release or getInfo with an
 * engine tag string. Each Proxy method parcels its arguments, sends a blocking transaction and
 * reads back one int or string. The service's onTransact unpacks the arguments in the same order
 * and calls the subclass implementation.
 */
package com.quavador.client;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * <b>功能：</b>
 * <ol>
 * <li>用于创建和控制远程识别引擎</li>
 * </ol>
 * <b>API说明：</b>
 * <ol>
 * <li>{@link #createEngine(String, IFacadeListener, String)}：创建识别引擎</li>
 * <li>{@link #start(String, String)}：开始语音录音，需要传入引擎Id</li>
 * <li>{@link #stop(String)}：停止语音录音，需要传入引擎Id</li>
 * <li>{@link #cancel(String)}：取消引擎，需要传入引擎Id</li>
 * <li>{@link #release(String)}：释放对应引擎的资源</li>
 * <li>{@link #getInfo(String, int)}：获取对应引擎当前参数信息</li>
 * </ol>
 * 
 */
public interface IService extends IInterface {

    /**
     * Binder-side base class; subclasses implement the service methods.
     * 
     */
    public static abstract class Stub extends Binder implements IService {
        /**
         * Every Proxy call writes this descriptor as its interface token, and enforceInterface
         * checks it in onTransact. It is also the key that attachInterface and queryLocalInterface
         * use, so both ends must hold the same string.
         */
        static final String ITEM_DESCRIPTOR = "com.quavador.client.IService";

        /**
         * One code per method, counting up from IBinder.FIRST_CALL_TRANSACTION. Proxy and
         * onTransact agree only through these numbers, so a client and a service built with
         * different tables would reach the wrong method.
         */
        static final int TRANSACTION_CREATEENGINE = IBinder.FIRST_CALL_TRANSACTION+0;
        static final int TRANSACTION_START = IBinder.FIRST_CALL_TRANSACTION+1;
        static final int TRANSACTION_STOP = IBinder.FIRST_CALL_TRANSACTION+2;
        static final int TRANSACTION_RELEASE = IBinder.FIRST_CALL_TRANSACTION+3;
        static final int TRANSACTION_CANCEL = IBinder.FIRST_CALL_TRANSACTION+4;
        static final int TRANSACTION_GETINFO = IBinder.FIRST_CALL_TRANSACTION+5;

        /**
         * As IFacadeListener.Stub: the service's own object, found again by asInterface in its
         * process.
         */
        public Stub() {
            attachInterface(this, ITEM_DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        static final class Proxy implements IService {

            private IBinder remote;
            Proxy(IBinder remote) {
                this.remote = (IBinder) remote;
            }

            @Override
            public final IBinder asBinder() {
                return remote;
            }

            @Override
            public final int createEngine(String engineConfig,
                    IFacadeListener listener, String processTag)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                // The -1 start value is replaced by the reply's int on every normal return. If
                // transact or readException throws, the exception leaves the method and nothing is
                // returned.
                int engineId = -1;
                try {
                    data.writeInterfaceToken(ITEM_DESCRIPTOR);
                    data.writeString(engineConfig);
                    // The listener crosses as its binder: a local Stub sends itself, and a Proxy
                    // sends the remote binder it wraps. Null is sent as a null binder, which
                    // onTransact turns back into a null listener.
                    data.writeStrongBinder((listener != null ? listener
                            .asBinder() : null));
                    data.writeString(processTag);
                    remote.transact(TRANSACTION_CREATEENGINE, data, reply, 0);
                    reply.readException();
                    engineId = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return engineId;
            }

            @Override
            public final int start(String engineTag, String initParams)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int status = -1;
                try {
                    data.writeInterfaceToken(ITEM_DESCRIPTOR);
                    data.writeString(engineTag);
                    // The engine tag is written first and the params second. TRANSACTION_START in
                    // onTransact reads them back in that order, so swapping either side would hand
                    // the service the params as the tag.
                    data.writeString(initParams);
                    remote.transact(TRANSACTION_START, data, reply, 0);
                    reply.readException();
                    status = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return status;
            }

            @Override
            public final int stop(String engineTag) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int status = -1;
                try {
                    data.writeInterfaceToken(ITEM_DESCRIPTOR);
                    data.writeString(engineTag);
                    remote.transact(TRANSACTION_STOP, data, reply, 0);
                    reply.readException();
                    status = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return status;
            }

            @Override
            public final int release(String engineTag) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int status = -1;
                try {
                    data.writeInterfaceToken(ITEM_DESCRIPTOR);
                    data.writeString(engineTag);
                    remote.transact(TRANSACTION_RELEASE, data, reply, 0);
                    reply.readException();
                    status = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return status;
            }

            @Override
            public final int cancel(String engineTag) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int status = -1;
                try {
                    data.writeInterfaceToken(ITEM_DESCRIPTOR);
                    data.writeString(engineTag);
                    remote.transact(TRANSACTION_CANCEL, data, reply, 0);
                    reply.readException();
                    status = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return status;
            }

            @Override
            public final String getInfo(String engineTag, int action)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                // Starts as the empty string but is replaced by readString on every normal return.
                // readString yields null if the service wrote null.
                String status = "";
                try {
                    data.writeInterfaceToken(ITEM_DESCRIPTOR);
                    data.writeString(engineTag);
                    data.writeInt(action);
                    remote.transact(TRANSACTION_GETINFO, data, reply, 0);
                    reply.readException();
                    status = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return status;
            }

        }

        /**
         * Returns null for a null binder. Returns the service's own Stub when queryLocalInterface
         * finds it under the descriptor, so callers in the same process skip parceling entirely.
         * Otherwise it wraps the binder in a Proxy whose calls cross processes.
         */
        public static IService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }

            IInterface iface = binder.queryLocalInterface(ITEM_DESCRIPTOR);
            if ((iface != null) && (iface instanceof IService)) {
                return (IService) iface;
            }

            return new IService.Stub.Proxy(binder);
        }

        /**
         * Dispatches an incoming call by its code. Each case verifies the interface token with
         * enforceInterface, which throws if the caller's token differs, and reads the arguments in
         * the Proxy's write order. It then calls the implementation and writes writeNoException
         * before the result, which is the order the Proxy's readException and readInt expect.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply,
                int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_CREATEENGINE: {
                    data.enforceInterface(ITEM_DESCRIPTOR);
                    String initParams = data.readString();
                    // The caller's listener arrives as a binder. IFacadeListener.Stub.asInterface
                    // gives the service the caller's own Stub when both share a process, otherwise
                    // a Proxy that sends each callback back across Binder. It gives null when the
                    // caller passed none.
                    IBinder iBinder = data.readStrongBinder();
                    IFacadeListener listener = IFacadeListener.Stub
                            .asInterface(iBinder);
                    // processTag is read after the binder because the Proxy wrote it after the
                    // binder. The config string arrives first, under the name initParams.
                    String processTag = data.readString();

                    int engineId = this.createEngine(initParams, listener,
                            processTag);
                    // writeNoException must come before the result, because the Proxy calls
                    // readException before readInt. If createEngine throws, neither of these
                    // writes happens here.
                    reply.writeNoException();
                    reply.writeInt(engineId);
                    return true;
                }

                case TRANSACTION_START: {
                    data.enforceInterface(ITEM_DESCRIPTOR);
                    String engineTag = data.readString();
                    String initParams = data.readString();
                    int status = this.start(engineTag, initParams);
                    reply.writeNoException();
                    reply.writeInt(status);
                    return true;
                }

                case TRANSACTION_STOP: {
                    data.enforceInterface(ITEM_DESCRIPTOR);
                    String engineTag = data.readString();
                    int status = this.stop(engineTag);
                    reply.writeNoException();
                    reply.writeInt(status);
                    return true;
                }

                case TRANSACTION_RELEASE: {
                    data.enforceInterface(ITEM_DESCRIPTOR);
                    String engineTag = data.readString();
                    int status = this.release(engineTag);
                    reply.writeNoException();
                    reply.writeInt(status);
                    return true;
                }

                case TRANSACTION_CANCEL: {
                    data.enforceInterface(ITEM_DESCRIPTOR);
                    String engineTag = data.readString();
                    int status = this.cancel(engineTag);
                    reply.writeNoException();
                    reply.writeInt(status);
                    return true;
                }

                case TRANSACTION_GETINFO: {
                    data.enforceInterface(ITEM_DESCRIPTOR);
                    String engineTag = data.readString();
                    // action is an int read after the tag, matching the Proxy's write order. This
                    // case's reply carries a string written with writeString, not an int.
                    int action = data.readInt();
                    String status = this.getInfo(engineTag, action);
                    reply.writeNoException();
                    reply.writeString(status);
                    return true;
                }

                case INTERFACE_TRANSACTION: {
                    reply.writeString(ITEM_DESCRIPTOR);
                    return true;
                }
            }
            // Unknown codes fall through to Binder.onTransact, which handles the framework's own
            // codes and returns false for the rest.
            return super.onTransact(code, data, reply, flags);
        }
    }

    /**
     * create a instance of speech recognition engine 创建识别引擎
     * 
     * @param config
     *            a string used to config an engine
     * @param listener
     *            receives the engine callbacks
     * @param processTag
     *            tag of the calling process
     * @return the value returned by the service
     * @throws RemoteException
     *             if binder connect failed
     */
    public int createEngine(String config, IFacadeListener listener,
            String processTag) throws RemoteException;

    /**
     * start record using the specified engine 开始录音
     * 
     * @param engineTag
     *            the engine
     * @param params
     * @return the call status
     * @throws RemoteException
     *             if binder connect failed
     */
    public int start(String engineTag, String params) throws RemoteException;

    /**
     * stop the engine 停止录音
     * 
     * @param engineTag
     *            the engine
     * @return the call status
     * @throws RemoteException
     *             if binder connect failed
     */
    public int stop(String engineTag) throws RemoteException;

    /**
     * release the engine 释放引擎
     * 
     * @param engineTag
     *            the engine
     * @return the call status
     * @throws RemoteException
     *             if binder connect failed
     */
    public int release(String engineTag) throws RemoteException;

    /**
     * cancel the engine 取消引擎运行
     * 
     * @param engineTag
     *            the engine
     * @return the call status
     * @throws RemoteException
     *             if binder connect failed
     */
    public int cancel(String engineTag) throws RemoteException;

    /**
     * get some info 获取信息
     * 
     * @param engineTag
     *            the engine
     * @param action
     *            THE command
     * @return some info
     * @throws RemoteException
     *             if binder connect failed
     */
    public String getInfo(String engineTag, int action) throws RemoteException;
}
