/*
 * Keeps string settings as key/value rows in one SQLite table, one row per key. Every read and
 * write runs through the inherited doReadAction and doWriteAction with an anonymous callback. The
 * public methods are synchronized on the store instance, so calls on one instance run one at a
 * time.
 */
package com.lorvafen.airmobility.client.android.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.lorvafen.airmobility.client.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class ConfigValuesStore extends AmcStore
{
	public ConfigValuesStore(Context context)
	{
		super(context, "amc_config_values.db", "amc_config_value", 1);
	}

	/**
	 * Returns every non-empty key in table order; an empty table gives an empty list, not null.
	 */
	public synchronized List getKeys()
	{
		final List keyList = new ArrayList();

		doReadAction("select cf_key from amc_config_value", null, new DbReadAction()
		{
			public void executeAction(SQLiteDatabase db, Cursor result)
			{				
				while (result.moveToNext()) 
				{
					String key = result.getString(0);
					if (!StringUtils.isEmpty(key))
						keyList.add(key);
				}									
			}
		}, "getKeys");

		return keyList;
	}			
	
	public synchronized void setValue(final String sKey, final String sValue)
	{
		// An empty key or value is ignored, so this method cannot set a value to empty.
		if (StringUtils.isEmpty(sKey)) return;
		if (StringUtils.isEmpty(sValue)) return;

		doWriteAction(new DbWriteAction()
		{
			public void executeAction(SQLiteDatabase db)
			{
				// The old row goes first because cf_key is the primary key and insertOrThrow would
				// fail on a duplicate.
				db.execSQL("delete from " + m_sTable + " where cf_key = ?", new Object[] { sKey });
				
				ContentValues value = new ContentValues();
				value.put("cf_key", sKey);
				value.put("cf_value", sValue);	
				
				db.insertOrThrow(m_sTable, null, value);
			}
		}, "setValue");
	}
	
	/**
	 * Mutable holder so the anonymous read callback can pass its result back through a final
	 * local.
	 */
	protected class KeyValue
	{
		public String m_sValue;
	}
	
	public synchronized String getValue(final String sKey)
	{
		final KeyValue kv = new KeyValue();
		
		// Null comes back for an empty key, a missing row or an empty stored value.
		if (StringUtils.isEmpty(sKey)) return null;
		
		doReadAction("select cf_value from amc_config_value where cf_key = " + DatabaseUtils.sqlEscapeString(sKey), null, new DbReadAction()
		{
			public void executeAction(SQLiteDatabase db, Cursor result)
			{				
				if (result.moveToFirst())
				{
					String value = result.getString(0);
					
					if (StringUtils.isEmpty(value)) return;
					kv.m_sValue = value;
				}
			}
		}, "getValue");

		return kv.m_sValue;
	}			
	
	protected String[] getCreateCommands()
	{
		return new String[]
		{
			"create table " + m_sTable + " (" +
			"cf_key text primary key, cf_value text)"
		};
	}	
}
