package com.galsator.library.wybus.devices;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.galsator.application.bluemeter.R;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Process-wide singleton holding one writable connection plus a cached list of devices, with bus
 * addresses from 100 upward.
 */
public class DeviceDatabase extends SQLiteOpenHelper
{

  private static final String DB_NAME = "devices.db";
  private static final int DB_VERSION = 2;
  private static final String TABLE_DEVICES = "devices";

  private static final String COLUMN_ID = "_id";
  private static final String COLUMN_SERIAL_NUMBER = "sn";
  private static final String COLUMN_MAC_ADDRESS = "mac";
  private static final String COLUMN_DB_ID = "dbId";
  private static final String COLUMN_NAME = "name";
  private static DeviceDatabase mStaticDeviceDatabase = null;
  private Context mContext;
  private SQLiteDatabase mDatabase;
  private List<WyBusDevice> mDirectlyConnectableDevices = null;
  
  private DeviceDatabase(Context context)
  {
    super(context, DB_NAME, null, DB_VERSION);
    mContext = context;
  }

  /**
   * Only the first call uses context: it opens the database and loads the device list. Later calls
   * return the same instance.
   */
  public static DeviceDatabase getInstance(Context context)
  {
    if (mStaticDeviceDatabase == null)
    {
      logInfo( "Create a new static device database" );
      mStaticDeviceDatabase = new DeviceDatabase(context);
      mStaticDeviceDatabase.open();
      mStaticDeviceDatabase.loadDirectlyConnectableDevices();
    }
    return mStaticDeviceDatabase;
  }
  
  /**
   * Returns null, after logging, if getInstance(Context) was never called.
   */
  public static DeviceDatabase getInstance()
  {
    if (null == mStaticDeviceDatabase) {
        logError( "Device database never instantiated" );
    }
    return mStaticDeviceDatabase;
  }

  /**
   * Script errors are only logged, so a failed create leaves the helper with no tables and no
   * exception.
   */
  @Override
  public void onCreate(SQLiteDatabase db)
  {
    try
    {
      logInfo("onCreate");
      db.execSQL(getAssetSqlFileContent(R.raw.device_database_on_create));
    }
    catch (SQLException se)
    {
        logError(se.getMessage());
    }
    catch (IOException ioe)
    {
        logError(ioe.getMessage());
    }
  }

  /**
   * Versions 0 and 1 run the upgrade script and then the create script. Per the log, this deletes
   * stored devices. Later versions do nothing.
   */
  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
  {
    switch (oldVersion)
    {
    case 0:
    case 1:

        logInfo( "Upgrades from database version 1 will delete all previously connected device" );
      
        try
        {
            db.execSQL(getAssetSqlFileContent(R.raw.device_database_on_updgrade_from_1));
            db.execSQL(getAssetSqlFileContent(R.raw.device_database_on_create));
        }
        catch (SQLException se)
        {
            logError(se.getMessage());
        }
        catch (IOException ioe)
        {
            logError(ioe.getMessage());
        }
    default:
    }
  }

  private void open()
  {
    mDatabase = this.getWritableDatabase();
  }

  public void loadDirectlyConnectableDevices()
  {
    loadDirectlyConnectableDevices(false);
  }

  /**
   * Without forceReload an existing list is not cleared, so loaded devices are appended to it.
   * Each database row index becomes address index+100.
   */
  public void loadDirectlyConnectableDevices(boolean forceReload)
  {
    if (null == mDirectlyConnectableDevices)
    {
        mDirectlyConnectableDevices = new LinkedList<WyBusDevice>();
    }
    else if (forceReload)
    {
        mDirectlyConnectableDevices.clear();
    }
    // Rows are addressed by cursor position through get_ID, which runs a query per row.
    for (int index = 0; index<getDatabaseEntryCount(); index++)
    {
        mDirectlyConnectableDevices.addAll(WyBusDevice.loadDevicesFromDatabase(this, this.get_ID(index), index+100));
    }
  }

  /**
   * Existing device objects are kept (in their old order) when their mId still exists in the
   * database. Rows no longer present are dropped, new rows are appended, and every address is
   * renumbered from 100.
   */
  public void refreshDirectlyConnectableDevices()
  {
    List<WyBusDevice> newDeviceList = new LinkedList<WyBusDevice>();
    List<WyBusDevice> nextValidList = new LinkedList<WyBusDevice>();
    // Load devices freshly from the internal database, since they might have been deleted and/or renumbered 
    for (int index = 0; index<getDatabaseEntryCount(); index++)
    {
       newDeviceList.addAll(WyBusDevice.loadDevicesFromDatabase(this, this.get_ID(index), index+100));
    }
    // Compare previous list to new list and add only those previous list devices to the new valid list,
    // which are still found in the new list
    for (WyBusDevice wyBusDevice : mDirectlyConnectableDevices)
    {
        WyBusDevice removeMe = null;
        for (WyBusDevice newDevice : newDeviceList)
        {
            // Matching is by mId only. Each matched new entry is removed so it is not appended a
            // second time.
            if (newDevice.mId == wyBusDevice.mId)
            {
               nextValidList.add(wyBusDevice);
               removeMe = newDevice;
               break;
            }
        }
        if (null != removeMe)
        {
           newDeviceList.remove(removeMe);
        }
    }
    // Append all newly detected devices
    nextValidList.addAll(newDeviceList);
    // Renumber the addresses
    for (int index = 0; index<nextValidList.size(); index++)
    {
        nextValidList.get(index).setAddress(index + 100);
    }
    // Make the update
    mDirectlyConnectableDevices.clear();
    mDirectlyConnectableDevices.addAll(nextValidList);
  }
  
  /**
   * serialNumber must not be null. Returns the first device whose serial number matches, or null.
   */
  public WyBusDevice getWyBusDeviceFromDirectlyConnectableDevicesList(String serialNumber)
  {
    Iterator<WyBusDevice> iterator = mDirectlyConnectableDevices.iterator();
    WyBusDevice device;
    while (iterator.hasNext()){
        device = iterator.next();
        if (serialNumber.equals(device.getSerialNumber())){
            return device;
        }
    }
    return null;
  }

  /**
   * Provides access to the already loaded list of directly connectable devices.
   * 
   * @return the list of directly connectable devices
   */
  public List<WyBusDevice> getDirectlyConnectableDevices()
  {
    return mDirectlyConnectableDevices;
  }
  
  /*
   * Returns list of WyBusDevice objects similar to mDirectlyConnectableDevices,
   * but there will be only one entry per base device in this list.
   */
  public List<WyBusDevice> getDirectlyConnectableBaseDevices()
  {
      // Keeps the first device for each getId() value, in list order.
      List<WyBusDevice> baseDevices = new LinkedList<WyBusDevice>();
      boolean baseDeviceAlreadyInList;
      
      for (WyBusDevice addMe : mDirectlyConnectableDevices){
          baseDeviceAlreadyInList = false;
          for (WyBusDevice baseDevice : baseDevices){
              if (addMe.getId() == baseDevice.getId()){
                  baseDeviceAlreadyInList = true;
                  break;
              }
          }
          if (false == baseDeviceAlreadyInList){
              baseDevices.add(addMe);
          }
      }
      
      return baseDevices;
  }
  
  /**
   * Looks up the directly connectable devices by short string and returns the first matching device or null.
   * 
   * @param shortString Short string to search
   * @return Instance of WyBusDevice with matching short string or null
   */
  public WyBusDevice getBaseDeviceByShortString(String shortString){
      
      // Loop through all directly connectable devices
      for (WyBusDevice device : getDirectlyConnectableDevices()){
          // Case-insensitive comparison. The first match wins.
          if (device.getShortString().equalsIgnoreCase(shortString)){
              return device;
          }
      }
      
      return null;
  }

  /**
   * Reads the whole raw resource into one string using the platform default charset.
   */
  private String getAssetSqlFileContent(int resourceId) throws IOException
  {
    InputStream sqlScriptFile = mContext.getResources().openRawResource(
        resourceId);

    // Get the size of the file
    int fileSize = sqlScriptFile.available();

    // Read the entire asset into a local byte buffer.
    byte[] buffer = new byte[fileSize];
    // readFully keeps reading until the buffer is full, as one read may return less.
    new DataInputStream(sqlScriptFile).readFully(buffer);
    sqlScriptFile.close();

    // Convert the buffer into a string.
    String sqlFileContent = new String(buffer);
    logVerbose("Contents:\n\n" + sqlFileContent);
    return sqlFileContent;
  }

  /**
   * The dbId (ordinal), not the chip ID, is stored, while the log shows the chip ID. Returns the
   * new row ID from SQLiteDatabase.insert, which is -1 on error.
   */
  public long putNewDevice(String serialNumber, String macAddress,
      DEVICE_ID deviceId, String name)
  {
    logInfo( "putNewDevice(" + serialNumber + ", " + macAddress + ", " + deviceId.getChipID() + ", " + name + ")" );
    ContentValues values = new ContentValues();
    values.put(COLUMN_SERIAL_NUMBER, serialNumber);
    values.put(COLUMN_MAC_ADDRESS, macAddress);
    values.put(COLUMN_DB_ID, deviceId.getDbId());
    values.put(COLUMN_NAME, name);

    return mDatabase.insert(TABLE_DEVICES, null, values);
  }

  /**
   * Only the stored row is deleted. The cached device list changes only after a reload or refresh.
   */
  public void removeDevice(long _id)
  {
    try{
      mDatabase.delete(TABLE_DEVICES,
        COLUMN_ID + "=" + _id, null);
    }
    catch (SQLException se){
        logError( se.getMessage() );
    }
  }

  /**
   * Counts stored rows, not loaded devices (see getCount). Returns 0 if the query yields no row.
   */
  public int getDatabaseEntryCount()
  {
    Cursor c = mDatabase.rawQuery(
        String.format("select count(*) from %s", TABLE_DEVICES), null);
    int count = 0;
    if (c.moveToFirst())
    {
      count = c.getInt(0);
    }
    c.close();
    return count;
  }

  /**
   * Returns the number of loaded directly connectable devices
   * 
   * @return int: number of directly connectable devices
   */
  public int getCount()
  {
      return mDirectlyConnectableDevices.size();
  }

  /**
   * Logs a warning and returns null when no row has this _id.
   */
  public String getSerialNumber(long _id)
  {
    Cursor c = mDatabase.query(TABLE_DEVICES,
        new String[] { COLUMN_SERIAL_NUMBER }, COLUMN_ID + "==" + _id,
        null, null, null, null);
    String serialNumber = null;
    if (c.moveToFirst())
    {
      serialNumber = c.getString(0);
    }
    else
    {
      logWarning("Could not find serial number for _id " + _id);
    }
    c.close();
    return serialNumber;
  }

  /**
   * Returns the serial number of the device with the specified MAC address from
   * the device database if it was stored before. If the device is not in the
   * database, NULL is returned.
   * 
   * @param macAddress
   * @return String serialNumber or NULL
   */
  public String getSerialNumberFromMacAddress(String macAddress)
  {
    if (macAddress == null)
    {
      return null;
    }
    Cursor c = mDatabase.rawQuery(String.format("select %s from %s where %s==?",
        COLUMN_SERIAL_NUMBER, TABLE_DEVICES, COLUMN_MAC_ADDRESS),
        new String[] { macAddress });
    String sn = null;
    if (c.moveToFirst())
    {
      sn = c.getString(0);
    }
    c.close();
    return sn;
  }

  /**
   * Returns the MAC address of the device with the specified id from
   * the device database if it was stored before. If the device is not in the
   * database, NULL is returned.
   * 
   * @param _id
   * @return String macAddress or NULL
   */
  public String getMacAddress(long _id)
  {
    Cursor c = mDatabase
        .rawQuery(String.format("select %s from %s where %s=='%s';", COLUMN_MAC_ADDRESS, TABLE_DEVICES, COLUMN_ID, _id), null);
    String ma = null;
    if (c.moveToFirst()){
      ma = c.getString(0);
    }
    c.close();
    return ma;
  }

  /**
   * Returns the stored DEVICE_ID database id belonging to the device
   * identified by it's id. If the device is not in the database, -1 is returned.
   * 
   * @param _id
   * @return int DEVICE_ID database id or -1
   */
  public int getDEVICE_ID_DbId(long _id)
  {
    Cursor c = mDatabase
        .rawQuery(String.format("select %s from %s where %s=='%s';", COLUMN_DB_ID, TABLE_DEVICES, COLUMN_ID, _id), null);
    int dbId = -1;
    if (c.moveToFirst()){
      dbId = c.getInt(0);
    }
    c.close();
    return dbId;
  }
  
  /**
   * Returns the id of the device at the specified position in
   * the device database. If there is no such position, -1 is returned.
   * 
   * @param position
   * @return int id or -1
   */
  public int get_ID(int position)
  {
    // No ORDER BY is used, so positions follow SQLite's result order. A position past the end
    // gives -1.
    Cursor c = mDatabase.rawQuery(
        String.format("select %s from %s;", COLUMN_ID, TABLE_DEVICES),
        null);
    int _id = -1;
    if (c.moveToPosition(position))
    {
        _id = c.getInt(0);
    }
    c.close();
    return _id;
  }

  /**
   * Returns the DEVICE_ID of the device identified by its id.
   * 
   * @param _id
   * @return DEVICE_ID
   */
  public DEVICE_ID getDeviceId(long _id){
      // Converts the stored ordinal back to a constant via DEVICE_ID.getFromDbId.
      return DEVICE_ID.getFromDbId( getDEVICE_ID_DbId(_id) );
  }

  /**
   * Returns a LinkedHashMap with the names and MAC addresses of all devices
   * in the device database.
   * 
   * @return LinkedHashMap of name to MAC address
   */
  public LinkedHashMap<String, String> getNamesAndAddresses()
  {
    LinkedHashMap<String, String> namesAndAddresses = new LinkedHashMap<String, String>();
    Cursor c = mDatabase.rawQuery("select name,mac from devices;", null);
    if (c.moveToFirst())
    {
      do
      {
        String name = c.getString(0);
        String address = c.getString(1);
        logInfo("Name: " + name + ", Address: " + address);
        // A repeated name replaces the earlier MAC but keeps the first insertion position.
        namesAndAddresses.put(name, address);
      } while (c.moveToNext());
    }
    c.close();
    return namesAndAddresses;
  }

  /**
   * Returns the mac address who belongs to the given serial number, if no
   * corresponding entry was found, null is returned.
   */
  public String getMacAddressFromSerialNumber(String serialNumber)
  {
    if (serialNumber == null)
    {
      return null;
    }
    // If several rows share the serial number, the first returned row wins.
    Cursor c = mDatabase.rawQuery(String.format("select %s from %s where %s==?",
        COLUMN_MAC_ADDRESS, TABLE_DEVICES, COLUMN_SERIAL_NUMBER),
        new String[] { serialNumber });
    String macAddress = null;
    if (c.moveToFirst()){
      macAddress = c.getString(0);
    }
    c.close();
    return macAddress;
  }

  /**
   * Searches the database for the specified serial number and returns the
   * id of its entry. If the serial number is not found, -1 is returned instead.
   * @param sn
   * @return id of the device's entry
   */
  public int getIdFromSerialNumber(String sn)
  {
    // Returns the row _id of the first match, -1 if none.
    Cursor c = mDatabase.query( TABLE_DEVICES, new String[] { COLUMN_ID }, COLUMN_SERIAL_NUMBER + "=?", new String[] { sn }, null, null, null);
    int _id = -1;
    if ( c.moveToFirst() ) {
      _id = c.getInt(0);
    }
    else {
        logWarning(sn + " not found in database.");
    }
    c.close();
    return _id;
  }

  private static void logInfo(String message)
  {
    Log.i("DeviceDatabase", message);
  }

  private static void logWarning(String message)
  {
      Log.w("DeviceDatabase", message);
  }
  
  private static void logError(String message){
      Log.e("DeviceDatabase", message);
  }
  
  private static void logVerbose(String message){
      Log.v("LevelSoftDatabase", message);
  }

  /**
   * This is a non-static inner class, so it can only be created through a DeviceDatabase instance.
   */
  public class DeviceDatabasePack
  {
    private int mId;
    public String serialNumber;
    public String macAddress;
    public int chipID;

    public DeviceDatabasePack(int id, String sn, String ma, int cid)
    {
      mId = id;
      serialNumber = sn;
      macAddress = ma;
      chipID = cid;
    }

    public int getID()
    {
      return mId;
    }
  }

}
