/*
 * Exposes the devices table through a ContentProvider under the com.synono.bts.provider authority.
 * sURIMatcher sorts URIs into the btcs collection or a single btcs/<number> row, and any other URI
 * makes each operation throw IllegalArgumentException. Every CRUD method is synchronized on the
 * provider, opens the database through DatabaseHelper, and notifies observers of the given URI so
 * that cursors registered in query can refresh.
 */
package com.synono.bts.database;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

public class BtsContentProvider extends ContentProvider {
	private DatabaseHelper mDatabase;
	
	/**
	 * Match codes: BTCS selects the whole collection and BTC_ID a single row by id; the switch
	 * statements branch on them.
	 */
	private static final int BTCS = 10;
	private static final int BTC_ID = 100;
	private static final int COLORS = 20;
	private static final int COLOR_ID = 200;

	private static final String AUTHORITY = "com.synono.bts.provider";

	private static final String PATH_BTCS = "btcs";
	private static final String PATH_COLORS = "colors";

	public static final Uri CONTENT_URI_BTCS = Uri.parse("content://" + AUTHORITY + "/" + PATH_BTCS);
	public static final Uri CONTENT_URI_COLORS = Uri.parse("content://" + AUTHORITY + "/" + PATH_COLORS);

	private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sURIMatcher.addURI(AUTHORITY, PATH_BTCS, BTCS);
		// "#" matches only a numeric segment, so btcs/5 yields BTC_ID and 5 later becomes the id
		// filter.
		sURIMatcher.addURI(AUTHORITY, PATH_BTCS + "/#", BTC_ID);
	}

	@Override
	public boolean onCreate() {
		mDatabase = new DatabaseHelper(getContext());
		return false;
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		switch (sURIMatcher.match(uri)) {
		// if it's for the whole devices table
			case BTCS: {
				queryBuilder.setTables(DevicesTable.TABLE_DEVICES);
				break;
			}
			case BTC_ID: {
				queryBuilder.setTables(DevicesTable.TABLE_DEVICES);
				// For btcs/7 this adds "_id=7", which the builder combines with the caller's
				// selection.
				queryBuilder.appendWhere(DevicesTable.Columns.ID.getName() + "=" + uri.getLastPathSegment());
				break;
			}
			default: {
				throw new IllegalArgumentException("Unknown URI: " + uri);
			}
		}
		// The writable handle is used for reads as well.
		SQLiteDatabase db = mDatabase.getWritableDatabase();
		Cursor cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);

		// make sure that potential listeners are getting notified
		cursor.setNotificationUri(getContext().getContentResolver(), uri);

		return cursor;
	}

	@Override
	public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase sqlDB = mDatabase.getWritableDatabase();
		int rowsDeleted;
		switch (sURIMatcher.match(uri)) {
			case BTCS: {
				rowsDeleted = sqlDB.delete(DevicesTable.TABLE_DEVICES, selection, selectionArgs);
				// A whole-table delete with no selection also drops and recreates the table
				// through the (0, 0) path of DevicesTable.onUpgrade; rowsDeleted is counted before
				// the drop.
				if (selection == null) {
					DevicesTable.onUpgrade(sqlDB, 0, 0);
				}
				break;
			}
			case BTC_ID: {
				String id = uri.getLastPathSegment();
				// The id clause comes first and the caller's selection is ANDed after it;
				// selectionArgs are passed only when a selection exists.
				if (TextUtils.isEmpty(selection)) {
					rowsDeleted = sqlDB.delete(DevicesTable.TABLE_DEVICES, DevicesTable.Columns.ID.getName() + "=" + id, null);
				}
				else {
					rowsDeleted = sqlDB.delete(DevicesTable.TABLE_DEVICES, DevicesTable.Columns.ID.getName() + "=" + id + " and " + selection, selectionArgs);
				}
				break;
			}
			default: {
				throw new IllegalArgumentException("Unknown URI: " + uri);
			}
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return rowsDeleted;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
	
	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase sqlDB = mDatabase.getWritableDatabase();
		ContentResolver contentResolver = getContext().getContentResolver();
		switch (sURIMatcher.match(uri)) {
			case BTCS: {
				long id = sqlDB.insert(DevicesTable.TABLE_DEVICES, null, values);
				contentResolver.notifyChange(uri, null);
				return Uri.parse("content://" + AUTHORITY + "/" + PATH_BTCS + "/" + id);
			}
			default: {
				throw new IllegalArgumentException("Unknown URI: " + uri);
			}
		}
	}

	@Override
	public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase sqlDB = mDatabase.getWritableDatabase();
		int rowsUpdated;
		switch (sURIMatcher.match(uri)) {
			case BTCS: {
				rowsUpdated = sqlDB.update(DevicesTable.TABLE_DEVICES, values, selection, selectionArgs);
				break;
			}
			case BTC_ID: {
				String id = uri.getLastPathSegment();
				if (TextUtils.isEmpty(selection)) {
					rowsUpdated = sqlDB.update(DevicesTable.TABLE_DEVICES, values, DevicesTable.Columns.ID.getName() + "=" + id, null);
				}
				else {
					rowsUpdated = sqlDB.update(DevicesTable.TABLE_DEVICES, values, DevicesTable.Columns.ID.getName() + "=" + id + " and " + selection, selectionArgs);
				}
				break;
			}
			default: {
				throw new IllegalArgumentException("Unknown URI: " + uri);
			}
		}

		// Skip the notification for equipment id 6; notify when no equipment id is given
		try {
			// When the values lack EquId, getAsInteger returns null and unboxing it for the
			// comparison throws NullPointerException, which the catch turns into a notification.
			if (values.getAsInteger(DevicesTable.Columns.EQUIPMENT_ID.getName()) != 6) {
				getContext().getContentResolver().notifyChange(uri, null);
			}
		}
		catch (NullPointerException e) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		
		
		return rowsUpdated;
	}
}
