/*
 * Keeps one GUID string in its own SQLite database. setGuid clears the table and then inserts the
 * new value, so the table holds at most one row after it runs. getGuid returns the first row's
 * value, or null when the table is empty or the stored value is empty.
 */
package com.lorvafen.airmobility.client.android.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorvafen.airmobility.client.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

/*
 * Stores the GUID of this AirMobility installation
 */
public class GuidStore extends AmcStore
{
    /**
     * Constructor
     * @param context
     */
    public GuidStore(Context context)
    {
        super(context, "amc_guid.db", "amc_guid", 1);
    }

    /**
     * Get statements to create the table
     */
    @Override
    protected String[] getCreateCommands()
    {
        String[] cmds = { "create table amc_guid (guid_value text)" };
        
        return cmds;
    }
    
    /**
     * Get the client GUID
     * @return
     */
    public synchronized String getGuid()
    {
        // A list serves as a mutable holder because the anonymous callback can only capture final
        // locals; at most one entry is ever added.
        final List<String> sGuids = new ArrayList<String>();
        
        String sSelectGuid = "select guid_value from amc_guid";
        
        doReadAction(sSelectGuid, null, new DbReadAction()
        {
        
            @Override
            public void executeAction(SQLiteDatabase db, Cursor cursor)
            {
                // Only the first row is read, which is the single row that setGuid leaves.
                if (cursor.moveToFirst())
                {
                    String sGuid = cursor.getString(0);
                    if (!StringUtils.isEmpty(sGuid))
                    {
                        sGuids.add(sGuid);
                    }
                }
            
            }
        }, "getGuid");

        // Null when no row was found or its value was empty.
        return (sGuids.isEmpty()) ? null : sGuids.get(0);
    }
    
    /**
     * Set the client GUID
     * @param sGuid
     */
    public synchronized void setGuid(final String sGuid)
    {
        doWriteAction(new DbWriteAction()
        {
            @Override
            public void executeAction(SQLiteDatabase db)
            {
                // Deleting before the insert replaces any earlier GUID rather than adding a second
                // row. The value is bound through the ? placeholder, not spliced into the SQL.
                db.delete(m_sTable, null, null);
                db.execSQL("insert into amc_guid (guid_value) values (?)", new Object[] { sGuid });
            }
        }, "setGuid");
    }
}
