/*
 * Persists one client id string in its own SQLite database. setId clears the table and inserts the
 * new value, so the table holds at most one row after it runs. getId reads the first row through a
 * small holder object and returns null when the table is empty or the value is empty.
 */
package com.lorvafen.airmobility.client.android.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorvafen.airmobility.client.utils.StringUtils;

/*
 * Stores the AirMobility Client ID of this AirMobility installation
 */
public class IdStore extends AmcStore
{
    /**
     * Constructor
     * @param context
     */
    public IdStore(Context context)
    {
        super(context, "amc_id.db", "amc_id", 1);
    }

    /**
     * Get statements to create the table
     */
    @Override
    protected String[] getCreateCommands()
    {
        String[] cmds = { "create table amc_id (id_value text)" };
        
        return cmds;
    }
    
    /*
     * Holder for the id read inside the read action
     */
    protected class ReturnId
    {
        /**
         * Written by the read callback; stays null until a non-empty value is found.
         */
        public String m_sId;
        
        public ReturnId()
        {
            m_sId = null;
        }
    }
    
    /**
     * Get the client Id
     * @return
     */
    public synchronized String getId()
    {
        // The holder reference is final so the anonymous callback can set its field, and the value
        // survives after doReadAction returns.
        final ReturnId id = new ReturnId();
        
        String sSelectId = "select id_value from amc_id";
        
        doReadAction(sSelectId, null, new DbReadAction()
        {
        
            @Override
            public void executeAction(SQLiteDatabase db, Cursor cursor)
            {
                // Only the first row is read, which is the single row that setId leaves.
                if (cursor.moveToFirst())
                {
                    String sId = cursor.getString(0);
                    if (!StringUtils.isEmpty(sId))
                    {
                        id.m_sId = sId;
                    }
                }
            
            }
        }, "getId");

        // Null when the table has no row or the stored id was empty.
        return id.m_sId;
    }
    
    /**
     * Set the client Id
     * @param sId
     */
    public synchronized void setId(final String sId)
    {
        doWriteAction(new DbWriteAction()
        {
            @Override
            public void executeAction(SQLiteDatabase db)
            {
                // Delete then insert keeps exactly one row. The id is bound as a parameter, so
                // quotes in it need no escaping.
                db.delete(m_sTable, null, null);
                db.execSQL("insert into amc_id (id_value) values (?)", new Object[] { sId });
            }
        }, "setId");
    }
}
