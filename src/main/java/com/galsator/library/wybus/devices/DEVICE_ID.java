/*
 * Lists the known instrument models, each with a chip id byte and a display name, and works out
 * which model a connected device is. getBaseDeviceByChipId maps the low byte of a chip id to one
 * base model. getFromTransferMessageData then refines the BlueLEVEL-2D, BlueCLINO and BlueLEVEL
 * base models into their variants, using the display unit word. The ordinal is the value persisted
 * in the device database through getDbId and getFromDbId, and getIconRessourceID picks a drawable
 * for each model.
 */
package com.galsator.library.wybus.devices;

import android.util.Log;

import com.galsator.application.bluemeter.R;

public enum DEVICE_ID
{
    ZerotronicType1 (1, "ZeroTRONIC type 1"),
    ZerotronicType2 (2, "ZeroTRONIC type 2"),
    ZerotronicType3 (3, "ZeroTRONIC type 3"),
    MinilevelNT (4, "Minilevel NT"),
    Clinotronic (6, "ClinoTRONIC"),
    MiniTCFunkEU (0x10, "MiniTC"),
    MiniTCFunkUS (0x11, "MiniTC"),
    Zeromatic21 (0x15, "ZeroMATIC 21"),
    Zeromatic22 (0x16, "ZeroMATIC 22"),
    BlueCLINO (0x1D, "BlueCLINO"),
    BlueLEVEL (0x1E, "BlueLEVEL"),
    BlueTC (0x1F, "BlueTC"),
    BlueMETER (0x20, "BlueMETER"),
    BlueMETER_SIGMA (0x21, "BlueMETER SIGMA"),
    BlueCUBE (0x22, "BlueCUBE"),
    NivelSWISS_D (0x23, "NivelSWISS D"),
    CubeTRONIC (0x24, "CubeTRONIC"),
    BlueLEVEL2D (0x25, "BlueLEVEL-2D"),
    BlueLEVEL2DHP (0x25, "BlueLEVEL-2D"), // BlueLEVEL 2D HP gets it's own entry, but has same chip ID as BlueLEVEL 2D
    BlueCLINOHP (0x1D, "BlueCLINO HP"), // BlueCLINO HP gets it's own entry for icon handling, but has same chip ID as normal BlueCLINO
    BlueLEVEL5u(30, "BlueLEVEL"),
    BlueCLINO10Deg(29, "BlueCLINO"),

    GenericDevice(-1, "Generic Device");

    /**
     * Not unique: several variant entries repeat the chip id of their base model, so looking up by
     * this value alone cannot tell them apart.
     */
    private final int mChipId;
    private final String mName;

    DEVICE_ID(int chipID, String name)
    {
        mChipId = chipID;
        mName = name;
    }

    public int getChipID()
    {
        return mChipId;
    }

    @Override
    public String toString()
    {
        return mName;
    }
    
    /**
     * Returns only base models, so variant entries such as BlueLEVEL2DHP, BlueCLINOHP, BlueLEVEL5u
     * and BlueCLINO10Deg, and also GenericDevice, never come from this method;
     * getFromTransferMessageData chooses the variants.
     */
    public static DEVICE_ID getBaseDeviceByChipId(int chipID){
        DEVICE_ID dId;
        
        // Only the low byte counts, so for example 0x11D is masked to 0x1D and gives BlueCLINO; a
        // negative int is also reduced to 0 to 255.
        int chipIdByte = 0xFF & chipID;
        switch (chipIdByte){
        case 1:
            dId = ZerotronicType1;
            break;
        case 2:
            dId = ZerotronicType2;
            break;
        case 3:
            dId = ZerotronicType3;
            break;
        case 4:
            dId = MinilevelNT;
            break;
        case 6:
            dId = Clinotronic;
            break;
        case 0x10:
            dId = MiniTCFunkEU;
            break;
        case 0x11:
            dId = MiniTCFunkUS;
            break;
        case 0x15:
            dId = Zeromatic21;
            break;
        case 0x16:
            dId = Zeromatic22;
            break;
        case 29:
            dId = BlueCLINO;
            break;
        case 30:
            dId = BlueLEVEL;
            break;
        case 31:
            dId = BlueTC;
            break;
        case 32:
            dId = BlueMETER;
            break;
        case 33:
            dId = BlueMETER_SIGMA;
            break;
        case 34:
            dId = BlueCUBE;
            break;
        case 35:
            dId = NivelSWISS_D;
            break;
        case 36:
            dId = CubeTRONIC;
            break;
        case 37:
            dId = BlueLEVEL2D;
            break;
        // An unknown id is logged and returned as null, so every caller must check for null.
        default:
            logError("Unknown chip id " + chipIdByte + ", returning null.");
            dId = null;
            break;
        }
        
        return dId;
    }

    // Used to retrieve the same DEVICE_ID object from the database as the one
    // you previously stored in it
    public int getDbId()
    {
        // The stored value depends on declaration order, so inserting or reordering constants
        // changes what rows already saved by DeviceDatabase.putNewDevice decode to.
        return this.ordinal();
    }

    public static DEVICE_ID getFromDbId(int dbId)
    {
        // The value must be a valid ordinal: -1, which DeviceDatabase returns for a missing row,
        // or any value past the last constant throws ArrayIndexOutOfBoundsException.
        return values()[dbId];
    }
    
    // Get the real DEVICE_ID from the chip id and display unit received in transfer message data
    public static DEVICE_ID getFromTransferMessageData(int readId, int readDisplayUnit){
        DEVICE_ID    deviceId = getBaseDeviceByChipId(readId);
        short resolution;
        
        // An unknown chip ID has no base device and gives null.
        if (deviceId == null)
            return null;
        // Only the three model families below are refined; every other base model is returned
        // unchanged by the default branch.
        switch (deviceId){
        case BlueLEVEL2D:
        case BlueLEVEL2DHP:
            // The upper 16 bits are checked first, for example 0x00100000 gives 0x10 and so
            // BlueLEVEL2DHP; the cast to short keeps just those 16 bits, so the sign from the
            // shift has no effect.
            resolution = (short) ((readDisplayUnit & 0xFFFF0000) >> 16);
            if (resolution == 0x10) {
                deviceId = BlueLEVEL2DHP;
            } else if (resolution == 'S') {
                deviceId = BlueLEVEL2D;
            } else {
                // Falls back to the second byte when the upper half matches neither value, for
                // example 0x00000100 gives 0x01 and so BlueLEVEL2DHP.
                resolution = (short) ((readDisplayUnit & 0x0000FF00) >> 8);
                if (resolution == 0x01) {
                    deviceId = BlueLEVEL2DHP;
                } else if (resolution == 0x05) {
                    deviceId = BlueLEVEL2D;
                } else {
                    // An unmatched word is logged but still resolves to the plain BlueLEVEL-2D, so
                    // this family never yields null.
                    logError(String.format("BlueLEVEL-2D with invalid displayUnit %08X", readDisplayUnit));
                    deviceId = BlueLEVEL2D;
                }
            }
            break;

        case BlueCLINO:
        case BlueCLINOHP:
        case BlueCLINO10Deg:
            // For example 0x014F0000 gives 0x14F and so plain BlueCLINO, while 0x00A70000 gives
            // BlueCLINO10Deg; any other value is logged and treated as plain BlueCLINO.
            resolution = (short) ((readDisplayUnit & 0xFFFF0000) >> 16);
            if (resolution == 'S') {
                deviceId = BlueCLINOHP;
            } else if (resolution == 0xA7) {
                deviceId = BlueCLINO10Deg;
            } else if (resolution == 0x14F) {
                deviceId = BlueCLINO;
            } else {
                logError(String.format("BlueCLINO with invalid display unit %08X", readDisplayUnit));
                deviceId = BlueCLINO;
            }
            break;

        case BlueLEVEL:
        case BlueLEVEL5u:
            // A device reporting the BlueLEVEL chip id can be resolved as BlueCLINO when the upper
            // half is 0x14F.
            resolution = (short) ((readDisplayUnit & 0xFFFF0000) >> 16);
            if (resolution == 0x10) {
                deviceId = BlueLEVEL;
            } else if (resolution == 'S') {
                deviceId = BlueLEVEL5u;
            } else if (resolution == 0x14F) {
                deviceId = BlueCLINO;
            } else {
                // Any unmatched value becomes BlueLEVEL5u without logging, so only the exact value
                // 0x10 keeps the plain BlueLEVEL.
                deviceId = BlueLEVEL5u;
            }
            break;

        default:
            break;
        }
        
        return deviceId;
    }
    
    // Get the icon ressource ID used to identify this device
    public int getIconRessourceID()
    {
        int iconId;
        // Variants share their base model's icon, except BlueCLINOHP, which has its own drawable.
        switch (this)
        {
        case BlueLEVEL2D:
        case BlueLEVEL2DHP:
            iconId = R.drawable.device_icon_bluelevel_2d;
            break;
        case BlueCLINO:
        case BlueCLINO10Deg:
            iconId = R.drawable.device_icon_blueclino;
            break;
        case BlueCLINOHP:
            iconId = R.drawable.device_icon_blueclinohp;
            break;
        case BlueLEVEL:
        case BlueLEVEL5u:
            iconId = R.drawable.device_icon_bluelevel;
            break;
        case ZerotronicType1:
        case ZerotronicType2:
        case ZerotronicType3:
            iconId = R.drawable.device_icon_zerotronic;
            break;
        case MinilevelNT:
            iconId = R.drawable.device_icon_minilevel;
            break;
        case Clinotronic:
            iconId = R.drawable.device_icon_clinotronic;
            break;
        case MiniTCFunkEU:
        case MiniTCFunkUS:
            iconId = R.drawable.device_icon_minitc;
            break;
        case BlueTC:
            iconId = R.drawable.device_icon_bluetc;
            break;
        case BlueMETER:
            iconId = R.drawable.device_icon_bluemeter;
            break;
        case BlueMETER_SIGMA:
            iconId = R.drawable.device_icon_bluemetersigma;
            break;
        case NivelSWISS_D:
            iconId = R.drawable.device_icon_nivelswiss_d;
            break;
        case BlueCUBE:
            iconId = R.drawable.device_icon_wylerclino3d;
            break;
        // Covers ZeroMATIC 21, ZeroMATIC 22, CubeTRONIC and GenericDevice, which have no dedicated
        // icon.
        default:
            iconId = R.drawable.device_icon_unknown;
        }
        return iconId;
    }
    
    private static void logError(String message){
        Log.e("DEVICE_ID", message);
    }
}
