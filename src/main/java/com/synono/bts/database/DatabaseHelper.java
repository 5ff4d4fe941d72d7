package com.synono.bts.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens bts_devices.db at version 1 and hands schema creation and upgrades to DevicesTable;
 * TableColumn describes a column's plain name, its table-qualified name, an alias and an "as"
 * clause.
 */
public class DatabaseHelper extends SQLiteOpenHelper  {

	private static final String DATABASE_NAME = "bts_devices.db";
	private static final int DATABASE_VERSION = 1;

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		DevicesTable.onCreate(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		DevicesTable.onUpgrade(db, oldVersion, newVersion);
	}

	public interface TableColumn {
		String getName();

		String getLongName();

		String getAlias();

		String getAsAlias();
	}
}
