/*
 * Caches resource category records (ID, title, parent ID) in a SQLite table and reads them back as
 * AirMobilityResourceCategoryIndex objects. update replaces the whole table with a new list in one
 * transaction, while set replaces a single record by ID. IDs and parent IDs are written as decimal
 * text and parsed back with Long.valueOf when the collection is read.
 */
package com.lorvafen.airmobility.client.android.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorvafen.airmobility.client.storage.AirMobilityResourceCategoryIndex;

import java.util.ArrayList;
import java.util.List;

public class ResourceCategoryStore extends AmcStore {


	public ResourceCategoryStore(Context context) {
		super(context, "amc_resource_category_index.db", "amc_resource_category_index", 1);
    }


	public synchronized List<AirMobilityResourceCategoryIndex> getResourceCategoryCollection() {

		final List<AirMobilityResourceCategoryIndex> collection = new ArrayList<AirMobilityResourceCategoryIndex>();

		doReadAction(
			"select id, title, parent_id from " + m_sTable,
			null,
			new DbReadAction() {
				@Override
				public void executeAction(SQLiteDatabase db, Cursor cursor) {
					while (cursor.moveToNext()) {
						String that = cursor.getString(0);
						AirMobilityResourceCategoryIndex index = new AirMobilityResourceCategoryIndex();

						// Long.valueOf throws NumberFormatException on non-numeric text; rows
						// written by update and set hold Long.toString output, which parses back.
						index.setId(Long.valueOf(that));
						index.setTitle		(cursor.getString(1));
						index.setParentId ((Long.valueOf(cursor.getString(2))));
						collection.add(index);
					}
				}
			},
			"getResourceCategoryCollection"
		);
		
		return(collection);
	}
	
	
	public synchronized void update(final List<AirMobilityResourceCategoryIndex> collection) {

		doWriteAction(
			new DbWriteAction() {
				public void executeAction(SQLiteDatabase db) {
	                // The delete and all inserts share one transaction. If an insert throws,
	                // endTransaction runs without setTransactionSuccessful, so the transaction is
	                // rolled back and the earlier rows remain.
	                db.beginTransaction();
	                try{
	                	
	                	// wipe out existing indices
	                	db.delete(m_sTable, null, null);
	                	
	                	// update
	                	for (int i = 0; i < collection.size(); i++) {
		                	AirMobilityResourceCategoryIndex that = collection.get(i);
		            		ContentValues values = new ContentValues();
		            		values.put("id", 						Long.toString(that.getId()));                    
		            		values.put("title", 				that.getTitle());
		            		values.put("parent_id", 			Long.toString(that.getParentId()));
		            		db.insertOrThrow(m_sTable, null, values);
		            	}

	                    db.setTransactionSuccessful();
	                } finally{
	                    db.endTransaction();
	                }
				}
			},
			"update"
		);
	}


	public synchronized void set(final AirMobilityResourceCategoryIndex index) {

		doWriteAction(
			new DbWriteAction() {
				public void executeAction(SQLiteDatabase db) {
					// Deleting by ID first keeps a single row per ID when set is called again for
					// the same category.
					db.execSQL(
						"delete from " + m_sTable + " where id = '" + index.getId() + "'"
					);
					ContentValues values = new ContentValues();
					values.put("id", Long.toString(index.getId()));
					values.put("title", index.getTitle());
					values.put("parent_id", Long.toString(index.getParentId()));
					db.insertOrThrow(m_sTable, null, values);
				}
			},
			"set"
		);
	}


	// STORE ABSTRACT METHOD IMPLEMENTATIONS
	
	@Override
	protected String[] getCreateCommands() {
		// id and parent_id are text columns, which is why the write methods convert the longs to
		// strings.
		String[] asQuery = {
			"create table " + m_sTable +
				" (id text key, title text, parent_id text)"
		};

		return(asQuery);
	}
}
