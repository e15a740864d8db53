/*
 * Keeps outgoing submissions in a local SQLite table, one row per item, so they can be queued and
 * later handled in order of item ID. Callers add items with addItem, read the queue head with
 * getFirstItem or walk getItemIdList and getItem, and drop rows with removeItem or removeItems
 * once handled. Every public method is synchronized on the store and passes its SQL to the
 * doReadAction or doWriteAction helpers inherited from AmcStore, along with a label naming the
 * operation. Schema version 2 added the submission_id column, which onUpgrade adds to older
 * tables.
 */
package com.lorvafen.airmobility.client.android.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Persistent outgoing message storage.
 */
public class OutboxStore extends AmcStore {


	public OutboxStore(Context context) {
		// Version 2 is the schema level that onUpgrade compares against when deciding whether to
		// add submission_id.
		super(context, "amc_outbox.db", "amc_outbox", 2);
    }


	/**
	 * Adds a new outbox item, returning the new item's ID.
	 */
	public synchronized Integer addItem(final OutboxItem item) {

		return doWriteActionWithReturnInsertId(
			new DbWriteAction() {
				public void executeAction(SQLiteDatabase db) {
					ContentValues values = new ContentValues();
	            	values.put("item_name", item.getItemName());
	            	values.put("submission_xml", item.getSubmissionXml());
	            	values.put("submission_url", item.getUrl());
		            // Times are stored as decimal text to match the text columns, and the read
		            // methods parse them back with Long.parseLong, so 42000 is saved as the string
		            // 42000.
		            values.put("start_time", Long.toString(item.getStartTime()));
		            values.put("end_time", Long.toString(item.getEndTime()));
	            	values.put("submission_id", item.m_submissionId);
	            	// item_id is left unset so SQLite assigns it as the integer primary key;
	            	// insertOrThrow raises an exception on failure instead of returning -1.
	            	db.insertOrThrow(m_sTable, null, values);
				}
			},
			"addItem"
		);
	}


	/**
	 * Returns the outbox item IDs, sorted in ascending order.
	 */
	public synchronized List<Integer> getItemIdList() {

		// Declared final so the anonymous callback can capture it and fill it while the cursor is
		// open.
		final List<Integer> itemIdList = new ArrayList<Integer>();

		doReadAction(
			"select item_id from " + m_sTable + " order by item_id",
			null,
			new DbReadAction() {
				public void executeAction(SQLiteDatabase db, Cursor cursor) {
					while (cursor.moveToNext()) {
						itemIdList.add(cursor.getInt(0));
					}
				}
			},
			"getItemIdList"
		);

		return(itemIdList);
	}


    /**
     * Returns the specified outbox item.
     */
	public synchronized OutboxItem getItem(final int itemId) {

		// The anonymous callback cannot assign to a local variable, so it writes into this mutable
		// holder. m_item stays null when no row has this ID, which makes getItem return null for a
		// missing item.
		final ReturnItem ri = new ReturnItem();

		doReadAction(
			"select item_id, item_name, submission_xml, submission_url, start_time, end_time, " +
				"submission_id from " + m_sTable +
				" where item_id = " + Integer.toString(itemId),
			null,
			new DbReadAction() {
				public void executeAction(SQLiteDatabase db, Cursor cursor) {
					if (cursor.moveToFirst()) {
						OutboxItem item = new OutboxItem();
		            	// Columns are read by position, so this order must match the select list
		            	// above.
		            	item.setItemId(cursor.getString(0));
		            	item.setItemName(cursor.getString(1));
		            	item.setSubmissionXml(cursor.getString(2));
		            	item.setUrl(cursor.getString(3));
		            	item.setStartTime(Long.parseLong(cursor.getString(4)));
		            	item.setEndTime(Long.parseLong(cursor.getString(5)));
		            	item.m_submissionId = cursor.getString(6);
						ri.m_item = item;
					}
				}
			},
			"getItem"
		);
		
		return(ri.m_item);
	}


    /**
     * Returns all the outbox items.
     */
	public synchronized ArrayList<OutboxItem> getItems() {

		// The query has no order by clause, so rows come back in no guaranteed order, unlike
		// getItemIdList.
		final ArrayList<OutboxItem> list = new ArrayList<OutboxItem>();

		doReadAction(
			"select item_id, item_name, submission_xml, submission_url, start_time, end_time, " +
				"submission_id from " + m_sTable,
			null,
			new DbReadAction() {
				public void executeAction(SQLiteDatabase db, Cursor cursor) {
					while (cursor.moveToNext()) {
						OutboxItem item = new OutboxItem();
		            	item.setItemId(cursor.getString(0));
		            	item.setItemName(cursor.getString(1));
		            	item.setSubmissionXml(cursor.getString(2));
		            	item.setUrl(cursor.getString(3));
		            	item.setStartTime(Long.parseLong(cursor.getString(4)));
		            	item.setEndTime(Long.parseLong(cursor.getString(5)));
		            	item.m_submissionId = cursor.getString(6);
						list.add(item);
					}
				}
			},
			"getItem"
		);
		
		return(list);
	}


    /**
     * Returns the "first" outbox item (the one having the lowest item ID).
     */
	public synchronized OutboxItem getFirstItem() {

		final ReturnItem ri = new ReturnItem();

		// order by item_id limit 1 yields the row with the smallest ID, so taking and then
		// removing the first item repeatedly works through the outbox lowest ID first. The result
		// is null when the table is empty.
		doReadAction(
			"select item_id, item_name, submission_xml, submission_url, start_time, end_time, " +
				"submission_id from " + m_sTable + " order by item_id limit 1",
			null,
			new DbReadAction() {
				public void executeAction(SQLiteDatabase db, Cursor cursor) {
					if (cursor.moveToFirst()) {
						OutboxItem item = new OutboxItem();
		            	item.setItemId(cursor.getString(0));
		            	item.setItemName(cursor.getString(1));
		            	item.setSubmissionXml(cursor.getString(2));
		            	item.setUrl(cursor.getString(3));
		            	item.setStartTime(Long.parseLong(cursor.getString(4)));
		            	item.setEndTime(Long.parseLong(cursor.getString(5)));
		            	item.m_submissionId = cursor.getString(6);
						ri.m_item = item;
					}
				}
			},
			"getFirstItem"
		);

		return(ri.m_item);
	}


	/**
	 * Removes the specified outbox item.
	 */
	public synchronized void removeItem(final int iItemId) {

		doWriteAction(
			new DbWriteAction() {
				public void executeAction(SQLiteDatabase db) {
					db.execSQL(
						"delete from " + m_sTable +
						" where item_id = " + Integer.toString(iItemId)
					);
				}
			},
			"removeItem"
		);
	}


	/**
	 * Removes the specified set of outbox items.
	 */
	public synchronized void removeItems(final List<Integer> itemIds) {

		// Builds a single delete with an IN list; for example, IDs [3, 7] give delete from
		// amc_outbox where item_id in (3, 7), with the separator skipped after the last ID.
		StringBuffer buf = new StringBuffer("delete from ");
		buf.append(m_sTable);
		buf.append(" where item_id in (");

		for (int i = 0; i < itemIds.size(); i++) {
			buf.append(itemIds.get(i).toString());
			if (i < itemIds.size() - 1) {
				buf.append(", ");
			}
		}

		buf.append(")");

		final String sDelete = buf.toString();

		doWriteAction(
			new DbWriteAction() {
				public void executeAction(SQLiteDatabase db) {
					db.execSQL(sDelete);
				}
			},
			"removeItems"
		);
	}


	// STORE ABSTRACT METHOD IMPLEMENTATIONS
	
	@Override
	protected void onUpgrade(SQLiteDatabase db, int iOldVersion, int iNewVersion) {
		// When the versions differ, only a move across version 2 changes the schema. Equal
		// versions fall through to the AmcStore behaviour.
		if (iOldVersion != iNewVersion) {
			if (iOldVersion < 2 && iNewVersion >= 2) {
				db.execSQL("alter table " + m_sTable + " add submission_id text");
			}
		} else {
			super.onUpgrade(db, iOldVersion, iNewVersion);
		}
	}
	

	@Override
	protected String[] getCreateCommands() {

		// Includes submission_id, so a newly created database already matches version 2 without
		// the alter in onUpgrade.
		String[] asQuery = {
			"create table " + m_sTable +
				" (item_id integer primary key, item_name text, submission_xml text, " +
				"submission_url text, start_time text, end_time text, " + 
				"submission_id text)"
		};

		return(asQuery);
	}


	/**
	 * Result holder shared by getItem and getFirstItem so a row can be passed out of their
	 * callbacks.
	 */
	protected class ReturnItem {
		public OutboxItem m_item;
	}
}
