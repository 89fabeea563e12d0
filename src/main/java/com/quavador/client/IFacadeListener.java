/*
 * Carries speech-recognition callbacks across Android Binder, so that an engine in one process can
 * report events to a listener in another. A caller holding an IBinder gets an IFacadeListener from
 * Stub.asInterface. That is the Stub object itself when it lives in the same process, and
 * otherwise a Proxy that flattens each call into a Parcel and sends it with transact. The
 * receiving Stub's onTransact matches the transaction code, reads the arguments back in the order
 * they were written, and calls the subclass's implementation. For each method, the Proxy's writes
 * and onTransact's reads must stay in step, using the shared descriptor and transaction codes.
 */
package com.quavador.client;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.speech.SpeechReadyInfo;

import java.util.Map;

/**
 * <b>功能：</b>
 * <ol>
 * <li>用于通知结果和回调引擎各个阶段的事件</li>
 * </ol>
 * <b>API说明：</b>
 * <ol>
 * <li>{@link #onInit(int)}：通知初始化状态</li>
 * <li>{@link #onEndOfSpeech()}：监听录音结束</li>
 * <li>{@link #onError(AIError)}：监听引擎运行中发生的错误信息</li>
 * <li>{@link #onResult(AIResult)}：监听识别引擎返回的一次结果</li>
 * <li>{@link #onReadyForSpeech(SpeechReadyInfo)}：监听引擎准备好接收语音</li>
 * <li>{@link #onRmsChanged(float)}：监听录音音量的变化</li>
 * <li>{@link #onBufferReceived(byte[], long)}：监听录音数据</li>
 * <li>{@link #onEvent(int, java.util.Map)}: 监听从引擎返回的一些事件</li>
 * </ol>
 * 
 */
public interface IFacadeListener extends IInterface {
	/**
	 * Binder-side base class; subclasses implement the callbacks.
	 * 
	 */
	public static abstract class Stub extends Binder implements IFacadeListener {
		static final class Proxy implements IFacadeListener {
			private IBinder remote;

			Proxy(IBinder binder) {
				remote = binder;
			}

			public final IBinder asBinder() {
				return remote;
			}

			public final void onInit(int status) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(ITEM_DESCRIPTOR);
					data.writeInt(status);
					remote.transact(TRANSACTION_init, data, reply, 0);
					reply.readException();
				} finally {
					// Both parcels come from a pool via obtain and are handed back in finally, so
					// they are recycled even when transact or readException throws.
					reply.recycle();
					data.recycle();
				}
			}

			public final void  onError(AIError error) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(ITEM_DESCRIPTOR);
					// A leading int marks presence: 1 followed by the parcelled error, or 0 alone
					// for null. onTransact reads this flag before deciding whether to call
					// AIError.CREATOR, so a null error arrives as null.
					if (error != null) {
						data.writeInt(1);
						error.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					remote.transact(TRANSACTION_onError, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public final void onResult(AIResult result) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(ITEM_DESCRIPTOR);
					if (result != null) {
						data.writeInt(1);
						result.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					remote.transact(TRANSACTION_onResult, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public final void onReadyForSpeech(SpeechReadyInfo readyInfo) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(ITEM_DESCRIPTOR);
					if(readyInfo != null) {
						data.writeInt(1);
						readyInfo.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					remote.transact(TRANSACTION_onReadyForSpeech, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public final void onBeginningOfSpeech() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(ITEM_DESCRIPTOR);
					remote.transact(TRANSACTION_onBeginningOfSpeech, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public final void onEndOfSpeech() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(ITEM_DESCRIPTOR);
					remote.transact(TRANSACTION_onEndOfSpeech, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public final void onRmsChanged(float rms) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(ITEM_DESCRIPTOR);
					data.writeFloat(rms);
					remote.transact(TRANSACTION_onRmsChanged, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public final void onBufferReceived(byte[] buffer, long len) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(ITEM_DESCRIPTOR);
					// writeByteArray records the array's length and contents, or a null marker,
					// and len travels separately as a long. onTransact reads them back in this
					// order with createByteArray and readLong.
					data.writeByteArray(buffer);
					data.writeLong(len);
					remote.transact(TRANSACTION_onBufferReceived, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}

			}

			public final void onEvent(int type, Map event) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(ITEM_DESCRIPTOR);
					data.writeInt(type);
					// writeMap flattens the keys and values with Parcel's generic value writer, so
					// they must be types Parcel can write. onTransact rebuilds the map as a
					// HashMap.
					data.writeMap(event);
					remote.transact(TRANSACTION_onEvent, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}

		/**
		 * attachInterface registers this object under the descriptor. That lets
		 * queryLocalInterface in asInterface return it directly to callers in the same process,
		 * instead of wrapping it in a Proxy.
		 */
		public Stub() {
			attachInterface(this, ITEM_DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		/**
		 * Turns a raw binder into a usable listener. A null binder gives null. A binder whose
		 * queryLocalInterface finds an IFacadeListener under the descriptor is the local Stub, and
		 * it is returned as is, so calls are plain method calls. Any other binder is wrapped in a
		 * new Proxy that marshals the calls.
		 */
		public static IFacadeListener asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}
			IInterface iface = binder.queryLocalInterface(ITEM_DESCRIPTOR);
			if ((iface != null) && (iface instanceof IFacadeListener)) {
				return ((IFacadeListener)iface);
			}
				return new Proxy(binder);
		}

		/**
		 * Runs on the receiving side for each incoming transaction. Each case first checks the
		 * interface token with enforceInterface, which throws if the caller wrote a different
		 * descriptor. It then reads the arguments in the Proxy's write order, calls the
		 * implementation, and writes writeNoException so that the Proxy's readException returns
		 * normally.
		 */
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			switch (code) {
				case TRANSACTION_init: {
					data.enforceInterface(ITEM_DESCRIPTOR);
					int status = data.readInt();
					this.onInit(status);
					reply.writeNoException();
					return true;
				}

				case TRANSACTION_onError: {
					data.enforceInterface(ITEM_DESCRIPTOR);
					AIError error;
					if (0 != data.readInt())
						error = (AIError) AIError.CREATOR.createFromParcel(data);
					else {
						error = null;
					}
					this.onError(error);
					reply.writeNoException();
					return true;
				}

				case TRANSACTION_onResult: {
					data.enforceInterface(ITEM_DESCRIPTOR);
					AIResult result;
					if (0 != data.readInt())
						result = (AIResult) AIResult.CREATOR.createFromParcel(data);
					else {
						result = null;
					}
					this.onResult(result);
					reply.writeNoException();
					return true;
				}

				case TRANSACTION_onReadyForSpeech: {
					data.enforceInterface(ITEM_DESCRIPTOR);
					SpeechReadyInfo info;
					if (0 != data.readInt())
						info = (SpeechReadyInfo) SpeechReadyInfo.CREATOR.createFromParcel(data);
					else {
						info = null;
					}
					this.onReadyForSpeech(info);
					reply.writeNoException();
					return true;
				}

				case TRANSACTION_onBeginningOfSpeech: {
					data.enforceInterface(ITEM_DESCRIPTOR);
					this.onBeginningOfSpeech();
					reply.writeNoException();
					return true;
				}

				case TRANSACTION_onEndOfSpeech: {
					data.enforceInterface(ITEM_DESCRIPTOR);
					this.onEndOfSpeech();
					reply.writeNoException();
					return true;
				}

				case TRANSACTION_onRmsChanged: {
					data.enforceInterface(ITEM_DESCRIPTOR);
					float rms = data.readFloat();
					this.onRmsChanged(rms);
					reply.writeNoException();
					return true;
				}

				case TRANSACTION_onBufferReceived: {
					data.enforceInterface(ITEM_DESCRIPTOR);
					// createByteArray reads the length-prefixed array written by writeByteArray
					// and returns null if null was sent. len is read after it because the Proxy
					// wrote it after it.
					byte[] buffer = data.createByteArray();
					long len = data.readLong();
					this.onBufferReceived(buffer, len);
					reply.writeNoException();
					return true;

				}
				case TRANSACTION_onEvent: {
					data.enforceInterface(ITEM_DESCRIPTOR);
					int type = data.readInt();
					// readHashMap needs a class loader to rebuild any Parcelable or Serializable
					// values in the map. The loader of this Stub's runtime class is used, so such
					// value classes must be reachable from it.
					Map info = data.readHashMap(getClass().getClassLoader());
					this.onEvent(type, info);
					reply.writeNoException();
					return true;
				}
				// INTERFACE_TRANSACTION is the Binder framework's query for the interface name.
				// Replying with the descriptor tells the caller which interface this binder
				// implements.
				case INTERFACE_TRANSACTION: {
					reply.writeString(ITEM_DESCRIPTOR);
					return true;
				}
			}
			// Codes not handled above go to Binder.onTransact, which handles the framework's own
			// codes and returns false for unknown ones.
			return super.onTransact(code, data, reply, flags);
		}
	}

	/**
	 * Called to notify the client of the current status. </br></br>
	 * 通知当前调用状态。</br></br>
	 * 
	 * @param status
	 *            the status code.
	 * @throws RemoteException
	 */
	public abstract void onInit(int status) throws RemoteException;
	
	/**
	 * Called when an error occurs during speech recognition. </br></br>
	 * 识别过程中出现错误时调用。
	 * 
	 * @param error
	 *            the error.
	 * @throws RemoteException
	 */
	public abstract void  onError(AIError error) throws RemoteException;
	
	/**
	 * Called with a recognition result.</br></br>
	 * 
	 * 返回识别结果时调用。
	 * 
	 * @param result
	 *            the recognition result.
	 * @throws RemoteException
	 */
	public abstract void  onResult(AIResult result) throws RemoteException;

	/**
	 * Called when the engine is ready for the user to start
	 * speaking.</br></br>
	 * 
	 * 当引擎准备好用户开始说话后调用。
	 * 
	 * @param readyInfo
	 *            the ready message.
	 * @throws RemoteException
	 */
	public abstract void  onReadyForSpeech(SpeechReadyInfo readyInfo)
			throws RemoteException;

	/**
	 * Called after the user starts speaking.</br></br>
	 * 
	 * 在用户开始说话之后调用。
	 * 
	 * @throws RemoteException
	 */
	public abstract void  onBeginningOfSpeech() throws RemoteException;

	/**
	 * Called after the user stops speaking.</br></br>
	 * 
	 * 在用户停止说话之后调用。
	 * 
	 * @throws RemoteException
	 */
	public abstract void  onEndOfSpeech() throws RemoteException;

	/**
	 * Called when the sound level of the audio stream has changed.</br></br>
	 * 
	 * 当音频流的音量发生改变后调用。
	 * 
	 * @param rmsdB
	 *            the new sound level.
	 * @throws RemoteException
	 */
	public abstract void  onRmsChanged(float rmsdB) throws RemoteException;

	/**
	 * Receives recorded bytes together with a length value. Across processes, the array and len
	 * arrive as two separate values, exactly as the Proxy wrote them.
	 */
	public abstract void  onBufferReceived(byte[] buffer, long len) throws RemoteException;

	/**
	 * Receives an engine event as an int type and a map of details. Across processes, the map
	 * arrives as a HashMap rebuilt by onTransact.
	 */
	public abstract void  onEvent(int type, Map event) throws RemoteException;

	/**
	 * A unique descriptor for the interface IFacadeListener.
	 */
	static final String ITEM_DESCRIPTOR = "com.quavador.client.IFacadeListener";

	/**
	 * Transaction codes start at IBinder.FIRST_CALL_TRANSACTION and count up by one per method.
	 * Proxy and Stub find each other's calls only through these numbers, so both processes must
	 * use the same table. Reordering or inserting entries changes which method a given code
	 * reaches.
	 */
	static final int TRANSACTION_init = IBinder.FIRST_CALL_TRANSACTION + 0;
	static final int TRANSACTION_onError = IBinder.FIRST_CALL_TRANSACTION + 1;
	static final int TRANSACTION_onResult = IBinder.FIRST_CALL_TRANSACTION + 2;
	static final int TRANSACTION_onReadyForSpeech = IBinder.FIRST_CALL_TRANSACTION + 3;
	static final int TRANSACTION_onBeginningOfSpeech = IBinder.FIRST_CALL_TRANSACTION + 4;
	static final int TRANSACTION_onEndOfSpeech = IBinder.FIRST_CALL_TRANSACTION + 5;
	static final int TRANSACTION_onRmsChanged = IBinder.FIRST_CALL_TRANSACTION + 6;
	static final int TRANSACTION_onBufferReceived = IBinder.FIRST_CALL_TRANSACTION + 7;
	static final int TRANSACTION_onEvent = IBinder.FIRST_CALL_TRANSACTION + 8;
}
