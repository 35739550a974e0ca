/*
 * Decodes one received bus message from raw bytes into public fields, and derives an angle, a
 * temperature, a key state, a sequence number and a device ID from them. set() overwrites every
 * field in place and stamps the time of the change, so one instance can be reused for each
 * incoming message. The getters read whatever the last set() left.
 */
package com.galsator.library.wybus;

import com.galsator.library.wybus.devices.DEVICE_ID;

public class BinaryTransferMessageData {
	public int messageNumber = 0;
	public int messageSource = 0;
	public int messageTime = 0;
	public int messageInfo = 0;
	public int address = 0;
	public int subAddress = 0;
	public int opCode = 0;	
	public int data = 0;
	public int checksum = 0;
	
	private boolean mIsShortMessage;
	/**
	 * Set by each set() call; when true, getKeyPressed reports the key as pressed regardless of
	 * the message.
	 */
	private boolean mForceZapperPressed;
	
	private long nanoTimeOfLastChange;
	
	
	
	public boolean set(byte[] messageArray, boolean forceZapperPressed) {
		this.mForceZapperPressed = forceZapperPressed;
		// A message of exactly seven bytes is short; any other length is read as long, which reads
		// indices 0 through 11 and so needs at least twelve bytes.
		if (messageArray.length == 7) {			
			// short message
			mIsShortMessage = true;
			
			// A short message carries no header, so the header fields are reset to stop values
			// from an earlier message from lingering.
			messageNumber = 0;
			messageSource = 0;
			messageTime = 0;
			messageInfo = 0;
			address = messageArray[0] & 0xff;
			// The mask drops the sign bits that shifting a signed byte brings in.
			subAddress = (messageArray[1] >> 4) & 0xf;
			opCode = messageArray[1] & 0xf;
			// The four bytes are joined big-endian, so a first data byte of 0x80 or more makes
			// data negative.
			data = ((messageArray[2] & 0xff) << 24) | ((messageArray[3] & 0xff) << 16) | ((messageArray[4] & 0xff) << 8) | ((messageArray[5] & 0xff));
			checksum = messageArray[6] & 0xff;
			
			nanoTimeOfLastChange = System.nanoTime();
			
		} else {
			// long message
			mIsShortMessage = false;
			
			messageNumber = messageArray[0] & 0xff;
			messageSource = messageArray[1] & 0xff;
			messageTime = ((messageArray[2] & 0xff) << 8) | (messageArray[3] & 0xff);
			messageInfo = messageArray[4] & 0xff;
			address = messageArray[5] & 0xff;
			subAddress = (messageArray[6] >> 4) & 0xf;
			opCode = messageArray[6] & 0xf;
			data = ((messageArray[7] & 0xff) << 24) | ((messageArray[8] & 0xff) << 16) | ((messageArray[9] & 0xff) << 8) | ((messageArray[10] & 0xff));
			checksum = messageArray[11] & 0xff;
			
			nanoTimeOfLastChange = System.nanoTime();					
		}
		
		// Always returns true.
		return true;
	}

	public long getNanoTime() {
		return nanoTimeOfLastChange;
	}

	public double convertDataToAngle() {
		return TransferMessage.integerToAngle(data);
	}

	
	public double convertDataToTemperature() {
		// Clears bit 0 and bits 28 to 31, then shifts left by four, so bit 27 becomes the sign
		// bit; for data 0x10 this gives 256 / 16000 = 0.016.
		return ((data & 0xffffffe) << 4)/16000.0;
	}

	
	public boolean getKeyPressed() {
		// For short messages messageInfo is 0, so only the forced flag counts.
		return mForceZapperPressed || (messageInfo & 1) != 0;
	}

	public int getSequenceNumber() {
		// Returns the top four bits of data; the mask removes the sign extension from the shift.
		return (data >> 28) & 0xf;
	}

	public boolean isShortMessage() {
		return mIsShortMessage;
	}

	public DEVICE_ID getDeviceID() {
		return DEVICE_ID.getBaseDeviceByChipId(data);
	}

	@Override
	public String toString() {
		return String.format("#:%d A:%02X,%X O:%X D:%08X", messageNumber, address, subAddress, opCode, data);
	}
}
