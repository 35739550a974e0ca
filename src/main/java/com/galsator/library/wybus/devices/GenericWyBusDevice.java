/*
 * A WyBusDevice built from a MAC address alone that reports 0 for both zoom level limits.
 */
package com.galsator.library.wybus.devices;

public class GenericWyBusDevice extends WyBusDevice 
{
    protected GenericWyBusDevice(String macAddress){
        super(macAddress);
    }
    
    public int getUpperZoomLevelLimit(){
        return 0;
    }
    public int getLowerZoomLevelLimit(){
        return 0;
    }
}
