/*
 * Adapts a remote IEzVSPService binder to the KDCConnection interface, forwarding each call when a
 * service is set and otherwise returning a default. RemoteException is logged and swallowed in
 * every forwarding method except writeCommand, which rethrows it. Callbacks from the service are
 * handed to two HandlerThreads. Connection-state changes are queued without waiting. Each received
 * data buffer is posted to the data thread, and the calling binder thread blocks on a shared lock
 * condition until the listener has run. setService(null) and release clear both queues and wake
 * any blocked caller, and release also stops both threads.
 */
package pelvatia.kdc.sdk;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.util.Locale;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

class KDCServiceConnection implements KDCConnection {
	private final static String TAG = "KDCServiceConn";
	private IEzVSPService _service;
	private IEzVSPCallback _callback;
	private final static String VSP_STATE_THREAD_NAME = "VspStateThread";
	private final static String VSP_NOTIFY_THREAD_NAME = "VspNotifyThread";

	private HandlerThread _connHandlerThread;
	private HandlerThread _dataHandlerThread;
	private Handler _connHandler;
	private Handler _dataHandler;

	KDCServiceConnection(KDCConnectionObserver.ConnectionStateListenerEx2 stateListener, KDCConnectionObserver.HandleDataListener dataListener, boolean textMode) {
		this._stateListenerEx2 = stateListener;
		this._dataListener = dataListener;

		_connHandlerThread = new HandlerThread(VSP_STATE_THREAD_NAME);
		_dataHandlerThread = new HandlerThread(VSP_NOTIFY_THREAD_NAME);
		_connHandlerThread.start();
		_dataHandlerThread.start();
		_connHandler = new Handler(_connHandlerThread.getLooper());
		_dataHandler = new Handler(_dataHandlerThread.getLooper());

		// Called by the service over binder, so these methods run on binder threads, not on the
		// handler threads created above.
		_callback = new IEzVSPCallback.Stub() {
			@Override
			public void onConnectionChangedEx(final KDCDevice device, final int state) throws RemoteException {
				// The enabled flag and listener are checked when the runnable runs, not when it is
				// posted, so disabling the listener also suppresses changes already queued; the
				// third argument is always null here.
				_connHandler.post(new Runnable() {
					@Override
					public void run() {
						if (_stateListenerEx2 != null && _isConnectionListenerEnabled) {
							_stateListenerEx2.onConnectionChangedEx(device, state, null);
						}
					}
				});
			}

			@Override
			public void onHandleReceivedData(final byte[] buf, final int length) throws RemoteException {
				if (LogUtils.isDebugCategoryEnabled(KDCConstants.DebugCategory.KDC_SERVICE)) {
					for (int i = 0; i < length; i++) {
						Log.d(TAG, String.format(Locale.US, "onHandleReceivedData : [%d][%d:0x%x]", i, buf[i], buf[i]));
					}
				}
				// The lock is taken before posting so the runnable cannot signal before this
				// thread is waiting: await releases the lock, which lets run acquire it; without
				// this order the signal could be lost and the binder thread would hang.
				_lock.lock();
				try {
					boolean isOk = _dataHandler.post(new Runnable() {
						@Override
						public void run() {
							_lock.lock();
							try {
								if (_dataListener != null && _isDataListenerEnabled) {
									_dataListener.onHandleReceivedData(buf, length);
								}
								// Signals even when the listener is null or disabled, so the
								// waiting binder thread is released in every case.
								_handledCond.signalAll();
							} finally {
								_lock.unlock();
							}
						}
					});
					// Block the binder thread until the data handler has delivered this buffer
					if (isOk) {
						// Handler.post returns false once the looper is quitting, and then nothing
						// would ever signal, so the wait is skipped; any signalAll, including
						// those from setService(null) and release, ends the wait.
						_handledCond.await();
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				} finally {
					_lock.unlock();
				}
			}
		};
	}

	@Override
	public void setService(String packName, IBinder binderService) {
		// The old callback is unregistered only while its binder is still alive, so no call is
		// made into a dead process.
		if (_service != null && _service.asBinder().isBinderAlive()) {
			try {
				this._service.unregisterCallback(_callback);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		if (binderService != null) {
			this._service = IEzVSPService.Stub.asInterface(binderService);
			try {
				this._service.registerCallback(packName, _callback);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			LogUtils.LOGD(KDCConstants.DebugCategory.KDC_SERVICE, TAG, "setService with null");
			_service = null;
			// Drops queued state changes so nothing is delivered for the detached service.
			if (_connHandler != null) {
				_connHandler.removeCallbacksAndMessages(null);
			}
			try {
				// The data queue is cleared under the lock, and signalled, so a binder thread
				// blocked above returns instead of waiting on a runnable that was just removed.
				_lock.lock();
				if (_dataHandler != null) {
					_dataHandler.removeCallbacksAndMessages(null);
				}
				_handledCond.signalAll();
			} finally {
				_lock.unlock();
			}
		}
	}

	@Override
	public KDCDevice getDevice() {
		if (this._service != null) {
			try {
				return this._service.getDevice();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	@Override
	public void start() {

		if (this._service != null) {
			try {
				this._service.start();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean connect(KDCDevice device) {
		if (this._service != null) {
			try {
				return this._service.connect(device);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	@Override
	public void stop(final boolean returnPort) {
		if (this._service != null) {
			try {
				this._service.stop(returnPort);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean isConnected() {
		if (this._service != null) {
			try {
				return this._service.isConnected();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	@Override
	public void release() {
		LogUtils.LOGD(KDCConstants.DebugCategory.KDC_SERVICE, TAG, "release");
		// Detaches first so no new callbacks are registered, then tears down the threads.
		setService(null, null);
		this._dataListener = null;

		if (_connHandler != null) {
			_connHandler.removeCallbacksAndMessages(null);
		}
		if (_connHandlerThread != null && _connHandlerThread.isAlive()) {
			_connHandlerThread.interrupt();
			_connHandlerThread.quit();
		}
		// After the data thread quits, later posts return false, so onHandleReceivedData no longer
		// blocks; holding the lock here means a concurrent caller is either already waiting and
		// gets signalled, or posts after quit.
		_lock.lock();
		try {
			if (_dataHandler != null) {
				_dataHandler.removeCallbacksAndMessages(null);
			}
			if (_dataHandlerThread != null && _dataHandlerThread.isAlive()) {
				_dataHandlerThread.interrupt();
				_dataHandlerThread.quit();
			}
			_handledCond.signalAll();
		} finally {
			_lock.unlock();
		}
	}

	@Override
	public boolean isSecureSocket() {
		if (_service != null) {
			try {
				return this._service.isSecureSocket();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	@Override
	public void enableSecureSocket(boolean enable) {
		if (_service != null) {
			try {
				this._service.enableSecureSocket(enable);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean writeCommand(byte[] cmd, long delay) throws RemoteException {
		boolean result = false;
		if (this._service != null) {
			try {
				result = this._service.writeCommand(cmd, delay);
			} catch (RemoteException remoteEx) {
				throw remoteEx;
			}
		}

		return result;
	}

	@Override
	public boolean isWakeupNeeded() {
		return true;
	}

	@Override
	public void enableConnectionStateListener(boolean enable) {
		_isConnectionListenerEnabled = enable;
	}

	@Override
	public void enableHandleDataListener(boolean enable) {
		_isDataListenerEnabled = enable;
	}

	private KDCConnectionObserver.HandleDataListener _dataListener;
	private KDCConnectionObserver.ConnectionStateListenerEx2 _stateListenerEx2;

	/**
	 * Shared by the binder callback, the data runnable, setService(null) and release; the
	 * condition is signalled once per delivered buffer.
	 */
	private final ReentrantLock _lock = new ReentrantLock();
	private final Condition _handledCond = _lock.newCondition();

	/**
	 * Volatile because these are written on the caller's thread and read on the handler threads.
	 */
	private volatile boolean _isConnectionListenerEnabled = true;
	private volatile boolean _isDataListenerEnabled = true;

	@Override
	public KDCDeviceInfo getCachedKDCDeviceInfo() {
		if (_service != null) {
			try {
				return _service.getCachedKDCDeviceInfo();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	@Override
	public void setCachedKDCDeviceInfo(KDCDeviceInfo deviceInfo) {
		if (_service != null) {
			try {
				_service.setCachedKDCDeviceInfo(deviceInfo);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void setHandleDataListener(KDCConnectionObserver.HandleDataListener listener) {
		_dataListener = listener;
	}

}
