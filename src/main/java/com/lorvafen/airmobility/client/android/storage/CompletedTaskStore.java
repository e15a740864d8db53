/*
 * Records completed tasks as id and timestamp pairs in a small SQLite table. set deletes any
 * earlier row for the same id and then inserts, both within one doWriteAction call. getCollection
 * returns either all rows or the rows for one id, sorted by id. RemoveOldCompletedTasks deletes
 * rows whose timestamp falls before a given date. Timestamps are stored as the text of the long
 * value that DateUtils.DateToLong produces.
 */
package com.lorvafen.airmobility.client.android.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorvafen.airmobility.client.storage.CompletedTaskItemIndex;
import com.lorvafen.airmobility.client.utils.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CompletedTaskStore extends AmcStore {
	public CompletedTaskStore(Context ctx)
	{
		super(ctx, "amc_completed_task_item_index.db", "amc_completed_task_item_index", 1);
	}
	
	public List<CompletedTaskItemIndex> getCollection(Long id)
	{
		final List<CompletedTaskItemIndex> collection = new ArrayList<CompletedTaskItemIndex>();
				
		String sCommand = "select id, timestamp from " + m_sTable;
		
		// The id is added as a bare number while the column has text affinity; SQLite applies text
		// affinity to the number before comparing, so a stored '42' matches 42.
		if (id != null)
			sCommand += " where id = " + id.toString();
		
		sCommand += " order by id";
		
		doReadAction(sCommand, null, new DbReadAction() {					
			@Override
			public void executeAction(SQLiteDatabase db, Cursor cursor) {
				while (cursor.moveToNext())
				{
					CompletedTaskItemIndex contact = new CompletedTaskItemIndex();

					contact.m_Id = cursor.getString(0);
					// Long.valueOf throws NumberFormatException if a stored timestamp is not a
					// decimal long; the exception leaves getCollection only after doReadAction has
					// closed the cursor and released access.
					contact.m_Timestamp = Long.valueOf(cursor.getString(1));
					
					collection.add(contact);
				}					
			}
		}, "getCompletedTaskCollection");
		
		return collection;
	}
	
	private void setContent(ContentValues content, CompletedTaskItemIndex access)
	{
		content.put("id", access.m_Id);
		content.put("timestamp", Long.toString(access.m_Timestamp));
	}
	
	public void RemoveOldCompletedTasks(Date date) {
		
		final long dateAsLong = DateUtils.DateToLong(date);
		
		doWriteAction(new DbWriteAction(){
			public void executeAction(SQLiteDatabase db) {
				// Both sides compare as text, because the column has text affinity and the bound
				// is quoted; the order is character by character, which agrees with numeric order
				// when both values have the same number of digits.
				String command = "delete from " + m_sTable + " where timestamp < '" + dateAsLong + "'";
				
				db.execSQL(command);
			}
		}, "delete");		
	}
	
	public synchronized void set(final CompletedTaskItemIndex access)
	{		
		doWriteAction(new DbWriteAction(){
			public void executeAction(SQLiteDatabase db) {
				// Deleting first is what keeps set to one row per id, because the column declared
				// as text key carries no uniqueness constraint that the insert could rely on.
				String command = "delete from " + m_sTable + " where id = ?";
				
				db.execSQL(command, new Object[] { access.m_Id });

				ContentValues content = new ContentValues();
				setContent(content, access);
				
				db.insertOrThrow(CompletedTaskStore.this.m_sTable, null, content);
			}
		}, "set");
		
	}	
	
	protected void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		if (oldVersion == newVersion)
			super.onUpgrade(db, oldVersion, newVersion);
	}
	
	protected String[] getCreateCommands() {
		String[] commands = {
				"create table " + m_sTable + " (id text key, timestamp text)"
		};
		
		return commands;
	}	
}
