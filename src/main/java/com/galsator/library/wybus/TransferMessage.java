/*
 * Builds and decodes single WyBus transfer words, and keeps reusable message objects in a static
 * free list. A caller takes an object from obtain(), fills it with one of the setup methods and
 * sends the word from getOutgoingDataWithSubOpcode(). It then attaches the reply with
 * setIncomingBinaryTransferMessageData(), reads it through getWyBusValue() and returns the object
 * with recycle(). Angles travel as fixed-point values with 24 fractional bits, and codes in bits
 * 24 to 27 mark overrange and reserved states.
 */
package com.galsator.library.wybus;

import android.util.Log;

import com.galsator.library.wybus.devices.WyBusDevice;

public class TransferMessage {
    /**
     * checkAngleMask compares each mask with bits 24 to 27 of a received word, and angleToInteger
     * sends the two overrange values for infinite angles.
     */
    public static final int ANGLE_MASK_POSITIVE_OVERRANGE       =           0x7000000;
    public static final int ANGLE_MASK_NEGATIVE_OVERRANGE       =           0x9000000;
    public static final int ANGLE_MASK_LOW_BATTERY              =           0x4000000;
    public static final int ANGLE_MASK_LOW_POWER                =           0xC000000;

	private OpCode mOpCode;

	private SubOpCode mSubOpCode;

	private WyBusDevice mWyBusDevice;

	private int mAddress;

	private int mOutgoingBinaryData;

	private WyBusValueType mWyBusValueType;

	/**
	 * No setup method clears this, so a reused object keeps its last reply until
	 * setIncomingBinaryTransferMessageData is called again.
	 */
	private BinaryTransferMessageData mIncomingBinaryTransferMessageData;

    public WyBusDevice getWyBusDevice() {
        return mWyBusDevice;
    }

    public OpCode getOpCode() {
		return mOpCode;
	}

	public SubOpCode getSubOpCode() {
		return mSubOpCode;
	}

    public void setIncomingBinaryTransferMessageData(
            BinaryTransferMessageData incomingBinaryTransferMessageData) {
        mIncomingBinaryTransferMessageData = incomingBinaryTransferMessageData;
    }

    public BinaryTransferMessageData getIncomingData() {
		return mIncomingBinaryTransferMessageData;
	}

	public int getOutgoingData() {
        return mOutgoingBinaryData;
    }

    public int getAddress() {
		return mAddress;
	}

	public int getSubAddress() {
		return mWyBusDevice.getSubAddress();
	}

	/**
	 * For ReadAngle the sub-op code fills bits 28 to 31 and the payload is cut to its low 28 bits.
	 * WriteRelativeZeroAngle (0xA0000000) with angle 0.5 (0x800000) gives 0xA0800000. A negative
	 * payload such as -0.5 (0xFF800000) becomes 0xF800000, the 28-bit two's complement form that
	 * integerToAngle reads back.
	 */
	public int getOutgoingDataWithSubOpcode(){
		switch(mOpCode){
			case ReadAngle:
				if(mSubOpCode == SubOpCode.ReadAngle_WriteRelativeZeroAngle){
					log("sopc " + mSubOpCode.toString() + " : out "  + (mOutgoingBinaryData & 0xfffffff));
				}
				return  (mSubOpCode.getIntegerValue() | (mOutgoingBinaryData & 0xfffffff));
			// EEPROM words are sent unchanged only with sub-op None; any other sub-op reaches the
			// warning below.
			case ReadEEPROM:
				if(mSubOpCode == SubOpCode.None){
					return mOutgoingBinaryData;
				}
				break;

			case SerialNumberHandling:
				// Only WriteAddress is packed here: the sub-op sits at bit 20, the serial number
				// (at most 0x7FFFF, so below bit 20) fills the low bits and the device address
				// starts at bit 24, and mOutgoingBinaryData is not used. Other sub-ops fall
				// through to default and send the sub-op code alone.
				switch(mSubOpCode){
					case SerialNumber_WriteAddress:
						return (mSubOpCode.getIntegerValue() | serialNumberToInteger(mWyBusDevice.getSerialNumber()) | (mWyBusDevice.getAddress() << 24) );
				}
			default:
				break;
		}
		Log.w("TransferMessage", "Warning, subopcode not fully supported");
		return mSubOpCode.getIntegerValue() ;
	}

    /**
     * Pooled objects keep the fields of their last use, so one setup method must run after
     * obtain(); this one takes the payload already encoded.
     */
    public TransferMessage setup(WyBusDevice wyBusDevice, OpCode opCode, SubOpCode subOpCode, int outgoingData){
        mWyBusDevice = wyBusDevice;
        mAddress = mWyBusDevice.getAddress();
        mOpCode = opCode;
        mSubOpCode = subOpCode;
        mOutgoingBinaryData = outgoingData;
        mWyBusValueType = WyBusValueType.Other;
        return this;

    }

	/**
	 * Only DisplayAngle and Temperature pick op code and sub-op code here, and the value type
	 * stored here later selects how getWyBusValue decodes the reply.
	 */
	public TransferMessage setupReadValue(WyBusDevice wyBusDevice, WyBusValueType wyBusValueType){
		mWyBusDevice = wyBusDevice;
		mAddress = wyBusDevice.getAddress();
		mWyBusValueType = wyBusValueType;

		switch(wyBusValueType) {
			case DisplayAngle:
				mOpCode = OpCode.ReadAngle;
				mSubOpCode = SubOpCode.ReadAngle_ReadDisplayAngle;
				mOutgoingBinaryData = 0;
				break;
			case Temperature:
				mOpCode = OpCode.ReadAngle;
				mSubOpCode = SubOpCode.ReadAngle_ReadTemperature;
				mOutgoingBinaryData = 0;
				break;
		}
		return this;
	}

	public TransferMessage setupAngle(WyBusDevice device, OpCode opCode, SubOpCode subOpCode, double angle){
		mWyBusDevice = device;
		mWyBusValueType = WyBusValueType.Other;
		mAddress = device.getAddress();
		mOpCode = opCode;
		mSubOpCode = subOpCode;
		mOutgoingBinaryData = angleToInteger(angle);
		return this;
	}

	public TransferMessage setupSetAddressBySerialNumber(WyBusDevice device){
		mWyBusDevice = device;
		// The message goes to address 0xff, and getOutgoingDataWithSubOpcode builds its payload
		// from the device's serial number and address.
		mAddress = 0xff;
		mWyBusValueType = WyBusValueType.Other;
		mOpCode = OpCode.SerialNumberHandling;
		mSubOpCode = SubOpCode.SerialNumber_WriteAddress;
		mOutgoingBinaryData = device.getAddress();
		return this;
	}

	public WyBusValueType getWyBusValueType(){
		return mWyBusValueType;
	}

    /**
     * Reverses serialNumberToInteger on the low 19 bits. For 12345, one ten-thousand gives 'A' and
     * the digits 2345 follow, so the result is "A2345".
     */
    public static String integerToSerialNumber(int SerialNumber) {
        String serialNumber = "";
        int sn = SerialNumber & 0x7FFFF;
        log("raw serial number: " + sn);
        serialNumber += (char) ((sn / 10000) + 'A' - 1);
        serialNumber += (char) ((sn / 1000) % 10 + '0');
        serialNumber += (char) (((sn / 100) % 10) + '0');
        serialNumber += (char) (((sn / 10) % 10) + '0');
        serialNumber += (char) (((sn / 1) % 10) + '0');
        log("serialNumber: " + serialNumber);
        return serialNumber;
    }

    /**
     * Expects a capital letter followed by four digits: "A2345" yields 1 * 10000 + 2345 = 12345. A
     * string shorter than five characters makes charAt throw.
     */
    public static int serialNumberToInteger(String serialNumber) {
        int sn = 0;
        log("serialNumber: " + serialNumber);
        sn += (serialNumber.charAt(0) - 'A' + 1) * 10000;
        sn += (serialNumber.charAt(1) - '0') * 1000;
        sn += (serialNumber.charAt(2) - '0') * 100;
        sn += (serialNumber.charAt(3) - '0') * 10;
        sn += (serialNumber.charAt(4) - '0') * 1;
        log("raw serial number: " + sn);
        return sn;
    }

    private static boolean checkAngleMask(int integer, int mask) {
        return ((integer & 0xF000000) == mask);
    }

    /**
     * Scales by 2^24 and truncates toward zero, so 0.5 gives 8388608 (0x800000) and -0.5 gives
     * -8388608. Infinities map to the overrange codes, and NaN casts to 0.
     */
    public static int angleToInteger(double angle){
        //positive or negative overrange
        if (angle == Double.POSITIVE_INFINITY){
            return ANGLE_MASK_POSITIVE_OVERRANGE;
        }
        else if(angle == Double.NEGATIVE_INFINITY){
            return ANGLE_MASK_NEGATIVE_OVERRANGE;
        }
        else{
            return (int)(angle * (0xFFFFFF + 1));
        }
    }


    /**
     * Bits 24 to 27 are checked first, so a word carrying one of the four mask codes never reaches
     * the arithmetic, and the two reserved codes return NaN. Otherwise shifting left by 4 moves
     * bit 27 into the sign bit and dividing by 2^28 undoes both scalings: 0x800000 becomes
     * 0x8000000 / 268435456 = 0.5, and 0xF800000 becomes -0.5.
     */
    public static double integerToAngle(int integer){
        double angle = Double.NaN;
        if (checkAngleMask(integer, ANGLE_MASK_POSITIVE_OVERRANGE)) {
            angle = Double.POSITIVE_INFINITY;
        } else if (checkAngleMask(integer, ANGLE_MASK_NEGATIVE_OVERRANGE)) {
            angle = Double.NEGATIVE_INFINITY;
        } else if (checkAngleMask(integer, ANGLE_MASK_LOW_BATTERY)
                || checkAngleMask(integer, ANGLE_MASK_LOW_POWER)) {
            /* reserved for low battery or low power */
        } else {
            integer &= 0xfffffffe;              // there is always a "0" on the LSB
            integer <<= 4;                      //shift to utilize the twos complement inclusive the sign
            angle = (integer / 268435456.0);
        }
        return angle;
    }

	/**
	 * The incoming data must be set first, and value type Other returns null.
	 */
	public WyBusValue getWyBusValue(){
        WyBusValue wyBusValue;

        switch(mWyBusValueType){
			case DisplayAngle:
                wyBusValue = new WyBusValue(
                        mWyBusDevice,
                        mWyBusValueType,
                        mIncomingBinaryTransferMessageData.convertDataToAngle(),
                        mIncomingBinaryTransferMessageData.getNanoTime(),
                        mIncomingBinaryTransferMessageData.getKeyPressed());
                break;
			case Temperature:
                wyBusValue = new WyBusValue(
                        mWyBusDevice,
                        mWyBusValueType,
                        mIncomingBinaryTransferMessageData.convertDataToTemperature(),
                        mIncomingBinaryTransferMessageData.getNanoTime(),
                        mIncomingBinaryTransferMessageData.getKeyPressed());
                break;
            default:
                wyBusValue = null;
                break;
        }
        return wyBusValue;
    }

    private static void log(String message){
		Log.i("TransferMessage", message);
	}


    //*************************************************************************
    //*                                                                       *
    //*  TransferMessage Factory                                              *
    //*                                                                       *
    //*************************************************************************

    /* messages which are currently handed out */
    private static int usedTransferMessages = 0;

    /* messages which are inside the free list */
    private static int freeTransferMessages = 0;

    /* head of the free list */
    private static TransferMessage mCurrent = null;

    /* next message in the free list */
    private TransferMessage mNext = null;

    // Constructor
    private TransferMessage() {}




    /**
     * @return A TransferMessage object that's ready for TX-packet delivery.
     */
    public static TransferMessage obtain() {
        // Takes the head of the free list when there is one and otherwise allocates; the object
        // keeps its old fields until a setup method runs.
        TransferMessage m;
        if (mCurrent != null) {
            m = mCurrent;
            mCurrent = m.mNext;
            m.mNext = null;
            freeTransferMessages--;
            usedTransferMessages++;
        }
        else {
            usedTransferMessages++;
            m = new TransferMessage();
        }
        return m;
    }



    /**
     * Use this function to handle TransferMessage objects that you
     * don't need anymore. Calling this function enqueues any TransferMessage-object
     * into a list of already sent objects that's reactiveable by calling
     * obtain(). The internal attribute 'mNext' is used for maintaining a
     * linked-list structure of Message objects.
     */
    public void recycle() {
        mNext = mCurrent;
        mCurrent = this;

        // Keeps the used count from going below zero; the free count still rises.
        if (usedTransferMessages > 0) {
            usedTransferMessages--;
        }
        freeTransferMessages++;
    }

    /**
     * @return The total number of allocated TransferMessage objects in both lists.
     */
    public static int getTotalNumberOfTransferMessages() {
        return usedTransferMessages + freeTransferMessages;
    }

    /**
     * @return The number of allocated TransferMessage objects that are currently in use
     */
    public static int getNumberOfUsedTransferMessages() {
        return usedTransferMessages;
    }

    /**
     * @return The number of allocated TransferMessage objects that are currently in free list.
     */
    public static int getNumberOfFreeTransferMessages() {
        return freeTransferMessages;
    }

}
