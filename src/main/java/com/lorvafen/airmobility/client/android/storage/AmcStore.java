/*
 * Forms the base for the app's single-table SQLite stores. Each subclass names its database file,
 * table and schema version, supplies create commands, and reads or writes through doReadAction,
 * doWriteAction or doWriteActionWithReturnInsertId. Each of those three holds a fair one-permit
 * semaphore keyed by the subclass's class name, so instances of the same store class are
 * serialized across threads while different store classes proceed independently. While access is
 * pending or held, a summary of m_lastAccessMap is pushed to ACRA as custom report data. The
 * database is opened for each call and closed after it, and static helpers format and parse dates
 * in two fixed patterns.
 */
package com.lorvafen.airmobility.client.android.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.acra.ACRA;

public abstract class AmcStore {

	// --------------------------------------------------------------------------------------------
	// INSTANCE LEVEL FIELDS.
	// --------------------------------------------------------------------------------------------

	/* Tag for logging. */
	protected String m_sTag = this.getClass().getSimpleName();
	
	/* Name of database. */
	protected String m_sDatabase;

	/* Name of table. */
	protected String m_sTable;
	
	/* Database version. */
	protected int m_iVersion;
	
	/* Database helper. */
	protected DatabaseHelper m_dbHelper;
	
	/* Application context. */
	protected Context m_context;
	
	/* Key fields. */
	protected String[] m_saKeyFields;
	
	/* Key field types. */
	protected String[] m_saKeyFieldTypes;
	
	/* Content URI. */
	protected Uri m_contentUri = Uri.parse("content://com.lorvafen.airmobility.android/" + getClass().getSimpleName());
	
	// --------------------------------------------------------------------------------------------
	// STATIC LEVEL FIELDS.
	// --------------------------------------------------------------------------------------------

	/* String data type. */
	public static final String STRING_DATA_TYPE = "string";
	
	/* Numeric data type. */
	public static final String NUMERIC_DATA_TYPE = "number";
	
	/**
	 * Used both for the timestamps in the access-tracking text and by the date-time helpers; text
	 * written with it must be parsed with the same pattern.
	 */
	public static final String DATE_TIME_FORMAT = "yyyy/MM/dd HH:mm:ss.SSS";
	
	public static final String DATE_FORMAT = "yyyy/MM/dd";
	
	/* Semaphores controlling database access, by store class name. */
	protected static Map<String, Semaphore> m_semaphoreMap = new HashMap<String, Semaphore>();
	
	/* Last database access map. */
	protected static Map<String, String> m_lastAccessMap = new HashMap<String, String>();
	
/**
 * Guards only creation and lookup in m_semaphoreMap; m_lastAccessMap and count are updated under
 * the AmcStore.class lock instead.
 */
private static Object semaphoreLockObject = new Object();

	// --------------------------------------------------------------------------------------------
	// PUBLIC CONSTRUCTOR.
	// --------------------------------------------------------------------------------------------
	
	/**
	 * Constructor.
	 * 
	 * @param ctx Current context.
	 * @param sDb Name of database.
	 * @param sTable Name of table.
	 * @param iVersion Version of database.
	 */
	public AmcStore(Context ctx, String sDb, String sTable, int iVersion)
	{
		m_context = ctx;
		
		m_sDatabase = sDb;
		m_sTable = sTable;
		m_iVersion = iVersion;
		
		// Built after m_sDatabase and m_iVersion are set, because the helper's constructor reads
		// those fields; nothing is opened until a read or write asks for the database.
		m_dbHelper = new DatabaseHelper(ctx);
	}
	
	// --------------------------------------------------------------------------------------------
	// STATIC PROTECTED METHODS.
	// --------------------------------------------------------------------------------------------
	
	protected static Semaphore getSemaphore(String name)
	{
		// Creates one semaphore per name on first request. The lock stops two threads from each
		// creating their own semaphore for the same name, which would let both enter at once. One
		// permit with fair ordering hands access to waiters in arrival order.
		synchronized (semaphoreLockObject){
			Semaphore sem = m_semaphoreMap.get(name);
	        
	        if (sem == null)
	        {
	            sem = new Semaphore(1, true);
	            m_semaphoreMap.put(name, sem);
	        }
	        
	        return sem;
		}
	}
	
	/**
	 * Raised on each successful acquire and lowered on each release, always under the
	 * AmcStore.class lock.
	 */
	private static int count = 0;
	
	/**
	 * Records an ATTEMPTING entry before blocking, then waits up to 330 seconds for the permit;
	 * whether it succeeds or times out, the entry is then overwritten with the plain operation
	 * name. A timeout ends in a RuntimeException naming the store, so the caller's action does not
	 * run without the permit.
	 */
	protected static void acquireAccess(String name, String operation)
	{
		Semaphore sem = getSemaphore(name);
		boolean acquired;
		
	    try {
	        synchronized (AmcStore.class) {
	            m_lastAccessMap.put(name, "ATTEMPTING - " + operation + " (" + AmcStore.getDateTimeString(new Date()) + ")");
	            
	            putAccessInfo();
	        }
	        
	        if (sem == null)
	            return;
	        
	        acquired = sem.tryAcquire(330, TimeUnit.SECONDS);
	        
	        synchronized (AmcStore.class) {
	            if (acquired)
	                count ++;
	            
	            m_lastAccessMap.put(name, operation + " (" + AmcStore.getDateTimeString(new Date()) + ")");
	            
	            putAccessInfo();
	        }
	    }
	    catch (Throwable t)
	    {
	        // Wrapping here also covers the InterruptedException that tryAcquire can throw, a
	        // checked exception this method does not declare.
	        throw new RuntimeException("Failed to open local database (" + name + ").", t);
	    }
	    
	    if (!acquired)
	        throw new RuntimeException("Failed to open local database (" + name + ").");
	}
	
	/**
	 * Pairs with one acquireAccess for the same name. Callers put it in their outermost finally
	 * block, so the permit returns even when the action or a close throws. Removing the map entry
	 * drops this store from the next ACRA summary.
	 */
	protected static void releaseAccess(String name)
	{
	    Semaphore sem = getSemaphore(name);
	    
	    if (sem != null)
	        sem.release();
	    
	    synchronized (AmcStore.class) {
			
	    		count --;
	    		
		    m_lastAccessMap.remove(name);
		    
		    putAccessInfo();
	    }
	}
	
	/**
	 * Joins the entries as name - status with ~~~~ between them and replaces the openDatabaseCalls
	 * custom field, so a crash report shows which stores were waiting for or holding access. Every
	 * call here is made under the AmcStore.class lock, which keeps the map from changing while it
	 * is iterated.
	 */
	protected static void putAccessInfo()
	{
		StringBuffer info = new StringBuffer();
		
		Iterator<String> iterator = AmcStore.m_lastAccessMap.keySet().iterator();
		
		while (iterator.hasNext())
		{
			String key = iterator.next();
			
			String value = AmcStore.m_lastAccessMap.get(key);
			
			info.append(key + " - " + value);
			
			if (iterator.hasNext())
				info.append("~~~~");
		}
		
		ACRA.getErrorReporter().putCustomData("openDatabaseCalls", info.toString());
	}
	
	// --------------------------------------------------------------------------------------------
	// PUBLIC INSTANCE METHODS.
	// --------------------------------------------------------------------------------------------

	/**
	 * Perform operation requiring read access to database.
	 * 
	 * @param sSQL Command string.
	 * @param actionArgs Action arguments.
	 * @param action Action to be performed.
	 */
	protected synchronized void doReadAction(String sSQL, String[] actionArgs, DbReadAction action, String operation)
	{
		// The permit is class-wide, so reads and writes of the same store class do not overlap
		// even across separate instances; the synchronized modifier locks only this instance.
		acquireAccess(this.getClass().getName(), "Read: " + operation);
		
		Cursor cursor = null;
		
		SQLiteDatabase db = null;
		
		try
		{
			db = m_dbHelper.getReadableDatabase();
			
			// actionArgs binds ? placeholders in sSQL; callers pass null when the query has none.
			cursor = db.rawQuery(sSQL, actionArgs);
			
			action.executeAction(db, cursor);
		}
		finally
		{
			// The nested finally blocks make each cleanup step run even if an earlier one throws:
			// the cursor closes first, then the database, and the permit is released last.
			try
			{
				if (cursor != null)
					cursor.close();
			}
			finally
			{
				try
				{
					if (db != null)
						db.close();
				}
				finally
				{
		            releaseAccess(this.getClass().getName());
				}
			}
		}
	}
	
	/**
	 * Perform operation requiring write access to database.
	 *  
	 * @param action Action to be performed.
	 */
	public synchronized void doWriteAction(DbWriteAction action, String operation)
	{
		// Follows the same permit order as doReadAction; the callback's database handle is closed
		// before the permit is released, so the callback must not keep it.
		acquireAccess(this.getClass().getName(), "Write: " + operation);
		
		SQLiteDatabase db = null;
		
		try
		{
			db = m_dbHelper.getWritableDatabase();
			
			action.executeAction(db);
		}
		finally
		{
			try
			{
				if (db != null)
					db.close();
			}
			finally
			{
	            releaseAccess(this.getClass().getName());
			}
		}
	}
	
	/**
	 * Runs the write, then reads last_insert_rowid on the same open database before closing it,
	 * because SQLite tracks that value per connection. Returns null if the query yields no row.
	 */
	public synchronized Integer doWriteActionWithReturnInsertId(DbWriteAction action, String operation)
	{
		acquireAccess(this.getClass().getName(), "Write: " + operation);
		
		Integer insertId = null;
		
		SQLiteDatabase db = null;
		
		try
		{
			db = m_dbHelper.getWritableDatabase();
			
			action.executeAction(db);
			
			Cursor c = null;
			
			try
			{
	            c = db.rawQuery("select last_insert_rowid()", null);

	            if (c.moveToFirst())
	                insertId = c.getInt(0);
			}
			finally
			{
				if (c != null)
					c.close();
			}
			
			return insertId;
		}
		finally
		{
			try
			{
				if (db != null)
					db.close();
			}
			finally
			{
	            releaseAccess(this.getClass().getName());
			}
		}
	}

	/**
	 * Get string representation of date.
	 * 
	 * @param date Date.
	 * @return String representation of date.
	 */
	public static String getDateString(Date date)
	{
		// Creates a new SimpleDateFormat on each call, because that class keeps mutable state and
		// cannot be shared safely across threads.
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
		
		return sdf.format(date);
	}
	
	/**
	 * Get string representation of date/time.
	 * 
	 * @param date Date/time.
	 * @return String representation of date/time.
	 */
	public static String getDateTimeString(Date date)
	{
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_TIME_FORMAT);
		
		return sdf.format(date);
	}
	
	/**
	 * Parse string representation of a date.
	 * 
	 * @param sDate String representation of a date.
	 * @return Date object.
	 */
	public static Date parseDateString(String sDate)
	{
		// Returns null instead of throwing when the text is null or does not match yyyy/MM/dd, so
		// callers must check the result.
		Date date = null;
		
		try
		{
			SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
			
			date = sdf.parse(sDate);
		}
		catch (Exception ex) { }
		
		return date;
	}

	/**
	 * Parse string representation of a date/time.
	 * 
	 * @param sDate String representation of a date/time.
	 * @return Date object.
	 */
	public static Date parseDateTimeString(String sDate)
	{
		// Follows the same null-on-failure rule as parseDateString, using the date-time pattern
		// with milliseconds.
		Date date = null;
		
		try
		{
			SimpleDateFormat sdf = new SimpleDateFormat(DATE_TIME_FORMAT);
			
			date = sdf.parse(sDate);
		}
		catch (Exception ex) { }
		
		return date;
	}
	
	/**
	 * Runs the create commands in array order, so a subclass needing several statements must list
	 * them in dependency order.
	 */
	protected void onCreate(SQLiteDatabase db)
	{
		String[] sCommands = getCreateCommands();
		
		for (int j=0; j<sCommands.length; ++j)
			db.execSQL( sCommands[j]);
	}
	
	/**
	 * The default upgrade drops the table and recreates it, losing all rows; subclasses that must
	 * keep data override this.
	 */
	protected void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		Log.w(m_sTag,
		        "Upgrading database from version " +
		        oldVersion + " to " +
				newVersion + ", which will destroy all old data");

		db.execSQL("drop table if exists " + m_sTable);
		
		onCreate(db);
	}
	
	/**
	 * Create table.
	 * 
	 * @return String commands for creating table.
	 */
	abstract protected String[] getCreateCommands();
	
	/**
	 * Get size.
	 * 
	 * @return Size.
	 */
	public synchronized int size()
	{
		// Opens the database directly instead of through doReadAction, so it takes no class-wide
		// permit and does not appear in the access summary; returns 0 if the count yields no row.
		SQLiteDatabase db = null;
		Cursor cursor = null;
		
		try
		{
			db = m_dbHelper.getReadableDatabase();
			
			String sCommand = "select count(*) from " + m_sTable;
			
			cursor = db.rawQuery(sCommand, null);
		
			if (cursor.moveToFirst())
				return cursor.getInt(0);
		}
		finally
		{
			try
			{
				if (cursor != null)
					cursor.close();
			}
			finally
			{
				if (db != null)
					db.close();
			}
		}
		
		return 0;
	}
	
	/**
	 * Clear all rows from table.
	 */
	public synchronized void clear()
	{
		// Deletes every row but leaves the table and its schema version in place.
		SQLiteDatabase db = null;
		
		try
		{
			db = m_dbHelper.getWritableDatabase();
			
			db.delete(m_sTable, null, null);
		}
		finally
		{
			if (db != null)
				db.close();
		}
	}	
	
	// --------------------------------------------------------------------------------------------
	// PROTECTED CLASSES.
	// --------------------------------------------------------------------------------------------
	
	/**
	 * Helper for opening database.
	 */
	protected class DatabaseHelper extends SQLiteOpenHelper
	{
		DatabaseHelper(Context ctx)
		{
			super(ctx, m_sDatabase, null, m_iVersion);
		}
		
		/**
		 * Both callbacks forward to the enclosing store, so subclasses customize schema handling
		 * by overriding AmcStore's onCreate and onUpgrade; SQLiteOpenHelper calls these when it
		 * first creates the file or finds a different version.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			AmcStore.this.onCreate(db);
		}

	    @Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    		AmcStore.this.onUpgrade(db, oldVersion, newVersion);
	    }			
	}
}
