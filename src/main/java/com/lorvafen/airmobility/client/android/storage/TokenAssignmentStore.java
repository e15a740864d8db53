/*
 * Maps text keys to long tokens in a single SQLite table. setToken replaces the row for a key by
 * deleting and reinserting it, and getToken reads it back. Both trim the key first, so surrounding
 * whitespace never creates a separate entry.
 */
package com.lorvafen.airmobility.client.android.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 *  Storage container
 *
 */
public class TokenAssignmentStore extends AmcStore
{
	public TokenAssignmentStore(Context appContext)
	{
		super(appContext, "amc_tokenassign.db", "amc_tokenassign", 1);
	}

	/**
	 *		Return the create commands,
	 *
	 * @return
	 */
	@Override
	protected String[] getCreateCommands()
	{
		return new String[] {
			"create table " + m_sTable + " (" +
				"key_value text not null, " +
                "token_value int)"
  			};
	}

    /**
     *      Retrieve the long token value for a key
     *
     * @param sKey
     * @return
     */
    public synchronized Long getToken(String sKey)
    {
        // A one-element array lets the anonymous read action hand its value back; it stays 0 when
        // no row matches, so a missing key and a stored 0 look the same to callers.
        final long[] results = new long[] {0};

        doReadAction(
            "select token_value from " + m_sTable + " where key_value = ?",
            new String[] { sKey.trim() },
            new DbReadAction()
            {
                @Override
                public void executeAction(SQLiteDatabase db, Cursor cursor)
                {
                    if (cursor.moveToFirst() == true) {
                        results[0] = cursor.getLong(0);
                    }
                }
            },
            "getToken"
        );

        return results[0];
    }

    /**
     *      Sets the token value for a key
     *
     * @param sKey
     * @param lToken
     */
    public synchronized void setToken(String sKey, long lToken)
    {
        doWriteAction(
            new DbWriteAction()
            {
                @Override
                public void executeAction(SQLiteDatabase db)
                {
                    // The table has no unique constraint, so this delete is what keeps setToken
                    // from leaving more than one row per key after its insert.
                    db.execSQL("delete from " + m_sTable +
                            " where key_value = ?", new Object[] { sKey.trim() });

                    // The token is bound as a string; the int column affinity turns it back into
                    // an integer.
                    db.execSQL("insert into " + m_sTable +
                            " (key_value, token_value) values (?, ?)",
                            new Object[] { sKey.trim(), Long.toString(lToken) });
                }
            },
            "setToken"

        );
    }
}
