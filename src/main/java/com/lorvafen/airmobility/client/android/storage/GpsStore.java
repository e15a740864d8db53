/*
 * Queues GPS fixes in a local SQLite table so they can be sent in batches and then deleted.
 * addGpsFixData inserts one row per fix. getFixesToSend reads up to MAX_ITEMS_PER_SEND rows in
 * ascending fix_id order. removeItems deletes rows by the fix_id values those objects carry, so a
 * caller reads a batch, sends it, then passes the same list back to remove it. Every column but
 * the integer key is text, and optional fields are left unset when empty, both on write and on
 * read.
 */
package com.lorvafen.airmobility.client.android.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorvafen.airmobility.client.android.gps.GpsFixData;
import com.lorvafen.airmobility.client.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class GpsStore extends AmcStore
{
    public static final int MAX_ITEMS = 25000;                  // Maximum number of locations to store
    /**
     * Appended directly to the select in getFixesToSend as its LIMIT, so one call returns between
     * 0 and 200 fixes.
     */
    public static final int MAX_ITEMS_PER_SEND = 200;           // Maximum number of locations to send

    /**
     * Constructor
     * @param context
     */
    public GpsStore(Context context)
    {
        super(context, "amc_gps.db", "amc_gps", 1);
    }
    
    /**
     * Get statements to create the table
     */
    @Override
    protected String[] getCreateCommands()
    {
        // fix_id is an integer primary key, so SQLite assigns it when addGpsFixData leaves it out.
        // The time and the numeric fields are stored as text and parsed or copied back as strings
        // by the reader.
        String[] cmds = {   "create table " + m_sTable +
                            " (fix_id integer primary key, fix_time text, latitude text, longitude text, altitude text, speed text, course text, reported_info text)" };
        
        return cmds;
    }

    /**
     * Get up to MAX_ITEMS_PER_SEND GPS fix data objects, oldest first
     * @return List of GPS fix data objects
     */
    public synchronized List<GpsFixData> getFixesToSend()
    {
        // Filled by the read callback and returned once doReadAction comes back; it stays empty
        // when the table has no rows.
        final List<GpsFixData> gpsFixes = new ArrayList<GpsFixData>();
        
        // Ordering by the assigned fix_id gives the earliest inserted fixes first. For example,
        // with 450 queued rows a call returns the 200 with the lowest ids, and the rest wait until
        // those are removed.
        String sSelectAll = "select fix_id, fix_time, latitude, longitude, altitude, speed, course, reported_info from " + m_sTable +
                            " order by fix_id limit " + MAX_ITEMS_PER_SEND;
        
        doReadAction(sSelectAll, null, new DbReadAction()
        {
            @Override
            public void executeAction(SQLiteDatabase db, Cursor cursor)
            {
                // Reassigned from the cursor for every row before use, so no value carries over
                // from the previous row.
                String altitude = null, speed = null, course = null, reportedInfo = null;
                
                while (cursor.moveToNext())
                {
                    GpsFixData gpsFix = new GpsFixData();
                    
                    gpsFix.setFixId(cursor.getLong(0));
                    // fix_time was written with Long.toString in addGpsFixData, so it parses back
                    // to the same long; a non-numeric value would throw NumberFormatException
                    // here.
                    gpsFix.setTimestamp(Long.parseLong(cursor.getString(1)));
                    gpsFix.setLatitude(cursor.getString(2));
                    gpsFix.setLongitude(cursor.getString(3));
                    
                    altitude = cursor.getString(4);
                    speed = cursor.getString(5);
                    course = cursor.getString(6);
                    reportedInfo = cursor.getString(7);
                    
                    // Null or empty optional columns are skipped, leaving the GpsFixData default.
                    // This mirrors addGpsFixData, which never writes empty optional values.
                    if (!StringUtils.isEmpty(altitude))
                    {
                        gpsFix.setAltitude(altitude);
                    }
                    
                    if (!StringUtils.isEmpty(speed))
                    {
                        gpsFix.setSpeed(speed);
                    }
                    
                    if (!StringUtils.isEmpty(course))
                    {
                        gpsFix.setCourse(course);
                    }

                    if (!StringUtils.isEmpty(reportedInfo))
                    {
                        gpsFix.setReportedInfo(reportedInfo);
                    }

                    gpsFixes.add(gpsFix);
                }
            }
        }, "getFixesToSend");
        
        return gpsFixes;
    }

    /**
     * Remove the given GPS fixes from the database
     * @param gpsFixes
     */
    public synchronized void removeItems(List<GpsFixData> gpsFixes)
    {
        // Set up some temporary data to use within the inner class
        StringBuffer sIds = new StringBuffer();
        // Builds one delete statement listing every fix id; for example, ids 3, 4 and 9 give
        // "delete from amc_gps where fix_id in (3, 4, 9)".
        sIds.append("delete from ");
        sIds.append(m_sTable);
        sIds.append(" where fix_id in (");
        for (int i = 0; i < gpsFixes.size(); i++)
        {
            sIds.append(gpsFixes.get(i).getFixId());
            
            // The separator is added only between ids, so the list has no trailing comma before
            // the closing bracket.
            if (i < (gpsFixes.size() - 1))
            {
                sIds.append(", ");
            }
        }
        sIds.append(")");
        
        // Made final so the anonymous write action can capture the finished statement.
        final String sDelete = sIds.toString();
        
        doWriteAction(new DbWriteAction()
        {
            @Override
            public void executeAction(SQLiteDatabase db)
            {
                db.execSQL(sDelete);
            }
        }, "removeItems");
    }

    /**
     * Add a new GPS fix
     * @param data
     */
    public synchronized void addGpsFixData(final GpsFixData data)
    {
        doWriteAction(new DbWriteAction()
        {
            @Override
            public void executeAction(SQLiteDatabase db)
            {
                ContentValues values = new ContentValues();

                // Stored as decimal text to match the Long.parseLong in getFixesToSend; fix_id is
                // not put, so SQLite assigns it.
                values.put("fix_time", Long.toString(data.getTimestamp()));
                values.put("latitude", data.getLatitude());
                values.put("longitude", data.getLongitude());
                
                // Empty optional values are not put, so the column stays null, which the reader
                // treats the same as empty.
                if (!StringUtils.isEmpty(data.getAltitude()))
                {
                    values.put("altitude", data.getAltitude());
                }
                
                if (!StringUtils.isEmpty(data.getSpeed()))
                {
                    values.put("speed", data.getSpeed());
                }
                
                if (!StringUtils.isEmpty(data.getCourse()))
                {
                    values.put("course", data.getCourse());
                }
                
                if (!StringUtils.isEmpty(data.getReportedInfo()))
                {
                    values.put("reported_info", data.getReportedInfo());
                }

                // insertOrThrow raises SQLException on failure instead of returning -1 the way
                // insert does.
                db.insertOrThrow(m_sTable, null, values);
            }
        }, "addGpsFixData");
    }
}
