/*
 * Counts resource uses, with one row per id, type and timestamp and a count column. incrementUsage
 * is the entry point. When the trackUsage config value is true, it looks up the existing row
 * through getItem, adds one, and writes the row back with set, which replaces it by deleting and
 * then inserting. When submit is set, it also queues a ResourceUsageForm in the outbox and starts
 * OutboxService. getCollection returns every row oldest first, and deleteOldEntries removes rows
 * older than a cutoff.
 */
package com.lorvafen.airmobility.client.android.storage;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.lorvafen.airmobility.client.android.CustomApplication;
import com.lorvafen.airmobility.client.android.ResourceUsageForm;
import com.lorvafen.airmobility.client.android.service.OutboxService;
import com.lorvafen.airmobility.client.storage.ResourceUsageIndex;
import com.lorvafen.airmobility.client.utils.DateUtils;

import java.util.ArrayList;
import java.util.Date;

public class ResourceUsageStore extends AmcStore
{
	public ResourceUsageStore(Context context)
	{
		// Passes the database file name, table name and schema version 3 to AmcStore.
		super(context, "amc_resource_usage_index.db", "amc_resource_usage_index", 3);
	}

	// delete all entries older than specified date
	public static void deleteOldEntries(Date timestamp)
	{
		ResourceUsageStore store;

		// Builds a store on the application context, so callers need no instance of their own.
		store = new ResourceUsageStore(CustomApplication.getAppContext());
		store.deleteOldEntriesByDate(timestamp);
	}

	public void deleteOldEntriesByDate(Date timestamp)
	{
		final long timeMillis;

		// Only rows strictly older than the cutoff are removed; a row stamped exactly at the
		// cutoff stays.
		timeMillis = DateUtils.DateToLong(timestamp);

		doWriteAction(new DbWriteAction()
		{
			@Override
			public void executeAction(SQLiteDatabase db)
			{
				db.execSQL("delete from " + m_sTable + " where timestamp < '" + timeMillis + "'");
			}
		}, "delete");
	}

	/**
	 * Returns every row oldest first. The cursor columns are read by position in the order of the
	 * select list.
	 */
	public ArrayList<ResourceUsageIndex> getCollection()
	{
		final ArrayList<ResourceUsageIndex> collection;
		String sql;

		collection = new ArrayList<ResourceUsageIndex>();

		sql = "select `id`, `type`, `timestamp`, `count` from " + m_sTable;
		sql += " order by timestamp";
		doReadAction(sql, null, new DbReadAction()
		{
			@Override
			public void executeAction(SQLiteDatabase db, Cursor cursor)
			{
				ResourceUsageIndex index;

				while (cursor.moveToNext())
				{
					index = new ResourceUsageIndex();
					index.id = cursor.getString(0);
					index.type = cursor.getString(1);
					index.timestamp = DateUtils.LongToDate(cursor.getLong(2));
					index.count = cursor.getInt(3);
					collection.add(index);
				}
			}
		}, "getCollection");

		return collection;
	}

	/**
	 * The timestamp must equal the stored long exactly, so a Date that differs by one millisecond
	 * is a different key. Because id and type pass through String.valueOf, a null is matched as
	 * the text "null".
	 */
	public ResourceUsageIndex getItem(String id, String type, Date timestamp)
	{
		final ArrayList<ResourceUsageIndex> collection;
		String sql;

		collection = new ArrayList<ResourceUsageIndex>();

		sql = "select `id`, `type`, `timestamp`, `count` from " + m_sTable;
		sql += " where id = " + DatabaseUtils.sqlEscapeString(String.valueOf(id)) +
				" AND type = " + DatabaseUtils.sqlEscapeString(String.valueOf(type)) +
				" AND timestamp = '" + DateUtils.DateToLong(timestamp) + "'";

		sql += " order by timestamp";
		doReadAction(sql, null, new DbReadAction()
		{
			@Override
			public void executeAction(SQLiteDatabase db, Cursor cursor)
			{
				ResourceUsageIndex index;

				while (cursor.moveToNext())
				{
					index = new ResourceUsageIndex();
					index.id = cursor.getString(0);
					index.type = cursor.getString(1);
					index.timestamp = DateUtils.LongToDate(cursor.getLong(2));
					index.count = cursor.getInt(3);
					collection.add(index);
				}
			}
		}, "getCollection");

		// Gives null when no row matches; if several rows match, the first in timestamp order is
		// returned.
		if(collection.size()==0)
			return null;
		return collection.get(0);
	}

	/**
	 * Does nothing unless the trackUsage config value is true; a missing value counts as false.
	 * Example: with no row for ("r1", "video", d), the count starts at 0 and 1 is stored, and the
	 * next call with the same key reads 1 and stores 2.
	 */
	public static void incrementUsage(Activity activity, String id, String type, Date dateOfUse, boolean submit)
	{
		ResourceUsageStore store;
		ResourceUsageIndex index;
		ResourceUsageForm form;
		OutboxStore outbox;
		OutboxItem item;

		// determine if user is required to log resource usage
		if (!CustomApplication.getAmApplication().getConfigValues().getBooleanValue("trackUsage", false))
			return;

		store = new ResourceUsageStore(CustomApplication.getAppContext());

		index = store.getItem(id, type, dateOfUse);
		if (index == null)
		{
			index = new ResourceUsageIndex();
			index.id = id;
			index.type = type;
			index.timestamp = dateOfUse;
			index.count = 0;
		}
		++index.count;
		// set stores the count as given, so the total is computed here and not in the database.
		store.set(index);

		// queue a usage form in the outbox and start sending
		if (submit)
		{
			form = new ResourceUsageForm();
			// The activity serves as both the form's activity and its context; the item is added
			// to the outbox store before OutboxService is started.
			form.setActivity(activity);
			form.setContext(activity);

			item = new OutboxItem(form);
			outbox = new OutboxStore(CustomApplication.getAppContext());
			outbox.addItem(item);
			OutboxService.startOutboxService(CustomApplication.getAppContext());
		}
	}

	/**
	 * Deletes the row with the same id, type and exact timestamp, then inserts the new values. id
	 * and type are bound as arguments, while the timestamp is written into the SQL as a long
	 * literal.
	 */
	public synchronized void set(final ResourceUsageIndex index)
	{
		doWriteAction(new DbWriteAction()
		{
			@Override
			public void executeAction(SQLiteDatabase db)
			{
				String sSql;

				sSql = "delete from " + m_sTable;
				sSql += " where id = ? AND type = ? AND timestamp = '" + DateUtils.DateToLong(index.timestamp) + "'";
				db.execSQL(sSql, new Object[]{index.id, index.type});

				ContentValues values;

				values = new ContentValues();
				values.put("id", index.id);
				values.put("type", index.type);
				values.put("timestamp", DateUtils.DateToLong(index.timestamp));
				values.put("count", index.count);

				db.insertOrThrow(m_sTable, null, values);
			}
		}, "set");
	}

	@Override
	protected String[] getCreateCommands()
	{
		String sSql;

		// No key is declared, so one row per id, type and timestamp holds only because set deletes
		// before it inserts.
		sSql = "create table " + m_sTable +
				" (" +
					"id text, " +
					"type text, " +
					"timestamp int, " +
					"count int" +
				")";

		return new String[]{sSql};
	}
}
