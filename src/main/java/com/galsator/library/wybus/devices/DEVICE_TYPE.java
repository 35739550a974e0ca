/*
 * Maps a numeric device type from 1 to 3 to a named category and back.
 */
package com.galsator.library.wybus.devices;

public enum DEVICE_TYPE
{
  Wyler(1), Basic(2), Tesa(3);
  private int deviceType;

  DEVICE_TYPE(int deviceType)
  {
    this.deviceType = deviceType;
  }
  
  public int getDeviceType()
  {
    return deviceType;
  }
  
  /**
   * An instance method despite ignoring its receiver; any number outside 1 to 3 gives null.
   */
  public DEVICE_TYPE getFromNumber(int deviceType)
  {
    switch (deviceType)
    {
    case 1:
      return DEVICE_TYPE.Wyler;
    case 2:
      return DEVICE_TYPE.Basic;
    case 3:
      return DEVICE_TYPE.Tesa;
    default:
      return null;
    }
  }
}
