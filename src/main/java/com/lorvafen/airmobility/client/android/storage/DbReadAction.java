/*
 * Callback that receives the open database and a query result cursor.
 */
package com.lorvafen.airmobility.client.android.storage;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public interface DbReadAction
{
	public void executeAction(SQLiteDatabase db, Cursor result);
}
