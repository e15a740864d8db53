/*
 * Keeps an ordered list of ticker entries (text plus text and background colour) in its own SQLite
 * table, through the read and write actions of the AmcStore base class. getCreateCommands defines
 * the four columns, set appends one row per call, and getCollection reads every row back in
 * item_order order into TickerItemIndex objects. The table has no key or uniqueness rule, so
 * repeated set calls with the same order add more rows rather than replacing one.
 */
package com.lorvafen.airmobility.client.android.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorvafen.airmobility.client.storage.TickerItemIndex;

import java.util.ArrayList;

/**
 * Storage container
 *
 */
public class TickerItemStore extends AmcStore
{
	public TickerItemStore(Context appContext)
	{
		super(appContext, "amc_ticker_item_index.db", "amc_ticker_item_index", 1);
	}

    public ArrayList<TickerItemIndex> getCollection()
    {
        // Declared final so the anonymous read action can add to it; the list comes back empty
        // when the table has no rows.
        final ArrayList<TickerItemIndex> collection=new ArrayList<TickerItemIndex>();
        String sql = "select `item_order`, `text_string`, "+
                "`text_color`, `background_color` from " + m_sTable;

        doReadAction(
                sql + " order by item_order",
                null,
                new DbReadAction()
                {
                    @Override
                    public void executeAction(SQLiteDatabase db, Cursor cursor)
                    {
                        while (cursor.moveToNext()== true)
                        {
                            TickerItemIndex  idx = new TickerItemIndex();

                            // Column indexes follow the select list, so co runs from 0 to 3;
                            // reordering either side shifts every field.
                            int co = 0;
                            idx.m_Order = cursor.getLong(co++);
                            idx.m_Text = cursor.getString(co++);
                            idx.m_TextColor = cursor.getString(co++);
                            idx.m_BackgroundColor = cursor.getString(co++);
                            collection.add(idx);
                        }
                    }
                },
                "getTickerItemCollection"
        );

        return collection;
    }

    private void setContent(ContentValues cv, TickerItemIndex idx)
    {
        // The order is bound as text; the integer column affinity stores it back as a number, so
        // the sort in getCollection is numeric.
        cv.put("item_order", Long.toString(idx.m_Order));               
        cv.put("text_string", idx.m_Text);
        cv.put("text_color", idx.m_TextColor);
        cv.put("background_color", idx.m_BackgroundColor);
    }

	/**
	 *  Inserts a TickerItem into the database.
	 */
	public synchronized void set(final TickerItemIndex idx)
	{
		doWriteAction(
				new DbWriteAction()
				{
					@Override
					public void executeAction(SQLiteDatabase db)
					{
						ContentValues c = new ContentValues();
							setContent(c, idx);
						// insertOrThrow raises SQLException on failure instead of returning -1.
						db.insertOrThrow(m_sTable, null, c);
					}
				},
				"set");
	}

	@Override
	protected void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		if (oldVersion == newVersion)
			super.onUpgrade(db, oldVersion, newVersion);
	}

	/**
	 *		Return the create commands,
	 * @return
	 */
	@Override
	protected String[] getCreateCommands()
	{
		return new String[] {
			"create table " + m_sTable + " (" +
                "item_order integer, " +
				"text_string text, " +
                "text_color text, "+
                "background_color text)"
		};
	}
}
