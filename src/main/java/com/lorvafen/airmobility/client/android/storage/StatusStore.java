/*
 * Base for status logs, each kept in its own database and table named from sAmcName. Each row
 * holds a log date and a message, and the table is trimmed so it stays at m_iMaxItems rows at
 * most. updateStatus removes the oldest rows and then inserts the new message. update builds that
 * message from an optional string resource, and getDisplay renders the whole log newest first.
 */
package com.lorvafen.airmobility.client.android.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorvafen.airmobility.client.android.CustomApplication;

import java.util.Date;

abstract public class StatusStore extends AmcStore
{
	/**
	 * Row cap enforced by updateStatus. It is protected and not final, so subclasses can change
	 * it.
	 */
	protected int m_iMaxItems = 100;

	public StatusStore(Context context, String sAmcName)
	{
		// Example: sAmcName "sync" gives the database "amc_sync_status.db" and the table
		// "amc_sync_status", at version 1.
		super(context, "amc_" + sAmcName + "_status.db", "amc_" + sAmcName + "_status", 1);
	}

	synchronized public String getDisplay()
	{
		if (size() == 0)
		{
			return "No status information.";
		}
		else
		{
			final StringBuffer sbDisplay;
			String sQuery;

			sbDisplay = new StringBuffer();
			sQuery = "select log_date, message from " + m_sTable + " order by log_date desc";

			doReadAction(sQuery, null, new DbReadAction()
			{
				@Override
				public void executeAction(SQLiteDatabase db, Cursor cursor)
				{
					// Each entry is written as "date - message" with a newline, and a blank line
					// goes between entries but not after the last one.
					while (cursor.moveToNext())
					{
						sbDisplay.append(cursor.getString(0));
						sbDisplay.append(" - ");
						sbDisplay.append(cursor.getString(1));
						sbDisplay.append("\n");

						if (!cursor.isLast())
						{
							sbDisplay.append("\n");
						}
					}
				}
			}, "getDisplay");

			return sbDisplay.toString();
		}
	}

	synchronized public void update(String sStatus, int resStringId)
	{
		String sMsg;

		sMsg = sStatus;
		// A positive resource id appends its localized text; when the app is not using English,
		// the English text is appended as well.
		if (resStringId > 0)
		{
			sMsg += " " + CustomApplication.getAppContext().getString(resStringId);
			if(!CustomApplication.isUsingEnglish())
				sMsg += " " + CustomApplication.getStringEn(resStringId);
		}

		updateStatus(sMsg);
	}

	synchronized public void updateStatus(final String sStatus)
	{
		// Delete the oldest entries beyond the limit.
		final StringBuffer sbDelete;
		int size;

		sbDelete = new StringBuffer("delete from " + m_sTable + " where log_id in (");
		size = size();

		// Example: with m_iMaxItems at 100 and 100 rows, the limit is 100-100+1 = 1, so the single
		// oldest log_id is selected and the count is back to 100 after the insert. Below the cap
		// nothing is selected and the id list stays empty.
		if (size >= m_iMaxItems)
		{
			String sQuery;

			sQuery = "select log_id from " + m_sTable + " order by log_date limit " +
					  Integer.toString(size - m_iMaxItems + 1);

			doReadAction(sQuery, null, new DbReadAction()
			{
				@Override
				public void executeAction(SQLiteDatabase db, Cursor cursor)
				{
					while (cursor.moveToNext())
					{
						sbDelete.append(cursor.getString(0));
						if (!cursor.isLast())
						{
							sbDelete.append(", ");
						}
					}
				}
			}, "updateStatus");
			// The closing parenthesis is added only when ids were gathered, which leaves the check
			// below able to spot the unchanged statement prefix.
			sbDelete.append(")");
		}

		// Now do the actual delete.
		doWriteAction(new DbWriteAction()
		{
			@Override
			public void executeAction(SQLiteDatabase db)
			{
				// Executing an empty delete statement is an error.
				if (!sbDelete.toString().endsWith("where log_id in ("))
				{
					db.execSQL(sbDelete.toString());
				}

				// Add the new status entry.
				ContentValues values = new ContentValues();
				values.put("log_date", getDateTimeString(new Date()));
				values.put("message", sStatus);

				// log_id is not set here; as an integer primary key it is filled in by SQLite on
				// insert.
				db.insertOrThrow(m_sTable, null, values);
			}
		}, "updateStatus");
	}

	@Override
	protected String[] getCreateCommands()
	{
		// log_id is an integer primary key, so SQLite assigns it itself, and the trim step selects
		// ids from this column.
		return new String[]
		{
				"create table " + m_sTable + " (" +
				"log_id integer primary key, " +
				"log_date text, " +
				"message text" +
				")"
		};
	}
}
