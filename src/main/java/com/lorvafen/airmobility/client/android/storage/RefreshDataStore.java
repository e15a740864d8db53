/*
 * Keeps keyed refresh records in a SQLite table, each with a value, a timestamp stored as a long,
 * and an optional related global key. set replaces any row with the same key, get loads one key,
 * and getAll loads every row; timestamps pass through DateUtils in both directions. Schema version
 * 4 added related_global_key. Both the write and read paths turn a missing related key into an
 * empty string.
 */
package com.lorvafen.airmobility.client.android.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorvafen.airmobility.client.storage.RefreshDataIndex;
import com.lorvafen.airmobility.client.utils.DateUtils;
import com.lorvafen.airmobility.client.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class RefreshDataStore extends AmcStore {


	public RefreshDataStore(Context context) {
            super(context, "am_refresh_data.db", "am_refresh_data", 4);
    }


	public synchronized void set(final RefreshDataIndex index) {

		doWriteAction(
			new DbWriteAction() {

				public void executeAction(SQLiteDatabase db) {

					// quotes are doubled so the key stays a single SQL literal
					db.execSQL(
						"delete from " + m_sTable + " where key = '"
							+ (index.key == null ? null : index.key.replace("'", "''")) + "'"
					);

					// The delete followed by an insert acts as a replace, so set does not hit the
					// primary key constraint when the key already exists.
					ContentValues values = new ContentValues();
					values.put("key", index.key);
					values.put("value", index.value);
					values.put("timestamp", DateUtils.DateToLong(index.timestamp));
					// related_global_key is declared not null in the create command, so a null
					// related key is stored as an empty string.
					values.put("related_global_key", (index.relatedGlobalKey == null ? "" : index.relatedGlobalKey));

					db.insertOrThrow(m_sTable, null, values);
				}
			},
			"set"
		);
	}

	public synchronized RefreshDataIndex get(final String key){
		final RefreshDataIndex index = new RefreshDataIndex();

		doReadAction(
				"select key, value, timestamp, related_global_key from " + m_sTable + "" +
				" where key='" + (key == null ? null : key.replace("'", "''")) + "'", null,
				new DbReadAction() {
					public void executeAction(SQLiteDatabase db, Cursor cursor) {
						// Only the first row is used; key is the table's primary key, so at most
						// one row matches.
						if (cursor.moveToNext()) {
							index.key = cursor.getString(0);
							index.value = cursor.getString(1);
							index.timestamp = DateUtils.LongToDate(cursor.getLong(2));
							index.relatedGlobalKey = cursor.getString(3);
						}
					}
				},
				"RefreshDataIndex"
		);

		// Callers get null instead of the holder when its key is empty according to
		// StringUtils.isEmpty.
		if(StringUtils.isEmpty(index.key))
			return null;
		else
			return index;
	}

	public synchronized List<RefreshDataIndex> getAll(){

		final List<RefreshDataIndex> collection = new ArrayList<RefreshDataIndex>();

		doReadAction(
				"select key, value, timestamp, related_global_key from " + m_sTable + "",
				null,
				new DbReadAction() {
					public void executeAction(SQLiteDatabase db, Cursor cursor) {
						while (cursor.moveToNext()) {
							RefreshDataIndex index = new RefreshDataIndex();
							index.key = cursor.getString(0);
							index.value = cursor.getString(1);
							index.timestamp = DateUtils.LongToDate(cursor.getLong(2));
							// Rows in tables upgraded by the alter in onUpgrade can hold null
							// here, because that column is added without a not null constraint.
							// Such rows read as an empty string.
							if(cursor.isNull(3)) {
								index.relatedGlobalKey = "";
							}
							else
								index.relatedGlobalKey = cursor.getString(3);
							collection.add(index);
						}
					}
				},
				"RefreshDataIndex"
		);
		return collection;
	}

	// STORE ABSTRACT METHOD IMPLEMENTATIONS
	
	@Override
	protected void onUpgrade(SQLiteDatabase db, int iOldVersion, int iNewVersion) {
		if (iOldVersion != iNewVersion) {
			if (iOldVersion < 4 && iNewVersion >= 4) {
				// Any failure of the alter is swallowed, so the upgrade goes on with the table as
				// it was.
				try {
					db.execSQL("alter table " + m_sTable + " add related_global_key text");
				} catch (Exception ex) {
					// ignore
				}
			}
		} else {
			super.onUpgrade(db, iOldVersion, iNewVersion);
		}
	}
	
	@Override
	protected String[] getCreateCommands() {

		String[] asQuery = {
				"create table " + m_sTable +
						// key, value, timestamp, related_global_key
						" (key text primary key, value text not null, timestamp int, related_global_key text not null)"
		};

		return(asQuery);
	}
}
