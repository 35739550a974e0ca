package com.galsator.library.wybus;

import android.os.AsyncTask;
import android.util.Log;

import com.galsator.application.bluemeter.App;
import com.galsator.library.wybus.devices.WyBusDevice;

import java.io.IOException;
import java.util.LinkedList;

/**
 * Base destination for port. A port routes the messages, it knows which 
 * connection has to be open to communicate with a device.
 */
public abstract class WyPort 
{
	// the connection list
	private LinkedList<WyConnection> mConnections = new LinkedList<WyConnection>();
	
	// list of all connected devices
	private LinkedList<WyBusDevice> mConnectedDevices = new LinkedList<WyBusDevice>();
	
	// list of all connected base devices
	private LinkedList<WyBusDevice> mConnectedBaseDevices = new LinkedList<WyBusDevice>();
	
	// a reference for the event handler for connections
	protected final ConnectionEventsHandler mConnectionEventsHandler;
	
    /**
     * These are single result and flag fields per port, so only one sendMessageAndWait call can be
     * in progress at a time.
     */
    private TransferMessage mSendAndWaitMessage = null;
    private boolean mSendAndWaitBlock;
    /**
     * This handler is called on answer or timeout, and it ends the polling loop in
     * sendMessageAndWait.
     */
    private final TransferMessageHandler mSendAndWaitTransferMessageHandler = new TransferMessageHandler()
    {
        @Override
        public void onMessageTimeout(TransferMessage transferMessage) 
        {
        	// release the block and return null
        	mSendAndWaitMessage = null;
        	// The result is set before the flag is cleared, so the waiting loop returns the value
        	// from this callback.
        	mSendAndWaitBlock = false;
        	l("Message has timed out");
        }
        
        @Override
        public void onMessageReceived(TransferMessage transferMessage) 
        {
        	// release the block and return answer
            l("send and wait handler onMessageReceived() - waiting for lock");
        	// The answer is stored before the block is released.
        	mSendAndWaitMessage = transferMessage;
        	mSendAndWaitBlock = false;
        	l("Message received");
        }        

        @Override
        protected void postMessageHandling(TransferMessage transferMessage)
        {
        	// Not recycled: sendMessageAndWait hands the message back, and its caller recycles it.
        }
    };	
	
	/**
	 * Constructor
	 * @param events the callbacks to send connection status events
	 */
	public WyPort(ConnectionEventsHandler events) 
	{
		mConnectionEventsHandler = events;
	}

    /**
     * set a dedicated target id address
     * @param device ID device to set the address for
     */
    private void setAddress(WyBusDevice device) 
    {
        // Addresses 0 and 255 never trigger an address change message.
        if ((device.getAddress() == 0) || (device.getAddress() == 255))
        {
            l("Will not send device address change message for " + device.getAddress());
        }
        else
        {
            l("Setting address for " + device.getShortString() + " to " + device.getAddress());
            TransferMessage tfmSetAddress = TransferMessage.obtain();
            tfmSetAddress.setupSetAddressBySerialNumber(device);
            sendMessageWithNoAnswer(tfmSetAddress);
    	}
    }
	
    /**
     * connect a new device. A device that is already connected is ignored.
     * @param deviceToConnect device to connect to with address information
     * @param asyncTask
     * @throws IOException
     */
	public void connectDevice(WyBusDevice deviceToConnect, AsyncTask asyncTask) 
        throws IOException 
	{
		l("Connecting new device " + deviceToConnect.getShortString() + " @" + deviceToConnect.getMacAddress() + " - address " + deviceToConnect.getAddress());
		
		// step 1: check, if we have such a device that is open
		for(WyBusDevice connectedDevice : mConnectedDevices)
		{
			// The check uses equals(). An already connected device causes no new connection and no
			// address message.
			if (connectedDevice.equals(deviceToConnect))
			{
				w("Device " + connectedDevice.getShortString() + " is already connected"); 
				return;
			}
		}

		// step 2: check, if the base device of this device is open
		for(WyBusDevice connectedBaseDevice : mConnectedBaseDevices)
		{
			// The base device already has a connection, so this device shares it and no new
			// connection is opened.
			if (connectedBaseDevice.equals(deviceToConnect.getBaseDevice()) == true)
			{
				l("Base device " + deviceToConnect.getBaseDevice().getShortString() + " is already connected"); 
		
				mConnectedDevices.add(deviceToConnect);
				// The address message goes to the base device, the same as in step 3.
				setAddress(connectedBaseDevice);
				return;
			}
		}

		// step 3: device was not open 
		// open new connection with the device
		l("Device not yet connected -> connecting"); 
		
		// get a new connection and open it
		WyConnection newConnection = getNewConnection();
		// connect() runs before any list is updated. If it throws IOException, the port's lists
		// stay unchanged.
		newConnection.connect(deviceToConnect.getBaseDevice(), asyncTask); 
		
		// add it to the list of current connections and connected devices
		mConnections.add(newConnection);
		mConnectedDevices.add(deviceToConnect);
		mConnectedBaseDevices.add(deviceToConnect.getBaseDevice());
		setAddress(deviceToConnect.getBaseDevice());
		
		l("Connection established " + deviceToConnect.getShortString() + " via " + deviceToConnect.getBaseDevice().getShortString());
	}
	
    /**
     * send a message to the device over the connection of its base device.
     * @param tfmToSend Transfer message to send to the correct device
     * @param mh Message handler to return message receipt events
     */
	public synchronized void sendMessage(TransferMessage tfmToSend, TransferMessageHandler mh)
	{
		// check for the device, if he is connected
		if (mConnectedDevices.contains(tfmToSend.getWyBusDevice()))
		{
			// send to the connection of its base device
			for(WyConnection connection : mConnections)
			{
				// The first connection whose base device matches is used. connectDevice opens only
				// one connection per base device.
				if (connection.mBaseDevice.equals(tfmToSend.getWyBusDevice().getBaseDevice()) == true)
				{
					connection.sendMessage(tfmToSend, mh);
					return;
				}
			}
		}
		// This point is reached if the device is not connected or no connection matches. The
		// message is dropped and its handler, if any, is told that it timed out.
		w("Cannot send message, device " + tfmToSend.getWyBusDevice().getShortString() + " not connected.");
		if (mh != null)
			mh.sendTransferMessageTimeout(tfmToSend);
	}
	
    /**
     * send a padding message to the device addressed, not containing any sensible data.
     * @param deviceToWakeUp device to send the padding message to
     */
	public synchronized void sendPaddingMessage(WyBusDevice deviceToWakeUp)
	{
		// check for the device, if he is connected
		for(WyBusDevice connectedDevice : mConnectedDevices)
		{
			if (connectedDevice.equals(deviceToWakeUp) == true)
			{
				// send to the connection of its base device
				for(WyConnection connection : mConnections)
				{
					if (connection.mBaseDevice.equals(deviceToWakeUp.getBaseDevice()) == true)
					{
						connection.sendPaddingMessage(deviceToWakeUp);
						return;
					}
				}
			}
				
		}
	}
	
    /**
     * check timeouts. must be used in a loop
     */
	public void checkMessageTimeouts()
	{
		for(WyConnection connection : mConnections)
		{
			// check all connections for timeout
			connection.checkMessageTimeouts();
		}
	}
	
    /**
     * Send a message and block until it is answered or has timed out.
     * @param tfmToSend Transfer message object with destination to send to
     * @return the answer, or null on timeout
     */
	public TransferMessage sendMessageAndWait(TransferMessage tfmToSend) 
	{
		// The flag is set before sending, so an answer that arrives before the loop starts still
		// ends it.
		mSendAndWaitBlock = true;
		sendMessage(tfmToSend, mSendAndWaitTransferMessageHandler);
		
		// The padding message is sent only when the long message format is in use.
		if (App.isUsingShortMessageFormat() == false)
		{
			sendPaddingMessage(tfmToSend.getWyBusDevice());
		}

		// Block this method until the call is returned
		while (mSendAndWaitBlock)
		{
			// This loop drives the timeout checks itself. The 10 ms sleep limits CPU use, and
			// interrupts are only printed.
			checkMessageTimeouts();
			try {
				// small sleep time to avoid unnecessary cpu load
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		// message was returned, return it
		return mSendAndWaitMessage;
	}

    /**
     * same as class.sendMessageAndWait, but retries for some times
     * @param tfmToSend Transfer message object with destination to send to
     * @param retryCount number of attempts
     * @return the answer, or null if no answer was received
     */
	public TransferMessage sendMessageAndWait(TransferMessage tfmToSend, int retryCount) 
	{
		// If retryCount <= 0, no attempt is made and the method logs a warning and returns null.
		TransferMessage answerMessage = null;
		// retry to send the message
		for (int attempt=0; attempt<retryCount; attempt++)
		{
			// The same TransferMessage object is resent on every attempt.
			answerMessage = sendMessageAndWait(tfmToSend);
			
			// if there is an answer, return with this answer
			if (answerMessage != null)
				return answerMessage;
		}
		
		// tried retryCount, but no answer
		w("Did not receive answer for transfer message after %d retries", retryCount);
		return null;
	}
	
    /**
     * used to send a message without a message handler.
     * @param tfmToSend Transfer message data to send
     */
	public void sendMessageWithNoAnswer(TransferMessage tfmToSend)
	{
		// aggregate this method to the typical send message
		sendMessage(tfmToSend, null);
	}
	
    /**
     * create a new connection for this port
     */
	protected abstract WyConnection getNewConnection();

    /**
     * disconnect from all devices 
     */
	public void disconnectAllDevices()
	{
		// Every connection is disconnected before all three lists are cleared.
		for(WyConnection connection : mConnections)
		{
			connection.disconnect();
		}
		mConnectedDevices.clear();
		mConnectedBaseDevices.clear();
		mConnections.clear();
	}
	
	/**
	 * This returns the port's live list, so changes by the caller affect the port.
	 */
	public LinkedList<WyBusDevice> getListOfConnectedDevices()
	{
		return mConnectedDevices;
	}

	public LinkedList<WyBusDevice> getListOfConnectedBaseDevices()
	{
		return mConnectedBaseDevices;
	}
	
    private static void l(String msg) 
    {
        Log.i("WyPort", msg);
    }
    
    private static void w(String msg, Object...prms) 
    {
        // The message goes through String.format, so a literal % in msg must be written as %%.
        Log.w("WyPort", String.format(msg, prms));
    }
}
