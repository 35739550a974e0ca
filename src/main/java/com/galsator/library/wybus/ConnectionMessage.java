/*
 * Tracks one sent transfer message by its number, with a deadline, and reports its outcome to a
 * handler. setup() stores the message and handler and fixes the deadline from the shared timeout.
 * hasTimedOut, sendTimeout and sendReceived then work on that stored state.
 */
package com.galsator.library.wybus;

public class ConnectionMessage {
	public final int messageNumber;
	public TransferMessage transferMessage;
	
	private TransferMessageHandler transferMessageHandler;
	private long nanoTimeTimeout;	
	
	static final private long DEFAULT_TIMEOUT_NS = 5000L * 1000L * 1000L; // 5 seconds
	/**
	 * Shared by all instances; setTimeout changes only the deadlines computed by later setup
	 * calls.
	 */
	static private long mTimeout = DEFAULT_TIMEOUT_NS;
	
	
	public ConnectionMessage(int messageNumber) {
		this.messageNumber = messageNumber;
	}
	
	public void setup(TransferMessage transferMessage, TransferMessageHandler messageHandler) {
		this.transferMessage = transferMessage;
		this.transferMessageHandler = messageHandler;
		this.nanoTimeTimeout = System.nanoTime() + mTimeout;
	}

	/**
	 * The value of now must come from System.nanoTime so that it uses the same clock as the
	 * deadline.
	 */
	public boolean hasTimedOut(long now) {
		return (now >= nanoTimeTimeout);
	}
	
	public void sendTimeout() {
		// Without a handler, the notification is dropped.
		if (transferMessageHandler != null)
			transferMessageHandler.sendTransferMessageTimeout(transferMessage);
	}

	public void sendReceived() {
		if (transferMessageHandler != null)
			transferMessageHandler.sendTransferMessageReceived(transferMessage);
	}
	
	public static void setTimeout(long timeoutNanoseconds) {
		mTimeout = timeoutNanoseconds;
	}
	
	
}
