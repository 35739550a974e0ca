package com.galsator.library.wybus;

import android.os.Handler;
import android.os.Message;

/**
 * An abstract event handler for connection events.
 * {@link #onConnectionEstablished(WyConnection)},
 * {@link #onConnectionClosed(WyConnection)}, and {@link #onConnectionLost(WyConnection)}
 * should be defined by the user of this class.
 *
 */
public abstract class ConnectionEventsHandler {
	/**
	 * These only need to differ from each other, because messages never reach a real Handler or
	 * Looper.
	 */
	private static final int WHAT_CONNECTION_ESTABLISHED = 0;
	private static final int WHAT_CONNECTION_CLOSED = 1;
	private static final int WHAT_CONNECTION_LOST = 2;
	
	/**
	 * Dispatches on msg.what and casts obj to WyConnection. An unknown what returns false and
	 * calls nothing.
	 */
	private final Handler.Callback callback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			boolean retval;
			switch(msg.what) {
				case WHAT_CONNECTION_ESTABLISHED:
					onConnectionEstablished((WyConnection)msg.obj);
					retval = true;
					break;
				case WHAT_CONNECTION_CLOSED:
					onConnectionClosed((WyConnection)msg.obj);
					retval = true;
					break;
				case WHAT_CONNECTION_LOST:
					onConnectionLost((WyConnection)msg.obj);
					retval = true;
					break;
				default:
					retval = false;
					break;
			}
			return retval;
		}
	};
	
	/**
	 * Delivers a "connection established" event directly to
	 * {@link #onConnectionEstablished(WyConnection)} on the calling thread.
	 * @param connection the connection that was established.
	 */
	public void sendConnectionEstablished(WyConnection connection) {
		Message message = Message.obtain();
		message.what = WHAT_CONNECTION_ESTABLISHED;
		message.obj = connection;
		
		callback.handleMessage(message);
	}
	
	/**
	 * Delivers a "connection closed" event directly to
	 * {@link #onConnectionClosed(WyConnection)} on the calling thread.
	 * @param connection the connection that was closed.
	 */
	public void sendConnectionClosed(WyConnection connection) {
		Message message = Message.obtain();
		message.what = WHAT_CONNECTION_CLOSED;
		message.obj = connection;
		
		callback.handleMessage(message);
	}
	
	/**
	 * Delivers a "connection lost" event directly to
	 * {@link #onConnectionLost(WyConnection)} on the calling thread.
	 * @param connection the connection that was lost.
	 */
	public void sendConnectionLost(WyConnection connection) {
		Message message = Message.obtain();
		message.what = WHAT_CONNECTION_LOST;
		message.obj = connection;
		
		callback.handleMessage(message);
	}
	
	/**
	 * These run inside the send* call, so they block the sender, and any exception they throw
	 * reaches it.
	 */
	public abstract void onConnectionEstablished(WyConnection connection);
	public abstract void onConnectionClosed(WyConnection connection);
	public abstract void onConnectionLost(WyConnection connection);
}
