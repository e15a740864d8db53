/*
 * Callback that performs writes on the open database passed in.
 */
package com.lorvafen.airmobility.client.android.storage;

import android.database.sqlite.SQLiteDatabase;

public interface DbWriteAction
{
	public void executeAction(SQLiteDatabase db);
}
