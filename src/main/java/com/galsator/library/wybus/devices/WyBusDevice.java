/*
 * Base type for WyBus devices: instances are built from a device database or, as placeholders,
 * from a MAC address, and send display-mode and zero-offset commands through a Sampler. The static
 * database field must be assigned before the database-backed constructor runs, which
 * loadDevicesFromDatabase does before creating anything. Multi-axis hardware becomes several
 * objects that share one sibling array, with the X-axis object as base device whose address the
 * others report. Identity, hashing and parceling rest on the database id and serial number only.
 */
package com.galsator.library.wybus.devices;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.galsator.library.wybus.OpCode;
import com.galsator.library.wybus.RoundingMode;
import com.galsator.library.wybus.Sampler;
import com.galsator.library.wybus.SubOpCode;
import com.galsator.library.wybus.TransferMessage;

import java.util.LinkedList;
import java.util.List;

/**
 * The WyBusDevice class is the abstract core class for all connectable WyBus devices
 */
public abstract class WyBusDevice implements Parcelable {

    /**
     * Shared by all instances and read by the id-based constructor, so it must be set first;
     * loadDevicesFromDatabase assigns it.
     */
    protected static DeviceDatabase mDeviceDataBase;

    public static final int AXIS_X = 1;
    public static final int AXIS_Y = 2;
    public static final int AXIS_Z = 3;

    public static final int DISPLAY_MODE_ABSOLUTE = 0;
    public static final int DISPLAY_MODE_RELATIVE = 1;


    protected long mId;
    protected int mAddress;
    protected int mSubAddress;
    protected WyBusDevice mBaseDevice;
    /**
     * One array instance shared by every member of a sibling group; stays null in the id-based
     * constructor unless subAddress is 1.
     */
    protected WyBusDevice[] mSiblingDevices = null;

    protected DEVICE_ID mDeviceId;
    protected String mSerialNumber;
    protected String mMacAddress;
    protected double mRange;
    protected double mResolution;
    protected DEVICE_CODE mDeviceCode;

    /**
     * The address is masked to one byte, so 0x1FF is stored as 0xFF; identity fields are looked up
     * from the static database by id.
     */
    protected WyBusDevice(long id, int address, int subAddress) {
        mId = id;
        mAddress = address & 0xff;
        mSubAddress = 1;

        // A device starts as its own base; loadDevicesFromDatabase reassigns the base of the Y and
        // Z axis objects afterwards.
        mBaseDevice = this;
        if (subAddress == 1) {
            setSiblingDevices(this);
        }

        mDeviceId = mDeviceDataBase.getDeviceId(id);
        mSerialNumber = mDeviceDataBase.getSerialNumber(id);
        mMacAddress = mDeviceDataBase.getMacAddress(id);
        mRange = Double.NaN;
        mResolution = Double.NaN;
        mDeviceCode = DEVICE_CODE.None;

        logVerbose("Created instance of WyBusDevice");
        logVerbose("_id = " + id);
        logVerbose("serial number = " + mSerialNumber);
        logVerbose("mac address = " + mMacAddress);
        logVerbose("device id = " + mDeviceId.toString());
    }

    /**
     * Builds a placeholder that never touches the database: id -1, broadcast-style address 255 and
     * a one-member sibling group.
     */
    protected WyBusDevice(String macAddress) {
        mId = -1;
        mMacAddress = macAddress;
        mSerialNumber = "UNKNOWN SERIAL NUMBER";
        mDeviceId = DEVICE_ID.GenericDevice;
        mDeviceCode = DEVICE_CODE.None;
        mAddress = 255;
        mSubAddress = 1;

        mBaseDevice = this;
        setSiblingDevices(this);

        mRange = Double.NaN;
        mResolution = Double.NaN;
    }

    public long getId() {
        return mId;
    }

    /**
     * The bus address belongs to the sibling with sub-address 1, so other members delegate to it
     * when it exists; the sibling array is only read when mSubAddress is not 1.
     */
    public int getAddress() {
        if ((mSubAddress == 1) || (!hasSiblingDevice(1))) {
            return mAddress & 0xff;
        }
        return getSiblingDevice(1).getAddress();
    }

    public void setAddress(int address) {
        // Writes are ignored by a non-primary member that has a primary sibling, so the group
        // keeps one address.
        if ((mSubAddress == 1) || (!hasSiblingDevice(1))) {
            mAddress = address & 0xff;
        }
    }

    public int getSubAddress() {
        return mSubAddress;
    }

    public String getSerialNumber() {
        return mSerialNumber;
    }

    public String getMacAddress() {
        return mMacAddress;
    }

    public DEVICE_ID getDeviceId() {
        return mDeviceId;
    }

    public WyBusDevice getBaseDevice() {
        return mBaseDevice;
    }

    /**
     * Linear scan of the sibling array returning the first match, or null when no sibling has that
     * sub-address; the array must be set.
     */
    public WyBusDevice getSiblingDevice(int subAddress) {
        for (WyBusDevice device : mSiblingDevices) {
            if (device.mSubAddress == subAddress) {
                return device;
            }
        }
        return null;
    }

    public boolean hasSiblingDevice(int subAddress) {
        for (WyBusDevice device : mSiblingDevices) {
            if (device.mSubAddress == subAddress) {
                return true;
            }
        }
        return false;
    }

    public double getRange() {
        return mRange;
    }

    public double getResolution() {
        return mResolution;
    }

    public boolean supportsRelativeZero() {
        return true;
    }

    public String getDeviceTypeName() {
        String res = "[no device name]";
        try {
            // toString throws when mDeviceId is null, which leaves the placeholder name in res.
            res = mDeviceId.toString();
        } catch (Exception e) {
            logError("Device has no device name");
        }
        return res;
    }

    public abstract int getLowerZoomLevelLimit();

    public abstract int getUpperZoomLevelLimit();

    public RoundingMode getRoundingMode() {
        return RoundingMode.None;
    }

    public String getShortString() {
        return getSerialNumber();
    }

    /**
     * Shared guard for the three senders below: a null sampler or one not connected to this device
     * yields false, with the reason logged.
     */
    private boolean checkSampler(Sampler sampler) {
        if (sampler == null) {
            logInfo(getShortString() + " sampler is null");
            return false;
        }
        if (!sampler.isConnected(this)) {
            logInfo(getShortString() + " not connected");
            return false;
        }
        return true;
    }

    public boolean setAbsoluteZeroMode(Sampler sampler) {
        if (!checkSampler(sampler)) {
            return false;
        }
        // Sent without waiting for a reply, so true only reflects what the sampler's send returns,
        // not that the device applied the mode.
        TransferMessage message = TransferMessage.obtain()
                .setup(this, OpCode.ReadAngle, SubOpCode.ReadAngle_WriteDisplayMode, DISPLAY_MODE_ABSOLUTE);
        return sampler.sendMessageWithNoAnswer(message);
    }

    public boolean setRelativeZeroMode(Sampler sampler) {
        if (!checkSampler(sampler)) {
            return false;
        }
        TransferMessage message = TransferMessage.obtain()
                .setup(this, OpCode.ReadAngle, SubOpCode.ReadAngle_WriteDisplayMode, DISPLAY_MODE_RELATIVE);
        return sampler.sendMessageWithNoAnswer(message);
    }

    public boolean setRelativeZeroOffset(Sampler sampler, double offset) {
        if (!checkSampler(sampler)) {
            return false;
        }
        logInfo(getShortString() + " setting relative zero offset " + offset);
        // The offset angle in degrees is converted to the integer wire format by
        // TransferMessage.angleToInteger before sending.
        TransferMessage message = TransferMessage.obtain()
                .setup(this, OpCode.ReadAngle, SubOpCode.ReadAngle_WriteRelativeZeroAngle,
                TransferMessage.angleToInteger(offset));
        return sampler.sendMessageWithNoAnswer(message);
    }


    /******************************************************************************
     * static methods
     ******************************************************************************/

    public static List<WyBusDevice> loadDevicesFromDatabase(DeviceDatabase database, long id, int address) {
        List<WyBusDevice> res = new LinkedList<WyBusDevice>();
        // Must happen before any constructor call below, because the constructors read the static
        // database.
        mDeviceDataBase = database;
        DEVICE_ID devId = mDeviceDataBase.getDeviceId(id);
        switch (devId) {
            case BlueCLINO:
            case BlueCLINOHP:
            case BlueCLINO10Deg:
                res.add(new BlueCLINO(id, address));
                break;
            case BlueLEVEL5u:
            case BlueLEVEL:
                res.add(new BlueLEVEL(id, address));
                logInfo("BlueLEVEL loaded");
                break;
            case BlueCUBE:
                // One object per axis, all with the same id and address; X becomes the base device
                // and the three share one sibling array.
                BlueCUBE cubeX = new BlueCUBE(id, address, AXIS_X);
                BlueCUBE cubeY = new BlueCUBE(id, address, AXIS_Y);
                BlueCUBE cubeZ = new BlueCUBE(id, address, AXIS_Z);
                cubeY.mBaseDevice = cubeX;
                cubeZ.mBaseDevice = cubeX;
                setSiblingDevices(cubeX, cubeY, cubeZ);
                res.add(cubeX);
                res.add(cubeY);
                res.add(cubeZ);
                break;
            case BlueLEVEL2D:
            case BlueLEVEL2DHP:
                // Two-axis variant of the same pattern: X is base and both objects share a sibling
                // array.
                BlueLEVEL2D levelX = new BlueLEVEL2D(id, address, AXIS_X);
                BlueLEVEL2D levelY = new BlueLEVEL2D(id, address, AXIS_Y);
                levelY.mBaseDevice = levelX;
                setSiblingDevices(levelX, levelY);
                res.add(levelX);
                res.add(levelY);
                break;
            case MinilevelNT:
                // Uses a fixed 0xff address rather than the address parameter.
                res.add(new Minilevel(id, 0xff));
                logInfo("MINILEVEL loaded");
        }
        // Device ids matched by no case leave the list empty.
        return res;
    }


    public static WyBusDevice getEmptyDeviceFromMacAddress(String macAddress) {
        return new GenericWyBusDevice(macAddress);
    }

    public static void setSiblingDevices(WyBusDevice... devices) {
        // Every device gets a reference to the same varargs array, so the group is defined by that
        // single array.
        for (WyBusDevice device : devices) {
            device.mSiblingDevices = devices;
        }
    }

    public static void setSerialNumber(WyBusDevice device, String serialNumber) {
        device.mSerialNumber = serialNumber;
    }


    /******************************************************************************
     * Object methods
     ******************************************************************************/

    @Override
    public boolean equals(Object o) {
        // Compares ids only, so all axis objects of one multi-axis device are equal; a null or
        // non-WyBusDevice argument throws inside the try and yields false.
        try {
            return mId == ((WyBusDevice) o).mId;
        } catch (Exception e) {
            // nothing to do here
            return false;
        }
    }

    /**
     * Folds the 64-bit id into 32 bits: id 5 gives 5, while id -1 gives 0xFFFFFFFF00000000 before
     * the cast and 0 after it.
     */
    @Override
    public int hashCode() {
        // From the id alone, as equals compares it; subclasses that add the axis code stay
        // consistent with it.
        return (int) (mId ^ (mId >>> 32));
    }


    /******************************************************************************
     * logging and interface Parcelable implementation
     ******************************************************************************/

    static void logError(String text) {
        Log.e("WyBusDevice", text);
    }

    static void logInfo(String text) {
        Log.i("WyBusDevice", text);
    }

    static void logVerbose(String text) {
        Log.v("WyBusDevice", text);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the serial number is written; createFromParcel reads exactly this one string back.
        dest.writeString(mSerialNumber);
    }

    public static final Parcelable.Creator<WyBusDevice> CREATOR = new Parcelable.Creator<WyBusDevice>() {

        @Override
        public WyBusDevice[] newArray(int size) {
            return new WyBusDevice[size];
        }

        @Override
        public WyBusDevice createFromParcel(Parcel source) {
            String serialNumber = source.readString();
            logInfo("create from parcel: " + serialNumber);
            // Resolves the serial number through the database singleton, so the returned object
            // comes from its directly-connectable list rather than being rebuilt from the parcel.
            return DeviceDatabase.getInstance().getWyBusDeviceFromDirectlyConnectableDevicesList(serialNumber);
        }
    };
}
