package com.galsator.application.bluemeter;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.galsator.library.wybus.ConnectionEventsHandler;
import com.galsator.library.wybus.OpCode;
import com.galsator.library.wybus.SubOpCode;
import com.galsator.library.wybus.TransferMessage;
import com.galsator.library.wybus.WyConnection;
import com.galsator.library.wybus.bluetooth.BluetoothPort;
import com.galsator.library.wybus.devices.DEVICE_ID;
import com.galsator.library.wybus.devices.DeviceDatabase;
import com.galsator.library.wybus.devices.WyBusDevice;

/**
 * Class for the AsyncTask to establish a new connection to a bluetooth device.
 * <p>
 * This class provides a connection to an already paired bluetooth device.
 * </p>
 * The bluetooth device is connected to wybus and then additional information is asked
 * (BusAddress, Serialnumber, Device Type and so on)
 * Once all data is gathered, the {@link WyBusDeviceScanner.DeviceScannerEvents#onDeviceAdded()} event is called.
 * Different {@link AlertDialog} which inform the user about the current progress of the pairing
 * process are shown as well. After pairing process the device is removed from the connection
 * management {@link BluetoothPort}
 */
class WyBusDeviceScanner extends AsyncTask<BluetoothDevice, Integer, Integer> 
{
	private BluetoothPort mBluetoothPort;
	private DeviceDatabase mDeviceDatabase;
	private DeviceScannerEvents mCallback;
	private Activity mActivity;
	
	private String mSerialNumber;
	private String mMacAddress;
	private String mName;
	private DEVICE_ID mDeviceId;
	
	/**
	 * Any value other than RESULT_OK or RESULT_UNSUPPORTED_DEVICE, including
	 * RESULT_TRANSFER_ERROR, shows the pairing-failed dialog.
	 */
	private final int RESULT_ERROR = 0;
	private final int RESULT_OK = 1;
	private final int RESULT_UNSUPPORTED_DEVICE = 2;
	private final int RESULT_TRANSFER_ERROR = 3;
	
	private final AlertDialog mPairingAlertDialog;
	private final AlertDialog mPairingFailedAlertDialog;
	
	private final ConnectionEventsHandler mConnectionEventsHandler = new ConnectionEventsHandler() 
	{
		@Override
		public void onConnectionEstablished(WyConnection connection)
		{
			log("Connection established");
		}
		
		@Override
		public void onConnectionClosed(WyConnection connection)
		{
			log("Connection closed");				
		}
		
		@Override
		public void onConnectionLost(WyConnection connection)
		{
			logWarning("Connection lost");
		}
	};
	
	/**
	 * This interface has to be implemented by all classes which want to be notified of a device has been added to wybus
	 */
	public interface DeviceScannerEvents
	{
		/**
		 * Is called in the UI-Thread.<br>
		 * The newly added device is in the device database but isn't connected at the moment
		 */
		public void onDeviceAdded();
	}
	
	/**
	 * Creates a new object of the WyBusDevice scanner. After creation the {@link #execute(BluetoothDevice...)} method has to be called
	 * to start the pairing process
	 * @param activity The activity which will be used for all informations to the user like Toast messages and Dialogs
	 * @param deviceDatabase The {@link DeviceDatabase} which will be used to add devices to wybus
	 * @param callback The callback object which will be used to communicate the device has been added
	 */
	public WyBusDeviceScanner(Activity activity, DeviceDatabase deviceDatabase, DeviceScannerEvents callback) 
	{	
		mActivity = activity;
		// The events handler only logs. Connection loss does not end the task; a failed send shows
		// up as a null reply or an exception.
		mBluetoothPort = new BluetoothPort(mConnectionEventsHandler);	
		mDeviceDatabase = deviceDatabase;
		mCallback = callback;
		

	    mPairingAlertDialog = 
	    		new AlertDialog.Builder(activity)
	    			.setTitle(R.string.manage_devices_pairing_progressbar_title)
	    			.setMessage(R.string.manage_devices_pairing_progressbar_message)
	    			.setNegativeButton(R.string.manage_devices_pairing_progressbar_cancel, 
	    					new DialogInterface.OnClickListener() 
	    					{
	    			            public void onClick(DialogInterface dialog, int which)
	    			            { 
	    			            	// cancel(false) does not interrupt doInBackground; the current
	    			            	// exchange runs to its end, then onCancelled runs instead of
	    			            	// onPostExecute.
	    			            	WyBusDeviceScanner.this.cancel(false);
	    			            }
				    		})
				    .setCancelable(false)
				    .create();
	    
	    mPairingFailedAlertDialog =  new AlertDialog.Builder(mActivity)
				.setTitle(R.string.manage_devices_pairing_fail_title)
				.setMessage(R.string.manage_devices_pairing_fail_message)
				.setPositiveButton(R.string.manage_devices_pairing_fail_button, new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						dialog.dismiss();						
					}
				})
				.create();
	}
	
	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();

	    mPairingAlertDialog.show();

	}
	
	@Override
	protected Integer doInBackground(BluetoothDevice... params)
	{
		// Stays RESULT_ERROR if any step throws before a result is set.
		Integer result = RESULT_ERROR;
		
		// Taken from a pool and recycled in finally. The variable is reassigned by each send, so
		// finally recycles whichever message it holds at the end.
		TransferMessage message = TransferMessage.obtain();
		
		// execute() must get at least one device; only the first is used.
		mMacAddress = params[0].getAddress();	
		mName = params[0].getName();
		
		/*
		 * The following code builds a wyBus-connection to the device. Then information from this 
		 * device is queried to check if the device supports the features of this specific 
		 * Bluebus-flavour-App and to get the serial number.
		 */
		try
		{
			log("Connect to selected device");
			WyBusDevice device = WyBusDevice.getEmptyDeviceFromMacAddress(mMacAddress);
			device.setAddress(255);
			mBluetoothPort.connectDevice(device, null);
			
			if(App.isUsingShortMessageFormat())
			{
				int serialNumber = 0;
				
				//read EEPROM that contains serial number in the new format.
				message.setup(device, OpCode.ReadEEPROM, SubOpCode.None, 2560  /*2048 + 0x200*/);
				message = mBluetoothPort.sendMessageAndWait(message, 3);
				serialNumber = serialNumber | (message.getIncomingData().data & 0x000000FF);
				message.setup(device, OpCode.ReadEEPROM, SubOpCode.None, 2560 + 256  /*2048 + 0x200 + 0x100*/);
				message = mBluetoothPort.sendMessageAndWait(message, 3);
				serialNumber = serialNumber | ((message.getIncomingData().data & 0x000000FF) << 8);
				message.setup(device, OpCode.ReadEEPROM, SubOpCode.None, 3072  /*2048 + 0x200 + 0x200*/);
				message = mBluetoothPort.sendMessageAndWait(message, 3);
				serialNumber = serialNumber | ((message.getIncomingData().data & 0x000000FF) << 16);
				
				if(serialNumber >= 10000 && serialNumber <= 269999)
				{
					// 10000..269999 maps to a letter A..Z plus four digits, e.g. 12345 gives
					// "A2345" and 269999 gives "Z9999".
					char letter = (char) (65 + (serialNumber / 10000) - 1);
					int digits = serialNumber % 10000;
					mSerialNumber = String.format("%c%04d", letter, digits);
					log("Serialnumber read:" + mSerialNumber);
				}
				else
				{
					// A null serial number makes onPostExecute ask the user for one before the
					// device is added.
					mSerialNumber = null;
					log("No serial number read ( " + serialNumber + "), manual intervention required");
				}
				
			}
			else
			{
				/*
				 * Standard procedure:
				 * 1) Reading serial number and bus address
				 * 2) Setting the bus address to a known value (100) by serial number
				 */
				log("Send readSerialNumberAndAddress message");
				message.setup(device, OpCode.SerialNumberHandling, SubOpCode.SerialNumber_ReadSerialNumberAndAddress, 0);
				message = mBluetoothPort.sendMessageAndWait(message, 3);
		
				if(message == null)
				{
					result = RESULT_TRANSFER_ERROR;
					return result;
				}
				
				mSerialNumber = TransferMessage.integerToSerialNumber(message.getIncomingData().data);
				log("Serial number: " + mSerialNumber);
			
				//serial number received, set address to a known value
				log("Change address to known value");
				WyBusDevice.setSerialNumber(device, mSerialNumber);
				// Messages that follow use this device object, so they go to address 100.
				device.setAddress(100);
				message.setupSetAddressBySerialNumber(device);						
				mBluetoothPort.sendMessageWithNoAnswer(message);
				
				//no answer is expected, so wait before sending the next message
				Thread.sleep(500);
			}
			
			log("Send readId message");
			message.setup(device, OpCode.ReadID, SubOpCode.None, 0);
			message = mBluetoothPort.sendMessageAndWait(message, 3);
			
			if(message == null)
			{
				result = RESULT_TRANSFER_ERROR;
				return result;
			}
			log("Read ID received");
			
			// The ID and the display unit are read separately and combined into mDeviceId.
			int readIdResult = message.getIncomingData().data;
			
			log(String.format("Read ID result: %08X", readIdResult));
			
			log("Send read display unit message");
		
			message.setup(device, OpCode.ReadAngle, SubOpCode.ReadAngle_ReadDisplayUnit, 0);
			message = mBluetoothPort.sendMessageAndWait(message, 3);
			
			if(message == null)
			{
				result = RESULT_TRANSFER_ERROR;
				return result;
			}
			
			int readDisplayUnitResult = message.getIncomingData().data;
			
			log(String.format("Read display unit result: %08X (msgNr: %X)", readDisplayUnitResult, message.getIncomingData().messageNumber));
			
			mDeviceId = DEVICE_ID.getFromTransferMessageData(readIdResult, readDisplayUnitResult);
			
			log("Device ID: " + mDeviceId);
			
			//gathered enough information to decide if the device is supported
			
			if(App.isFlavourBlueLevel2D() && 
					mDeviceId != DEVICE_ID.BlueLEVEL2D && 
					mDeviceId != DEVICE_ID.BlueLEVEL2DHP)
			{
				result = RESULT_UNSUPPORTED_DEVICE;
			}
			else if(App.isFlavourBlueClino() && 
					mDeviceId != DEVICE_ID.BlueCLINO && 
					mDeviceId != DEVICE_ID.BlueCLINOHP && 
					mDeviceId != DEVICE_ID.BlueCLINO10Deg)
			{
				result = RESULT_UNSUPPORTED_DEVICE;
			}
			else if(App.isFlavourBlueLevel() &&
					mDeviceId != DEVICE_ID.BlueLEVEL && 
					mDeviceId != DEVICE_ID.BlueLEVEL5u)
			{
				result = RESULT_UNSUPPORTED_DEVICE;
			}
			else if(App.isFlavourBlueCube() &&
					mDeviceId != DEVICE_ID.BlueCUBE)
			{
				result = RESULT_UNSUPPORTED_DEVICE;
			}
			else if(App.isFlavourMinilevel() &&
					mDeviceId != DEVICE_ID.MinilevelNT)
			{
				result = RESULT_UNSUPPORTED_DEVICE;
			}
			else //we passed all checks
			{
				result = RESULT_OK;
			}
				
		} 
		catch (Exception e)
		{
			// Every failure, including an interrupted sleep, ends in RESULT_ERROR.
			e.printStackTrace();
		}
		finally
		{
			if(message != null)
			{
				message.recycle();
			}		
		}
		
		return result;
	}
	
	@Override
	protected void onPostExecute(Integer result)
	{
		super.onPostExecute(result);
		// Disconnects before any dialog, so the device is not connected when onDeviceAdded fires.
		mBluetoothPort.disconnectAllDevices();
		mPairingAlertDialog.dismiss();
		
		switch(result)
		{
			case RESULT_OK:
				// Nothing is stored until a serial number is available. Here that happens in the
				// listener once the user enters one.
				if(mSerialNumber == null) //the device doesn't have a serialnumber
				{
					//ask the user for a serialnumber
					EnterSerialNumberAlertDialog enterSerialnumberAlertDialog = new EnterSerialNumberAlertDialog(mActivity);
					enterSerialnumberAlertDialog.setOnSerialnumberEnteredListener(new EnterSerialNumberAlertDialog.OnSerialnumberEnteredListener() 
					{
						
						@Override
						public void onSerialnumberEntered(String serialnumber) {
							mSerialNumber = serialnumber;
							addDeviceToDatabase();
						}
					});
					
					enterSerialnumberAlertDialog.show();
					
				}
				else //we already have a serialnumber, so pairing can be finished
				{
					addDeviceToDatabase();
				}		
				break;
			case RESULT_UNSUPPORTED_DEVICE:
				Toast.makeText(mActivity, R.string.invalid_device_message, Toast.LENGTH_LONG).show();
				break;
			default:
				mPairingFailedAlertDialog.show();
				break;
		}	
	}
	
	@Override
	protected void onCancelled()
	{
		super.onCancelled();
		// onPostExecute does not run after a cancel, so the cleanup is done here as well.
		mBluetoothPort.disconnectAllDevices();
		mPairingAlertDialog.dismiss();
	}
	
	/**
	 * Helper function which adds a device to the database
	 */
	private void addDeviceToDatabase()
	{
		// Runs on the UI thread and uses the values that doInBackground stored in the fields.
		mDeviceDatabase.putNewDevice(mSerialNumber, mMacAddress, mDeviceId, mName);
		mDeviceDatabase.refreshDirectlyConnectableDevices();
		if(mCallback != null)
		{
			mCallback.onDeviceAdded();
		}
	}
	
	private static void log(String string)
	{
		Log.i("WyBusDeviceScanner", string);
	}
	
	private static void logWarning(String string)
	{
		Log.w("WyBusDeviceScanner", string);
	}
}
