/*
 * A WyBusDevice that always rounds to one micrometer, reports no sibling, zoom or relative zero
 * support, and keeps a fixed bus address.
 */
package com.galsator.library.wybus.devices;

import com.galsator.library.wybus.RoundingMode;

public class Minilevel extends WyBusDevice
{
    protected Minilevel(long id, int address) {
        super(id, address, 1);
    }
    
    public RoundingMode getRoundingMode()
    {
        return RoundingMode.OneMicroMeter; // Always
    }
    
    public boolean hasSiblingDevice(int subAddress){
        return false;
    }
    
    public int getLowerZoomLevelLimit()
    {
        return 0; // Not supported
    }
    
    public int getUpperZoomLevelLimit()
    {
        return 0; // Not supported
    }
    
    @Override
    public boolean supportsRelativeZero()
    {
        return false;
    }
    
    /**
     * Ignores the argument, so when DeviceDatabase.refreshDirectlyConnectableDevices renumbers
     * devices to index + 100, a Minilevel still keeps 255.
     */
    public void setAddress(int address){
        mAddress = 255; // The address is always fixed to 255
        return;
    }
}
