package com.galsator.library.wybus;

/**
 * Each value has to fit the 4-bit opcode nibble of a transfer message, so 0 to 15.
 */
public enum OpCode
{
	/**
	 * OpCode for reading the ID of the device
	 */
	ReadID(1),
	
	/**
	 * OpCode for reading the EEPROM of the device
	 */
	ReadEEPROM(2),
	
	/**
	 * OpCode for reading the current angle
	 */
	ReadAngle(0xD),
	
	/**
	 * OpCode for serial number handling
	 */
	SerialNumberHandling(0xE),
	
	/**
	 * OpCode for radio group handling
	 */
	RadioGroupHandling(0xF);
		
	private OpCode(int opCodeValue) {
		this.opCodeValue = opCodeValue;
	}
	
	public int getIntegerValue() {
		return opCodeValue;
	}
	
	private int opCodeValue;
}
