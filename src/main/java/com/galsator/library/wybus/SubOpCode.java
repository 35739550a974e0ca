package com.galsator.library.wybus;

/**
 * Each constant wraps the raw subopcode word that TransferMessage ORs into the outgoing word.
 * Values repeat across groups: None, ReadAngle_ReadAngle and
 * SerialNumber_ReadSerialNumberAndAddress are all 0. Compare constants, never integer values.
 */
public enum SubOpCode {
	None(0),

	Padding(0x55AA55AA),

	/** Read angle*/
	ReadAngle_ReadAngle(0x00000000),

	/** Read angle as seen on the measurement screen*/
	ReadAngle_ReadDisplayAngle(0x10 << 24),

	/** Read the absolute zero angle*/
	ReadAngle_ReadAbsoluteZeroAngle(0x20 << 24),

	/** Read the relative zero angle*/
	ReadAngle_ReadRelativeZeroAngle(0x30 << 24),

	/** Read the menu item 'Display unit'*/
	ReadAngle_ReadDisplayUnit(0x40 << 24),

	/** Read the menu item 'TK value'*/
	ReadAngle_ReadTkValue(0x50 << 24),

	/** Read the menu item 'Temperature'*/
	ReadAngle_ReadTemperature(0x60 << 24),

	/** Read the menu item 'Group ID'*/
	ReadAngle_ReadGroupID(0x70 << 24),

	/** Read the menu item 'Display mode'*/
	ReadAngle_ReadDisplayMode(0x80 << 24),

	/** Write a new absolute zero angle*/
	ReadAngle_WriteAbsoluteZeroAngle(0x90 << 24),

	/** Write a new relative zero angle*/
	ReadAngle_WriteRelativeZeroAngle(0xA0 << 24),

	/** Write a new 'Display unit'*/
	ReadAngle_WriteDisplayUnit(0xB0 << 24),

	/** Write a new 'TK Value*/
	ReadAngle_WriteTkValue(0xC0 << 24),

	/** Write a new 'Display mode*/
	ReadAngle_WriteDisplayMode(0xD0 << 24),

	/**
	 * ReadAngle subopcodes sit only in bits 28-31, leaving the low 28 bits for data. From 0x80 <<
	 * 24 on the int is negative, which the bitwise OR handles the same way.
	 */
	ReadAngle_WriteFilterType(0xE0 << 24),

	ReadAngle_ReadRawAngle(0xF0 << 24),


    /*                           Read-Requests                               */

	/** Reads serial number and address*/
	SerialNumber_ReadSerialNumberAndAddress(0x00000000),

	/** Reads number of free relais and the relais addresses status's*/
	SerialNumber_ReadRelaisNumberAndStatus(0x06 << 20),

	/** Reads specific entry numbers status*/
	SerialNumber_ReadEntryNrAndStatus(0x07 << 20),

	/** Reads number of the next free entry*/
	SerialNumber_ReadNextFreeEntryNr(0x08 << 20),

    /*                           Write_Commands                              */

	/** Writes the Sensor address*/
	SerialNumber_WriteAddress(0x01 << 20),

	/**
	 * SerialNumber subopcodes sit in bits 20-23, for example 0x09 << 20 = 0x00900000.
	 */
	SerialNumber_WriteSerialNumber(0x09 << 20),

	SerialNumber_WriteRelaisNumber(0x0A << 20),

	/** Reads Group ID*/
	SerialNumber_ReadGroupID(0x0C << 20),

	SerialNumber_ReadSerialNumberAndStatus(0x02 << 20),

	SerialNumber_PortsManagement(0x03 << 20),

	/**
	 * This shares 0x00300000 with the next constant and with SerialNumber_PortsManagement. The
	 * qualified name is needed because an enum constant may not read a static field by its simple
	 * name before that field's declaration. The value is correct only because the field is a
	 * compile-time constant.
	 */
	SerialNumber_UpdateWiredDeviceStatus(SubOpCode.SOPC_SH_PORTS_MANAGEMENT),

	SerialNumber_ReadCheckAddress(SubOpCode.SOPC_SH_PORTS_MANAGEMENT),

	/**
	 * 0x00300000 + 0x20000 = 0x00320000, so the extra code lands in bits 16-19, below the
	 * subopcode nibble.
	 */
	SerialNumber_ReadChangeAddress((SubOpCode.SOPC_SH_PORTS_MANAGEMENT + 0x20000)),

	SerialNumber_ReadSplitAddress((SubOpCode.SOPC_SH_PORTS_MANAGEMENT + 0x30000));

	/**
	 * These are integer forms of the ReadAngle constants. 0x01 << 28 equals 0x10 << 24, so each
	 * matches its enum value.
	 */
	protected static final int SOPC_RA_READ_ANGLE = 0x00000000;

	protected static final int SOPC_RA_READ_DISPLAY_ANGLE = (0x01 << 28);

	protected static final int SOPC_RA_READ_ABS_ZERO_ANGLE = (0x02 << 28);

	protected static final int SOPC_RA_READ_REL_ZERO_ANGLE = (0x03 << 28);

	protected static final int SOPC_RA_READ_DISPLAY_UNIT = (0x04 << 28);

	protected static final int SOPC_RA_READ_TK_VALUE = (0x05 << 28);

	protected static final int SOPC_RA_READ_TEMPERATURE = (0x06 << 28);

	protected static final int SOPC_RA_READ_GROUP_ID = (0x07 << 28);

	protected static final int SOPC_RA_READ_DISPLAY_MODE = (0x08 << 28);

	protected static final int SOPC_RA_WRITE_ABS_ZERO_ANGLE = (0x09 << 28);

	protected static final int SOPC_RA_WRITE_REL_ZERO_ANGLE = (0x0A << 28);

	protected static final int SOPC_RA_WRITE_DISPLAY_UNIT = (0x0B << 28);

	protected static final int SOPC_RA_WRITE_TK_VALUE = (0x0C << 28);

	protected static final int SOPC_RA_WRITE_DISPLAY_MODE = (0x0D << 28);

	protected static final int SOPC_RA_WRITE_FILTER_TYPE = (0x0E << 28);

	protected static final int SOPC_RA_READ_RAW_ANGLE = (0x0F << 28);



	/**
	 * These are integer forms of the SerialNumber constants, all in bits 20-23. They must stay
	 * compile-time constants because the enum constants above read SOPC_SH_PORTS_MANAGEMENT before
	 * ordinary statics are initialised.
	 */
	protected static final int SOPC_SH_READ_SERIAL_NUMBER_AND_ADDRESS = 0x00000000;

	protected static final int SOPC_SH_READ_RELAIS_NUMBER_AND_STATUS = 0x06 << 20;

	protected static final int SOPC_SH_READ_ENTRY_NR_AND_STATUS = 0x07 << 20;

	protected static final int SOPC_SH_READ_NEXT_FREE_ENTRY_NR = 0x08 << 20;

	protected static final int SOPC_SH_WRITE_ADDRESS = 0x01 << 20;

	protected static final int SOPC_SH_WRITE_SERIAL_NR = 0x09 << 20;

	protected static final int SOPC_SH_WRITE_RELAIS_NR = 0x0A << 20;

	protected static final int SOPC_SH_READ_GROUP_ID = 0x0C << 20;

	protected static final int SOPC_SH_READ_SERIAL_NUMBER_AND_STATUS = 0x02 << 20;

	protected static final int SOPC_SH_PORTS_MANAGEMENT = 0x03 << 20;

	protected static final int SOPC_SH_UPDATE_WIRED_DEVICE_STATUS = SOPC_SH_PORTS_MANAGEMENT;

	protected static final int SOPC_SH_READ_CHECK_ADDRESS = SOPC_SH_PORTS_MANAGEMENT;

	protected static final int SOPC_SH_READ_CHANGE_ADDRESS = (SOPC_SH_PORTS_MANAGEMENT + 0x20000);

	protected static final int SOPC_SH_READ_SPLIT_ADDRESS =(SOPC_SH_PORTS_MANAGEMENT + 0x30000);

	private final int subOpCode;

	SubOpCode(int subOpCode){
		this.subOpCode = subOpCode;
	}

	public int getIntegerValue(){
		return subOpCode;
	}

}
