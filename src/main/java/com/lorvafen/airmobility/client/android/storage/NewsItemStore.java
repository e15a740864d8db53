/*
 * Caches news items and categories in a SQLite table at schema version 2. update replaces the
 * whole table inside one transaction, and set replaces a single row by id. getCollection reads
 * every row, or the row with one id, ordered by item_order. setContent maps item fields to columns
 * and getCollection reads them back by position, so the select list, setContent and the create
 * statement must stay in step. onUpgrade adds the columns introduced in version 2 to a version 1
 * table.
 */
package com.lorvafen.airmobility.client.android.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorvafen.airmobility.client.storage.AirMobilityNewsItemIndex;

import java.util.ArrayList;
import java.util.List;

public class NewsItemStore extends AmcStore 
{
	public NewsItemStore(Context context)
	{
		// Version 2 is the schema in getCreateCommands; onUpgrade brings a version 1 table up to
		// it.
		super (context, "amc_news_item_index.db", "amc_news_item_index", 2);			
	}
	
	/**
	 * Reads the news items from the database, only the one with the given id if it is not null
	 * @param nCategoryID
	 */
	public List<AirMobilityNewsItemIndex> getCollection(Long nCategoryID)
	{
		final List<AirMobilityNewsItemIndex> items = new ArrayList<AirMobilityNewsItemIndex>();
        
        String	sQuery = "select id, title, subtitle, image_url, image_extension, image_size, text_content, " +
        				"category, timestamp, is_category, item_order, subject, source, icon_id, icon_color from " + m_sTable;
        
        // The filter compares the row's id column to the argument; null selects every row. For
        // example, 7 appends "where id = 7".
        if (nCategoryID != null)
        	sQuery += " where id = " + nCategoryID.toString();
        
        sQuery += " order by item_order";
        
        doReadAction(sQuery, null, new DbReadAction()
        {
            @Override
            public void executeAction(SQLiteDatabase database, Cursor cursor)
            {               

                while (cursor.moveToNext())
                {
                	AirMobilityNewsItemIndex item = new AirMobilityNewsItemIndex();            	
                	
                	// id, category and timestamp are text columns parsed with Long.valueOf, so a
                	// null or non-numeric value throws NumberFormatException.
                	item.m_ItemId = Long.valueOf(cursor.getString(0));
                	item.m_Title = cursor.getString(1);
                	item.m_Subtitle = cursor.getString(2);
                	item.m_ImagePath = cursor.getString(3);
                	item.m_ImageExtension = cursor.getString(4);
                	item.m_ImageFileSize = cursor.getLong(5);
                	item.m_Text = cursor.getString(6);
                	item.m_CategoryID = Long.valueOf(cursor.getString(7));
                	item.m_Timestamp = Long.valueOf(cursor.getString(8));
                	// setContent writes 1 or 0 here; any nonzero value reads back as true.
                	item.m_bCategory = cursor.getLong(9) == 0 ? false : true;
                	item.m_Order = cursor.getLong(10);
                	item.m_Subject = cursor.getString(11);
                	item.m_Source = cursor.getString(12);
                	item.m_IconId = cursor.getLong(13);
                	item.m_IconColor = cursor.getString(14);
                    
                    items.add(item);
                }

            }
        }, "getNewsItemCollection");
        
        return items;		
	}
	
	/**
	 * Writes every column, including id. Long values for id, category and timestamp become text,
	 * so getCollection must parse them back.
	 */
	private void setContent(ContentValues rowContent, AirMobilityNewsItemIndex item)
	{
		rowContent.put("id", Long.toString(item.m_ItemId));
		rowContent.put("title", item.m_Title);
		rowContent.put("subtitle", item.m_Subtitle);
		rowContent.put("image_url", item.m_ImagePath);
		rowContent.put("image_extension", item.m_ImageExtension);
		rowContent.put("image_size", item.m_ImageFileSize);
		rowContent.put("text_content", item.m_Text);
		rowContent.put("category", Long.toString(item.m_CategoryID));
		rowContent.put("timestamp", Long.toString(item.m_Timestamp));
		rowContent.put("is_category", item.m_bCategory ? 1 : 0);		
		rowContent.put("item_order", item.m_Order);
		rowContent.put("subject", item.m_Subject);
		rowContent.put("source", item.m_Source);
		rowContent.put("icon_id", item.m_IconId);
		rowContent.put("icon_color", item.m_IconColor);

	}
	
	public void update(final List<AirMobilityNewsItemIndex> items)
	{
        // The delete and all the inserts run in one transaction. If any insertOrThrow throws,
        // endTransaction runs without setTransactionSuccessful, the work is rolled back, and the
        // old rows stay.
        doWriteAction(new DbWriteAction()
        {
            @Override
            public void executeAction(SQLiteDatabase db) 
            {
            	// explicitly start a transaction
            	db.beginTransaction();
            	
            	try
            	{
                    // Delete the existing values
                    db.delete(m_sTable, null, null);

                    // An empty list commits an empty table.
                    for (int i = 0; i < items.size(); i++)
                    {    
                    	AirMobilityNewsItemIndex item = (AirMobilityNewsItemIndex)items.get(i);            		
                    	
            			ContentValues rowContent = new ContentValues();
            			setContent(rowContent, item);

            			db.insertOrThrow(m_sTable, null, rowContent);
                    }

            		// Only commit the transaction if nothing threw an exception and we got to this statement
            		db.setTransactionSuccessful();                		
            	}
            	finally
            	{
            		// Always end the transaction
            		db.endTransaction();
            	}
            }
        }, "update");
	}
	
	/**
	 * Not in a transaction: the delete and the insert run as separate statements. The id is quoted
	 * as a literal, for example '42', matching the text that setContent writes with Long.toString.
	 */
	public synchronized void set(final AirMobilityNewsItemIndex item)
	{
        doWriteAction(new DbWriteAction()
        {
            @Override
            public void executeAction(SQLiteDatabase db)
            {
                // Delete the old value
                db.execSQL("delete from " + m_sTable + " where id = '" + item.m_ItemId + "'");

    			ContentValues rowContent = new ContentValues();
    			setContent(rowContent, item);

    			db.insertOrThrow(m_sTable, null, rowContent);
            }
        }, "set");
	}	
	
	@Override
    protected void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // When the versions differ and the old one is 1, the four alters add the columns that the
        // version 2 create statement already has. Any other differing pair runs no statements
        // here, and equal versions defer to the base class.
        if (oldVersion != newVersion){
        	if (oldVersion == 1 && newVersion > 1){
        		db.execSQL("alter table " + m_sTable + " add subject text");
        		db.execSQL("alter table " + m_sTable + " add source text");
        		db.execSQL("alter table " + m_sTable + " add icon_id integer");
        		db.execSQL("alter table " + m_sTable + " add icon_color text");
        	}
        } else {
            super.onUpgrade(db, oldVersion, newVersion);
        }
	}	

	@Override
	protected String[] getCreateCommands()
    {
        // The id column is declared with the type "text key", which adds no uniqueness constraint;
        // set removes an existing row before inserting its replacement.
        String[] cmds = {   "create table " + m_sTable +
                            " (id text key, title text, subtitle text, image_url text, image_extension text, image_size integer, text_content text, " +
                            "category text, timestamp text, is_category integer, item_order integer, subject text, source text, icon_id integer, icon_color text)" };
        
        return cmds;
    }
}
