/*
 * Remembers the last value saved for each field key in a key/value SQLite table. setLastFieldValue
 * deletes the key's row and inserts a new one only for a non-empty value. getLastFieldValue looks
 * the value up by trimmed key and returns null if there is none. removeLocalValues deletes the
 * keys matching the local_% LIKE pattern.
 */
package com.lorvafen.airmobility.client.android.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorvafen.airmobility.client.utils.StringUtils;

public class LastFieldValueStore extends AmcStore
{
    /**
     * Constructor
     * @param context
     */
    public LastFieldValueStore(Context context)
    {
        super(context, "amc_last_field_value.db", "amc_last_field_value", 1);
    }

    /**
     * Get statements to create the table
     */
    @Override
    protected String[] getCreateCommands()
    {
        // field_key is the primary key, so there is one row per key, and a second insert of the
        // same key would fail; that is why setLastFieldValue deletes first.
        String[] cmds = { "create table " + m_sTable + " (field_key text primary key, field_value text)" };
        
        return cmds;
    }
    
    /**
     * Mutable holder so the anonymous read callback can hand its result back to getLastFieldValue.
     */
    protected class FieldValue
    {
        public String m_sFieldValue;
        
        public FieldValue()
        {
            m_sFieldValue = null;
        }
    }
    
    /**
     * Get the last saved value of the given field (key)
     * @param sFieldKey
     * @return
     */
    public synchronized String getLastFieldValue(String sFieldKey)
    {
        final FieldValue fieldValue = new FieldValue();
        
        // A null or empty key returns null at once without querying.
        if (StringUtils.isEmpty(sFieldKey))
        {
            return fieldValue.m_sFieldValue;
        }
        
        // Escape single quotes in the key
        final String sSelectLastValue = "select field_value from " + m_sTable + " where field_key = '" + StringUtils.strReplace(sFieldKey.trim(), "'", "''") + "'";

        // The key is trimmed and each single quote is doubled inside the quoted literal; for
        // example, O'Neil is queried as 'O''Neil'.
        doReadAction(sSelectLastValue, null, new DbReadAction()
        {
            @Override
            public void executeAction(SQLiteDatabase db, Cursor cursor)
            {
                if (cursor.moveToFirst())
                {
                    String value = cursor.getString(0);
                    // An empty stored value is treated as absent, so the method returns null.
                    if (!StringUtils.isEmpty(value))
                    {
                        fieldValue.m_sFieldValue = value;
                    }
                }

            }
        }, "getLastFieldValue");
        
        return fieldValue.m_sFieldValue;
    }
    
    /**
     * Save the given field (key) and last value
     * @param sFieldKey
     * @param sFieldValue
     */
    public synchronized void setLastFieldValue(final String sFieldKey, final String sFieldValue)
    {
        doWriteAction(new DbWriteAction()
        {
            @Override
            public void executeAction(SQLiteDatabase db)
            {
                // Delete the old value
                db.execSQL("delete from " + m_sTable + " where field_key = ?", new Object[] { sFieldKey });
                
                // With an empty or null value, only the delete runs, so a later getLastFieldValue
                // for that key returns null.
                if (!StringUtils.isEmpty(sFieldValue))
                {
                    // Escape single quotes
                    String sFinalKey = StringUtils.strReplace(sFieldKey.trim(), "'", "''");
                    // Quotes are doubled the same way as in the key, and the value is trimmed in
                    // the insert; for example, "it's " is stored as "it's".
                    String sFinalValue = StringUtils.strReplace(sFieldValue, "'", "''");

                    // Insert the new value
                    db.execSQL("insert into " + m_sTable + " (field_key, field_value) values ('" + sFinalKey + "', '" + sFinalValue.trim() + "')");
                }
            }
        }, "setLastFieldValue");
    }
    
    // Remove all locally stored values from the store
    public synchronized void removeLocalValues()
    {
        // Runs one delete. In SQL LIKE, an underscore matches any single character and % matches
        // any run of characters.
        doWriteAction(new DbWriteAction()
        {
            @Override
            public void executeAction(SQLiteDatabase db)
            {
                // Delete any local (offline) values
                db.execSQL("delete from " + m_sTable + " where field_key like 'local_%'");
            }
        }, "removeLocalValues");
    }
}
