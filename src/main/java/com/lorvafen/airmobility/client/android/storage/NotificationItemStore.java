/*
 * Stores notifications in SQLite at schema version 3, with an autoincrement id. getCollection
 * lists every item, or only new ones, with the newest first. getNewCount counts new items through
 * its own database handling, and getItem fetches one item by id. set rewrites a row, and
 * removeItem deletes one by id. Timestamps go to and from text through DateUtils, and is_new is an
 * integer flag where any nonzero value means new.
 */
package com.lorvafen.airmobility.client.android.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorvafen.airmobility.client.storage.NotificationItemIndex;
import com.lorvafen.airmobility.client.utils.DateUtils;

import java.util.ArrayList;

public class NotificationItemStore extends AmcStore 
{
	public NotificationItemStore(Context context)
	{
		super(context, "amc_notification_item_index.db", "amc_notification_item_index", 3);			
	}

	
	/**
	 * Reads the notification items from the database, newest first
	 * @param newOnly only read the items that are still marked as new
	 */
	public ArrayList<NotificationItemIndex> getCollection(boolean newOnly)
	{
		final ArrayList<NotificationItemIndex> items = new ArrayList<NotificationItemIndex>();
        
        // The column order here must match the cursor indexes read in the loop below.
        String	sQuery = "select `id`, `title`, `content`, `action`, `action_id`, `timestamp`, `is_new`, `push_id` from " + m_sTable;
        
        if (newOnly)
        	sQuery += " where is_new != 0";
        
        // timestamp is a text column, so the rows are ordered by its string value.
        sQuery += " order by timestamp desc";        
 	        
        doReadAction(sQuery, null, new DbReadAction()
        {
            @Override
            public void executeAction(SQLiteDatabase database, Cursor cursor)
            {

                while (cursor.moveToNext())
                {
                	NotificationItemIndex item = new NotificationItemIndex();
                
                	item.m_Id = cursor.getLong(0);
                	item.m_Title = cursor.getString(1);
                	item.m_Content = cursor.getString(2);
                	item.m_Action = cursor.getString(3);
                	item.m_ActionId = cursor.getString(4);
                	item.m_Timestamp = DateUtils.LongStringToDate(cursor.getString(5));
                	item.m_IsNew = cursor.getLong(6) == 0 ? false : true;
                	item.m_PushId = cursor.getLong(7);
                    
                    items.add(item);
                }
            }
        }, "getNotificationItemCollection");
        
        return items;
	}
	
    /**
     * Opens the readable database through m_dbHelper instead of doReadAction. The nested finally
     * closes the cursor, then the database, so the database is closed even if closing the cursor
     * throws.
     */
    public synchronized int getNewCount()
    {
    	int newCount = 0;
    	
        String query = "select count(*) from " + m_sTable + " where is_new != 0";

        Cursor cursor = null;
        SQLiteDatabase db = null;
        
        
        try
        {
            // Get the database
            db = m_dbHelper.getReadableDatabase();
            
            // This should only get a single record
            cursor = db.rawQuery(query, null);

        	// count(*) always yields one row, holding 0 when nothing is new.
        	if (cursor.moveToFirst())
        		newCount = cursor.getInt(0);
        }
        finally
        {
            // Close cursor and database connection
            try
            {
                if (cursor != null) { cursor.close(); }
            }
            finally
            {
                if (db != null) { db.close(); }
            }
        }
        return newCount;	    	
    }	
	
	public NotificationItemIndex getItem(long itemId)
	{
		final ArrayList<NotificationItemIndex> items = new ArrayList<NotificationItemIndex>();
       
        // The id is compared with a quoted literal; for example, 5 gives "where id = '5'". Any
        // matching rows are collected, and the first is returned.
        doReadAction("select `id`, `title`, `content`, `action`, `action_id`, `timestamp`, `is_new`, `push_id` from " + m_sTable + " where id = '" + Long.toString(itemId) + "'", null, new DbReadAction()
        {
            @Override
            public void executeAction(SQLiteDatabase database, Cursor cursor)
            {

                while (cursor.moveToNext())
                {
                	NotificationItemIndex item = new NotificationItemIndex();
                
                	item.m_Id = cursor.getLong(0);
                	item.m_Title = cursor.getString(1);
                	item.m_Content = cursor.getString(2);
                	item.m_Action = cursor.getString(3);
                	item.m_ActionId = cursor.getString(4);
                	item.m_Timestamp = DateUtils.LongStringToDate(cursor.getString(5));
                	item.m_IsNew = cursor.getLong(6) == 0 ? false : true;
                	item.m_PushId = cursor.getLong(7);
                    
                    items.add(item);
                }

            }
        }, "getNotificationItem");

        // Null when no row has that id.
        return items.size() != 0 ? items.get(0) : null;
	}
	
	public synchronized void removeItem(final NotificationItemIndex item)
	{
		getCollection(false);
		
        // Deletes by numeric id; for example, m_Id 12 gives the clause "id=12".
        doWriteAction(new DbWriteAction()
        {
            @Override
            public void executeAction(SQLiteDatabase db)
            {
            	// Delete the record of the item
            	db.delete(m_sTable, "id=" + Long.toString(item.m_Id), null);
            }
        }, "removeItem");		
	}
	
	/**
	 * id is not put, so insertOrThrow lets SQLite assign a new autoincrement value.
	 */
	private void setContent(ContentValues rowContent, NotificationItemIndex item)
	{         
        rowContent.put("title", item.m_Title);
        rowContent.put("content", item.m_Content);
        rowContent.put("action", item.m_Action);
        rowContent.put("action_id", item.m_ActionId);
        rowContent.put("timestamp", DateUtils.DateToLongString(item.m_Timestamp));
        rowContent.put("is_new", item.m_IsNew ? 1 : 0);
        rowContent.put("push_id", item.m_PushId);
	}
	
	/**
	 * Deletes the row with item.m_Id, then inserts without an id, so the rewritten row receives a
	 * fresh autoincrement id rather than keeping m_Id.
	 */
	public synchronized void set(final NotificationItemIndex item)
	{
        doWriteAction(new DbWriteAction()
        {
            @Override
            public void executeAction(SQLiteDatabase db)
            {
                // Delete the old value
                db.execSQL("delete from " + m_sTable + " where id = '" + item.m_Id + "'");

    			ContentValues rowContent = new ContentValues();
    			setContent(rowContent, item);

    			db.insertOrThrow(m_sTable, null, rowContent);
            }
        }, "set");
	}
	
	@Override
	protected void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
		// Only equal versions defer to the base class; a differing pair runs no statements here,
		// so the existing table and rows are kept as they are.
		if (oldVersion == newVersion){
			super.onUpgrade(db, oldVersion, newVersion);
		}
	}
	
	@Override
	protected String[] getCreateCommands()
	{
        // With autoincrement, SQLite does not reuse the ids of deleted rows for new inserts.
        String[] cmds = {   "create table " + m_sTable +
                            " ( id integer primary key autoincrement, title text, content text, action text, action_id text, timestamp text, is_new integer, push_id integer )" 
                            };
        
        return cmds;
    }
}
