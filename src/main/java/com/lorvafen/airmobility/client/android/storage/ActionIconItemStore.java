/*
 * Keeps action-icon item records in their own SQLite database file: one table of fourteen columns,
 * built on the AmcStore base. Each read builds a select over every column, runs it through
 * doReadAction, and maps each cursor row into an ActionIconItemIndex by column position. Each
 * write goes through doWriteAction and inserts one row. The column order in the two select
 * strings, the cursor indexes, the create command and setContent must all stay in step. Older
 * files reach schema version 3 by adding columns rather than by dropping the table.
 */
package com.lorvafen.airmobility.client.android.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorvafen.airmobility.client.storage.ActionIconItemIndex;

import java.util.ArrayList;

public class ActionIconItemStore extends AmcStore {
	public ActionIconItemStore(Context ctx)
	{
		// SQLiteOpenHelper compares this version 3 with the version stored in the file and calls
		// onUpgrade below when they differ, so a new column needs both a bump here and a matching
		// upgrade step.
		super(ctx, "amc_actionicon_item_index.db", "amc_actionicon_item_index", 3);
	}
	
	public ArrayList<ActionIconItemIndex> getCollection()
	{
		// A null filter returns every row, in whatever order SQLite yields them, since no order by
		// is added.
		return getCollection(null);
	}
	
	public ArrayList<ActionIconItemIndex> getCollection(final Integer parentOrder)
	{
		final ArrayList<ActionIconItemIndex> collection = new ArrayList<ActionIconItemIndex>();
		
		// Columns are named explicitly so that cursor indexes 0 to 13 stay fixed, even in an
		// upgraded table where header_image and the animation columns were appended after
		// item_order.
		String sCommand = "select `parent_order`, `id`, `name`, `action`, `action_id`, `image_id`, `color`, `header_image`, `item_order`, `animation_style`, `animation_stop`, `animation_reset`, `animation_color1`, `animation_color2` from " + m_sTable;
		
		// With 5 the query ends in where parent_order = '5'; the integer affinity of the column
		// converts the quoted text to 5 before comparing, so numeric rows still match.
		if (parentOrder != null)
			sCommand += " where parent_order = '" + parentOrder.toString() + "'";
		
		// doReadAction waits for the store's semaphore, runs this callback, then closes the cursor
		// and database, so the list is complete when the call returns and the cursor must not be
		// kept.
		doReadAction(sCommand, null, new DbReadAction() {					
			@Override
			public void executeAction(SQLiteDatabase db, Cursor cursor) {
				while (cursor.moveToNext())
				{
					ActionIconItemIndex contact = new ActionIconItemIndex();
					contact.m_ParentOrder = cursor.getLong(0);
					contact.m_Id = cursor.getLong(1);
					contact.m_Name = cursor.getString(2);
					contact.m_Action = cursor.getString(3);
					contact.m_ActionId = cursor.getString(4);
					contact.m_ImageId = cursor.getLong(5);
					contact.m_Color = cursor.getString(6);
					contact.m_HeaderImage = cursor.getString(7);
					contact.m_Order = cursor.getLong(8);
					contact.m_AnimationStyle = cursor.getString(9);
					contact.m_AnimationStopCondition = cursor.getString(10);
					contact.m_AnimateReset = cursor.getString(11);
					contact.m_AnimationColor1 = cursor.getString(12);
					contact.m_AnimationColor2 = cursor.getString(13);
					
					collection.add(contact);
				}					
			}
		}, "getActionIconItemCollection");
		
		return collection;
	}
	
	/**
	 * Returns the first row whose item_order matches, or null when none do; if several rows share
	 * that value, which one comes first is left to SQLite because no order by is given.
	 */
	public ActionIconItemIndex getItem(int order)
	{
		final ArrayList<ActionIconItemIndex> collection = new ArrayList<ActionIconItemIndex>();
		
		String sCommand = "select `parent_order`, `id`, `name`, `action`, `action_id`, `image_id`, `color`, `header_image`, `item_order`, `animation_style`, `animation_stop`, `animation_reset`, `animation_color1`, `animation_color2` from " + m_sTable + " where item_order = '" + Integer.toString(order) + "'" ;
		
		doReadAction(sCommand, null, new DbReadAction() {					
			@Override
			public void executeAction(SQLiteDatabase db, Cursor cursor) {
				while (cursor.moveToNext())
				{
					ActionIconItemIndex contact = new ActionIconItemIndex();
					contact.m_ParentOrder = cursor.getLong(0);
					contact.m_Id = cursor.getLong(1);
					contact.m_Name = cursor.getString(2);
					contact.m_Action = cursor.getString(3);
					contact.m_ActionId = cursor.getString(4);
					contact.m_ImageId = cursor.getLong(5);
					contact.m_Color = cursor.getString(6);
					contact.m_HeaderImage = cursor.getString(7);
					contact.m_Order = cursor.getLong(8);
					contact.m_AnimationStyle = cursor.getString(9);
					contact.m_AnimationStopCondition = cursor.getString(10);
					contact.m_AnimateReset = cursor.getString(11);
					contact.m_AnimationColor1 = cursor.getString(12);
					contact.m_AnimationColor2 = cursor.getString(13);
					
					collection.add(contact);
				}					
			}
		}, "getActionIconItemCollection");
		
		if(collection.size() != 0){
			return collection.get(0);
		}
		else{
			return null;
		}
		
	}
	
	/**
	 * From version 1 both steps run, adding header_image and then the five animation columns; from
	 * version 2 only the second step runs. The else branch hands off to the base upgrade, which
	 * drops and recreates the table.
	 */
	protected void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		if (oldVersion != newVersion)
		{
			if (oldVersion == 1 && newVersion > 1)
				db.execSQL("alter table " + m_sTable + " add header_image text");
			
			if (oldVersion <= 2 && newVersion > 2)
			{
				db.execSQL("alter table " + m_sTable + " add animation_style text");
				db.execSQL("alter table " + m_sTable + " add animation_stop text");
				db.execSQL("alter table " + m_sTable + " add animation_reset text");
				db.execSQL("alter table " + m_sTable + " add animation_color1 text");
				db.execSQL("alter table " + m_sTable + " add animation_color2 text");
			}
		}
		else
			super.onUpgrade(db, oldVersion, newVersion);
	}

	protected String[] getCreateCommands() {
		String[] commands = {
				"create table " + m_sTable + " (parent_order integer, id integer, name text, action text, action_id text, image_id integer, color text, header_image text, item_order integer, animation_style text, animation_stop text, animation_reset text, animation_color1 text, animation_color2 text)"
		};
		
		return commands;
	}
	
	/**
	 * parent_order and id are put as decimal strings while image_id and item_order go in as
	 * numbers; the integer affinity of those columns stores the strings as integers, so getLong
	 * reads all four back alike.
	 */
	private void setContent(ContentValues content, ActionIconItemIndex action)
	{
		content.put("parent_order", Long.toString(action.m_ParentOrder));
		content.put("id", Long.toString(action.m_Id));
		content.put("name", action.m_Name);
		content.put("action", action.m_Action);
		content.put("action_id", action.m_ActionId);
		content.put("image_id", action.m_ImageId);
		content.put("color", action.m_Color);
		content.put("header_image", action.m_HeaderImage);
		content.put("item_order", action.m_Order);
		content.put("animation_style", action.m_AnimationStyle);
		content.put("animation_stop", action.m_AnimationStopCondition);
		content.put("animation_reset", action.m_AnimateReset);
		content.put("animation_color1", action.m_AnimationColor1);
		content.put("animation_color2", action.m_AnimationColor2);
	}
	
	/**
	 * Each call inserts a new row or throws; nothing here replaces an existing row with the same
	 * id or order.
	 */
	public synchronized void set(final ActionIconItemIndex action)
	{		
		doWriteAction(new DbWriteAction(){
			public void executeAction(SQLiteDatabase db) {
				ContentValues content = new ContentValues();
				setContent(content, action);
				
				db.insertOrThrow(ActionIconItemStore.this.m_sTable, null, content);
			}
		}, "set");
		
	}	
}
