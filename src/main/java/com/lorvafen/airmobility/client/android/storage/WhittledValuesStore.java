/*
 * Remembers values entered per key, each stamped with the time it was last added, and offers them
 * back as suggestions. addWhittledValue refreshes or creates each (key, value) row.
 * getWhittledValueList first drops rows older than three days through purgeExpiredEntries, then
 * returns the remaining values for one key. removeValuesForForm deletes the keys that begin with
 * one document reference followed by an underscore.
 */
package com.lorvafen.airmobility.client.android.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorvafen.airmobility.client.utils.StringUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/**
 *  Storage container for previously used AmField values
 *
 */
public class WhittledValuesStore extends AmcStore
{
	public WhittledValuesStore(Context appContext)
	{
		super(appContext, "amc_whittled_values.db", "amc_whittled_value", 1);
	}

	/**
	 *		Return the create commands,
	 *
	 * @return
	 */
	@Override
	protected String[] getCreateCommands()
	{
		// The composite primary key allows each value once per key; the index on add_date serves
		// the age-based purge.
		return new String[] {
			"create table " + m_sTable + " (" +
				"wv_key text, " +
                "wv_value text, " +
                "add_date text, " +
                "primary key (wv_key, wv_value))",
			"create index i1_" + m_sTable + " on " + m_sTable + " " +
                "(wv_key)",
            "create index i2_" + m_sTable + " on " + m_sTable + " " +
                    "(add_date)"
		};
	}

	public synchronized void addWhittledValue(String sKey, String sValue)
	{
		// Wraps the single value so both overloads share one write action.
		addWhittledValue(sKey, new String[] { sValue });
	}

	/**
	 *		Adds values to the value list.
	 *
     * @param sKey
	 * @param saValues
	 */
	public synchronized void addWhittledValue(final String sKey, final String[] saValues)
	{
		// A null or empty array returns without opening a write action.
		if ((saValues != null) && (saValues.length > 0))
		{
			doWriteAction(
				new DbWriteAction()
				{
					@Override
					public void executeAction(SQLiteDatabase db)
					{
                        for (int i=0;i<saValues.length;i++)
                        {
                            String value = saValues[i];

                            // Delete the entry if it exists already

                            db.execSQL("delete from " + m_sTable +
                                " where wv_key = ?" +
                                " and wv_value = ?", new Object[] { sKey, value });

                            // Reinserting rather than skipping resets add_date to now, so a value
                            // used again survives another three days.
                            ContentValues c = new ContentValues();
                            c.put("wv_key", sKey);
                            c.put("wv_value", value);
                            c.put("add_date", getDateTimeString(new Date(System.currentTimeMillis())));
                            db.insertOrThrow(m_sTable, null, c);
                        }
					}
				},
				"addWhittledValue"
			);
		}
	}

    /**
     *      Purges expired entries from the table
     */
    public synchronized void purgeExpiredEntries()
    {
        Calendar expCal = Calendar.getInstance();   // Get Cal
        expCal.add(Calendar.DAY_OF_MONTH, -3);      // Three days ago

        // The cutoff is compared to add_date as text, so this depends on getDateTimeString
        // producing strings that sort in time order; with that, a row added about 73 hours ago is
        // deleted and one added about 71 hours ago is kept.
        final String compareDate = getDateTimeString(expCal.getTime());

        doWriteAction(
            new DbWriteAction()
                {
                @Override
                public void executeAction(SQLiteDatabase db)
                {
                    // Delete older than 3 days

                    db.execSQL("delete from " + m_sTable +
                            " where add_date < '" + compareDate + "'");

                }
            },
            "purgeExpiredEntries"
    );
   }

    /**
     *      Remove all dictionary entries for this form
     */
    public synchronized void removeValuesForForm(long lDocRef)
    {
        doWriteAction(
            new DbWriteAction()
            {
                @Override
                public void executeAction(SQLiteDatabase db)
                {
                    // The underscore is escaped so it matches literally rather than as a
                    // one-character wildcard: for reference 42, a key like 42_name is removed but
                    // 421_name is not.
                    db.execSQL("delete from " + m_sTable +
                            " where wv_key like '" + Long.toString(lDocRef) + "\\_%' escape '\\'");
                }
            },
            "removeValuesForForm");
    }

    public synchronized Vector getWhittledValueList(String sKey)
    {
        // Expired rows are purged on every lookup, so callers never get values older than three
        // days.
        purgeExpiredEntries();

        //
        // Retrieve values for this field
        //
        final Vector valueList = new Vector();

        doReadAction(
            "select wv_value from " + m_sTable +
                " where wv_key = ?" +
                " order by wv_value",
            new String[] { sKey },
            new DbReadAction()
            {
                @Override
                public void executeAction(SQLiteDatabase db, Cursor cursor)
                {
                    while (cursor.moveToNext() == true)
                    {
                        String value = cursor.getString(0);
                        // Null and empty values are skipped, so the list can be shorter than the
                        // number of matching rows.
                        if (StringUtils.isEmpty(value) == false)
                            valueList.add(value);
                    }
                }
            },
            "getWhittledValueList"
        );

        return valueList;
    }

}
