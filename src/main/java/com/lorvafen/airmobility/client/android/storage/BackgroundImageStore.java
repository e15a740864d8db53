/*
 * Stores background image entries in their own SQLite table and returns them sorted by item_order.
 * getCollection reads every row through doReadAction and maps columns by position into
 * BackgroundImageIndex objects; add inserts one row through doWriteAction. The base
 * drop-and-recreate onUpgrade applies here, so raising the version past 2 discards stored rows.
 */
package com.lorvafen.airmobility.client.android.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorvafen.airmobility.client.storage.BackgroundImageIndex;

import java.util.ArrayList;

public class BackgroundImageStore extends AmcStore {
	public BackgroundImageStore(Context ctx)
	{
		super(ctx, "amc_backgroundimage_item_index.db", "amc_backgroundimage_item_index", 2);
	}
	
	public ArrayList<BackgroundImageIndex> getCollection()
	{
		final ArrayList<BackgroundImageIndex> collection = new ArrayList<BackgroundImageIndex>();
				
		String sCommand = "select `item_order`, `id`, `url`, `localname`, `link`, `news_id` from " + m_sTable;
		
		// Sorting in SQL returns the list in ascending item_order; rows with equal values come
		// back in an order SQLite chooses.
		sCommand += " order by item_order";
		
		doReadAction(sCommand, null, new DbReadAction() {					
			@Override
			public void executeAction(SQLiteDatabase db, Cursor cursor) {
				while (cursor.moveToNext())
				{
					BackgroundImageIndex contact = new BackgroundImageIndex();

					contact.m_Order = cursor.getLong(0);					
					contact.m_Id = cursor.getString(1);
					contact.m_Url = cursor.getString(2);
					contact.m_LocalName = cursor.getString(3);
					contact.m_Link = cursor.getString(4);
					contact.m_NewsId = cursor.getLong(5);
					
					collection.add(contact);
				}					
			}
		}, "getBackgroundImageIndexCollection");
		
		return collection;
	}
	protected String[] getCreateCommands() {
		String[] commands = {
				"create table " + m_sTable + " (item_order integer, id text, url text, localname text, link text, news_id integer)"
		};
		
		return commands;
	}
	private void setContent(ContentValues content, BackgroundImageIndex action)
	{
		// item_order and news_id are put as strings; the integer affinity of those columns stores
		// them as numbers, which getLong then reads back.
		content.put("item_order", Long.toString(action.m_Order));
		content.put("id", action.m_Id);
		content.put("url", action.m_Url);
		content.put("localname", action.m_LocalName);
		content.put("link", action.m_Link);
		content.put("news_id", Long.toString(action.m_NewsId));
	}
	
	/**
	 * Each call adds a row; an existing entry with the same id is not replaced.
	 */
	public synchronized void add(final BackgroundImageIndex action)
	{		
		doWriteAction(new DbWriteAction(){
			public void executeAction(SQLiteDatabase db) {
				ContentValues content = new ContentValues();
				setContent(content, action);
				
				db.insertOrThrow(BackgroundImageStore.this.m_sTable, null, content);
			}
		}, "add");
		
	}	
}
