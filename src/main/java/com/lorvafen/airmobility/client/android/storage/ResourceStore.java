/*
 * Keeps an SQLite index of resources with one row per resource id, storing the is_* flags as 0 or
 * 1 integers and dates as the longs DateUtils produces. Every read goes through
 * getResourceCollectionUnsynch, which selects all columns and maps each cursor row into an
 * AirMobilityResourceIndex; the synchronized public methods wrap it. Writes go through the base
 * class's doWriteAction. set replaces a row by deleting and re-inserting it, and can carry status
 * flags over from the row it replaces. clear deletes each indexed local file before emptying the
 * table.
 */
package com.lorvafen.airmobility.client.android.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.lorvafen.airmobility.client.android.CustomApplication;
import com.lorvafen.airmobility.client.android.utils.FileUtils;
import com.lorvafen.airmobility.client.storage.AirMobilityResourceIndex;
import com.lorvafen.airmobility.client.utils.DateUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ResourceStore extends AmcStore
{
	public ResourceStore(Context context)
	{
		// Passes the database file name, table name and schema version 3 to AmcStore; the table
		// layout comes from getCreateCommands.
		super(context, "amc_resource_index.db", "amc_resource_index", 3);
	}

	/**
	 * The update has no WHERE clause, so every row is flagged is_deleting and stamped with the
	 * same delete_time. The method returns true whatever the write does.
	 */
	public synchronized boolean markAllForDeletion(Date deleteTime)
	{
		final String sql;
		final long deleteDate;

		deleteDate = DateUtils.DateToLong(deleteTime);
		sql = "UPDATE " + m_sTable + " SET delete_time = '" +
				Long.toString(deleteDate) + "', is_deleting = '1'";

		doWriteAction(new DbWriteAction()
		{
			@Override
			public void executeAction(SQLiteDatabase db)
			{
				db.execSQL(sql);
			}
		}, "set");

		return true;
	}

	@Override
	public synchronized void clear()
	{
		List<AirMobilityResourceIndex> previousCollection;

		// The rows must be read before super.clear() empties the table, because after that the
		// local file names are gone; FileUtils.asyncDeleteFile is called on each local_filename.
		previousCollection = getResourceCollectionUnsynch(null, false);
		for (AirMobilityResourceIndex item: previousCollection)
		{
			FileUtils.asyncDeleteFile(item.local_filename);
		}

		super.clear();
	}

	/**
	 * Gives false when no row has this id, without touching the file system; otherwise it resolves
	 * local_filename against the app's files directory and reports whether that file can be read.
	 */
	public synchronized boolean isFileAvailable(String id)
	{
		List<AirMobilityResourceIndex> collection;

		collection = getResourceCollectionUnsynch(id, false);

		if (collection.size() == 0)
			return false;

		return new File(CustomApplication.getAppContext().getFilesDir(), collection.get(0).local_filename).canRead();
	}

	/**
	 * Gives the rows whose is_pending or is_downloading flag is 1, for any id.
	 */
	public synchronized List<AirMobilityResourceIndex> getPendingResources()
	{
		return getResourceCollectionUnsynch(null, true);
	}

	public synchronized List<AirMobilityResourceIndex> getResourceCollection(String id)
	{
		return getResourceCollectionUnsynch(id, false);
	}

	/**
	 * Takes no lock of its own, and the public methods in this class that call it are
	 * synchronized. With neither filter set, every row is returned; with both set, the id clause
	 * and the pending clause are joined by AND.
	 */
	protected List<AirMobilityResourceIndex> getResourceCollectionUnsynch(String id, boolean pendingOnly)
	{
		final List<AirMobilityResourceIndex> collection;
		String sql;

		collection = new ArrayList<AirMobilityResourceIndex>();
		sql = "select " +
			  "id, title, category_id, url, description, " +
			  "local_filename, file_length, file_id, timestamp, " +
			  "is_error, is_downloading, is_pending, is_hidden, " +
			  "is_deleting, delete_time " +
			  "from " + m_sTable;

		if (id != null || pendingOnly)
		{
			sql += " where ";
			// sqlEscapeString quotes and escapes the id, so it can go straight into the SQL text.
			if (id != null)
				sql += " id=" + DatabaseUtils.sqlEscapeString(id);

			if (pendingOnly)
			{
				if (id != null)
					sql += " AND ";
				sql += " is_pending='1' OR is_downloading='1'";
			}
		}

		doReadAction(sql, null, new DbReadAction()
		{
			@Override
			public void executeAction(SQLiteDatabase db, Cursor cursor)
			{
				AirMobilityResourceIndex data;

				// Columns are read by position, so this order must match the select list above: 0
				// is id and 14 is delete_time.
				while (cursor.moveToNext())
				{
					cursor.getString(0);

					data = new AirMobilityResourceIndex();
					data.id = cursor.getString(0);
					data.title = cursor.getString(1);
					data.category_id = cursor.getInt(2);
					data.url = cursor.getString(3);
					data.description = cursor.getString(4);
					data.local_filename = cursor.getString(5);
					data.file_length = cursor.getInt(6);
					data.file_id = cursor.getInt(7);
					data.timestamp = DateUtils.LongToDate(cursor.getLong(8));
					data.is_error = (cursor.getInt(9) != 0);
					data.is_downloading = (cursor.getInt(10) != 0);
					data.is_pending = (cursor.getInt(11) != 0);
					data.is_hidden = (cursor.getInt(12) != 0);
					data.is_deleting = (cursor.getInt(13) != 0);
					data.delete_time = DateUtils.LongToDate(cursor.getLong(14));
					collection.add(data);

					// When an id is given only the first matching row is kept, so the list holds
					// at most one element.
					if (id != null)
						break;
				}
			}
		}, "getResourceCategoryCollection");

		return collection;
	}

	/**
	 * Replaces the row for index.id. When no row existed and flagNewAsPending is set, is_pending
	 * is forced to 1. Otherwise, when keepOldStatus is set and a row existed, the old error,
	 * downloading, pending and hidden flags win over the incoming ones, and so does is_deleting
	 * unless UnmarkForDelete sets it to 0. Example: the old row has pending 1, the new index has
	 * pending 0, keepOldStatus is true, so 1 is stored.
	 */
	public synchronized void set(final AirMobilityResourceIndex index, boolean flagNewAsPending,
								 boolean keepOldStatus, final boolean UnmarkForDelete)
	{
		List<AirMobilityResourceIndex> collection;
		final AirMobilityResourceIndex oldIndex;

		getResourceCollection(null);

		collection = getResourceCollectionUnsynch(index.id, false);
		// The old row is captured before the write, so the flag merge below sees the row as it was
		// before the delete removes it.
		oldIndex = ((collection.size() > 0)? collection.get(0): null);


		doWriteAction(new DbWriteAction()
		{
			@Override
			public void executeAction(SQLiteDatabase db)
			{
				// The schema declares no unique constraint on id, so this delete is what keeps a
				// single row per id.
				db.execSQL("delete from " + m_sTable + " where id = ?", new Object[]{index.id});

				ContentValues values;

				values = new ContentValues();
				values.put("id", index.id);
				values.put("title", index.title);
				values.put("category_id", index.category_id);
				values.put("url", index.url);
				values.put("description", index.description);
				values.put("local_filename", index.local_filename);
				values.put("file_length", index.file_length);
				values.put("file_id", index.file_id);
				values.put("timestamp", DateUtils.DateToLong(index.timestamp));
				values.put("is_error", (index.is_error ? 1 : 0));
				values.put("is_downloading", (index.is_downloading ? 1 : 0));
				values.put("is_pending", (index.is_pending ? 1 : 0));
				values.put("is_hidden", (index.is_hidden ? 1 : 0));
				values.put("is_deleting", (index.is_deleting ? 1 : 0));
				values.put("delete_time", DateUtils.DateToLong(index.delete_time));

				// The branches exclude each other. When neither applies, the flags from index are
				// stored unchanged.
				if (flagNewAsPending && oldIndex == null)
				{
					values.put("is_pending", 1);
				}
				else if (keepOldStatus && oldIndex != null)
				{
					values.put("is_error", (oldIndex.is_error? 1 : 0));
					values.put("is_downloading", (oldIndex.is_downloading? 1: 0));
					values.put("is_pending", (oldIndex.is_pending? 1: 0));

					if(UnmarkForDelete)
						values.put("is_deleting", 0);
					else values.put("is_deleting", (oldIndex.is_deleting? 1: 0));

					values.put("is_hidden", (oldIndex.is_hidden? 1: 0));
				}

				db.insertOrThrow(m_sTable, null, values);
			}
		}, "set");
	}

	/**
	 * timestamp and delete_time hold DateUtils longs, and each is_* column holds 0 or 1.
	 */
	@Override
	protected String[] getCreateCommands()
	{
		return new String[]
		{
			"create table " + m_sTable +
			" (" +
			"id text key, " +
			"title text, " +
			"category_id int, " +
			"url text, " +
			"description text, " +
			"local_filename text, " +
			"file_length int, " +
			"file_id int, " +
			"timestamp int, " +
			"is_error int, " +
			"is_downloading int, " +
			"is_pending int, " +
			"is_hidden int, " +
			"is_deleting int, " +
			"delete_time int" +
			")"
		};
	}
}
