/*
 * Defines the devices table schema and converts between KochBluetoothDevice objects and rows
 * reached through the content provider. Reading runs getDeviceFromUri, then a resolver query, then
 * getDeviceFromCursor and DeviceFactory, and the row URI is stored back on the device. Saving
 * builds ContentValues, then updates when the device already has a URI, or inserts and stores the
 * returned URI. DatabaseHelper and the provider's whole-table delete call onCreate and onUpgrade.
 */
package com.synono.bts.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.synono.bts.EquipmentInfo;
import com.synono.bts.bluetooth.device.DeviceFactory;
import com.synono.bts.bluetooth.device.KochBluetoothDevice;

public class DevicesTable {
	public static final String TABLE_DEVICES = "devices";
	/**
	 * The not-null columns (Address, Name, EquId, EquVer, FwVer, lastAdvertise) must all be given
	 * on insert, which the full branch of saveDevice does.
	 */
	private static final String DATABASE_CREATE = "create table "
			+ TABLE_DEVICES + "("
			+ Columns.ID.getName() + " integer primary key autoincrement, "
			+ Columns.ADDRESS.getName() + " text not null, "
			+ Columns.NAME.getName() + " text not null, "
			+ Columns.TYPE.getName() + " integer,"
			+ Columns.EQUIPMENT_ID.getName() + " integer not null,"
			+ Columns.EQUIPMENT_VERSION.getName() + " integer not null,"
			+ Columns.FW_VERSION.getName() + " integer not null,"
			+ Columns.TEMP.getName() + " integer," 
			+ Columns.HUMIDITY.getName() + " integer," 
			+ Columns.PRESSURE.getName() + " integer,"
			+ Columns.LAST_AD.getName() + " long not null,"
			+ Columns.HAS_HEATER.getName() + " boolean);";

	@SuppressWarnings("unchecked")
	public static KochBluetoothDevice getDeviceFromUri(Context context, Uri uri) {
		KochBluetoothDevice device = null;

		if (uri != null) {
			String[] projections = {
					Columns.ID.getName(),
					Columns.ADDRESS.getName(),
					Columns.NAME.getName(),
					Columns.TYPE.getName(),
					Columns.EQUIPMENT_ID.getName(),
					Columns.EQUIPMENT_VERSION.getName(),
					Columns.FW_VERSION.getName(),
					Columns.TEMP.getName(),
					Columns.HUMIDITY.getName(),
					Columns.PRESSURE.getName(),
					Columns.LAST_AD.getName(),
					Columns.HAS_HEATER.getName()
			};

			// Expects a single-row URI such as btcs/<id>; only the first row of the cursor is
			// used.
			Cursor cursor = context.getContentResolver().query(uri, projections, null, null, null);

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					device = getDeviceFromCursor(cursor);
					// Keeping the row URI makes a later saveDevice update this row instead of
					// inserting a new one.
					device.setUri(uri);
				}
				cursor.close();
			}
		}

		return device;
	}

	@SuppressWarnings("unchecked")
	public static <Device extends KochBluetoothDevice> Device getDeviceFromUri(Context context, Uri uri, Class<Device> deviceClass)
	{
		KochBluetoothDevice kochDevice = getDeviceFromUri(context, uri);
		Device device = null;
		if (kochDevice != null) {
			// Requires the exact class, so an instance of a subclass of deviceClass yields null
			// rather than a cast.
			if (kochDevice.getClass().equals(deviceClass)) {
				device = deviceClass.cast(kochDevice);
			}
		}

		return device;
	}

	@SuppressWarnings("unchecked")
	public static KochBluetoothDevice getDeviceFromCursor(Cursor cursor) {

		return DeviceFactory.create(cursor);
	}

	public static boolean saveDevice(Context context, KochBluetoothDevice device) {
		return saveDevice(context, device, false);
	}
	
	/**
	 * Returns true only when a new row was inserted; an update returns false.
	 */
	public static boolean saveDevice(Context context, KochBluetoothDevice device, boolean isFourChannelUpdate) {

		EquipmentInfo eqInfo = device.getEquipmentInfo();
		// Setup values to be inserted to database
		ContentValues values = new ContentValues();

		// This branch omits Name, the readings and lastAdvertise, leaving those stored values
		// untouched, so it suits devices that already have a row.
		if(isFourChannelUpdate) {
			values.put(DevicesTable.Columns.ADDRESS.getName(), device.getAddress());
			values.put(DevicesTable.Columns.EQUIPMENT_ID.getName(), device.getEquipmentId().getId());
			values.put(DevicesTable.Columns.EQUIPMENT_VERSION.getName(), eqInfo.getVersion());
			values.put(DevicesTable.Columns.FW_VERSION.getName(), eqInfo.getDimmerVersion());
			values.put(DevicesTable.Columns.HAS_HEATER.getName(), eqInfo.isHasHeater());
		}
		else {
			values.put(DevicesTable.Columns.ADDRESS.getName(), device.getAddress());
			// Name is a not-null column, so a null name is replaced by a fixed text.
			values.put(DevicesTable.Columns.NAME.getName(), (device.getName() == null) ? "Missing name" : device.getName());
			values.put(DevicesTable.Columns.EQUIPMENT_ID.getName(), device.getEquipmentId().getId());
			values.put(DevicesTable.Columns.EQUIPMENT_VERSION.getName(), eqInfo.getVersion());
			values.put(DevicesTable.Columns.FW_VERSION.getName(), eqInfo.getDimmerVersion());
			values.put(DevicesTable.Columns.TEMP.getName(), eqInfo.getTemperature());
			values.put(DevicesTable.Columns.HUMIDITY.getName(), eqInfo.getHumidity());
			values.put(DevicesTable.Columns.PRESSURE.getName(), eqInfo.getPressure());
			values.put(DevicesTable.Columns.LAST_AD.getName(), System.currentTimeMillis());
			values.put(DevicesTable.Columns.HAS_HEATER.getName(), eqInfo.isHasHeater());
		}

		// Type is always stored as 0.
		values.put(DevicesTable.Columns.TYPE.getName(), 0);
		boolean didInsert = false;
		// The update is filtered both by the URI's id and by the device's address, which the
		// provider ANDs together.
		if (device.getUri() != null) {
			// update
			int amount = context.getContentResolver().update(device.getUri(),
					values,
					DevicesTable.Columns.ADDRESS.getName() + "=?",
					new String[]{ device.getAddress() });
			// Notifies again here because the provider skips its own notification when EquId is 6.
			context.getContentResolver().notifyChange(device.getUri(), null);
			// In the four-channel branch lastAdvertise is not set, so getAsLong returns null and
			// the log shows "null".
			Log.d("DevicesTable", "updated rows: " + amount + " to timestamp: " + values.getAsLong(DevicesTable.Columns.LAST_AD.getName()));
		}
		else {
			// insert device into database
			Uri uri = context.getContentResolver().insert(BtsContentProvider.CONTENT_URI_BTCS, values);
			// The returned row URI, for example .../btcs/12, is what later updates use.
			device.setUri(uri);
			didInsert = true;
		}

		return didInsert;
	}
	
	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}

	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The version pair (0, 0) is the signal the provider's whole-table delete sends to clear
		// the table; both branches drop and recreate it and differ only in their log.
		if (oldVersion == 0 && newVersion == 0){
			Log.d(DevicesTable.class.getName(), "Clearing table");
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_DEVICES);
			onCreate(db);
		}
		else {
			Log.w(DevicesTable.class.getName(),
					"Upgrading database from version " + oldVersion
					+ " to " + newVersion
					+ ", which will destroy all old data");
			
			
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_DEVICES);
			onCreate(db);
		}
	}

	/**
	 * Names used both in DATABASE_CREATE and in query projections, so renaming one changes the
	 * schema.
	 */
	public enum Columns implements DatabaseHelper.TableColumn {
		ID("_id"),
		ADDRESS("Address"),
		NAME("Name"),
		TYPE("Type"),
		EQUIPMENT_ID("EquId"),
		EQUIPMENT_VERSION("EquVer"),
		FW_VERSION("FwVer"),
		TEMP("temp"),
		HUMIDITY("humidity"),
		PRESSURE("pressure"),
		LAST_AD("lastAdvertise"),
		HAS_HEATER("HasHeater")
		;

		private final String mColumn;

		private Columns(String column) {
			mColumn = column;
		}

		@Override
		public String getName() {
			return mColumn;
		}

		@Override
		public String getLongName() {
			return DevicesTable.TABLE_DEVICES + "." + mColumn;
		}

		@Override
		public String getAlias() {
			// NAME gives "devicesName" here and "devices.Name as devicesName" from getAsAlias.
			return DevicesTable.TABLE_DEVICES + mColumn;
		}

		@Override
		public String getAsAlias() {
			return getLongName() + " as " + getAlias();
		}
	}
}
