/*
 * Tracks photo files saved by the app in a SQLite table that records each file name, its form, the
 * outbox item it was submitted with and a save date. addPhoto registers a photo with no outbox
 * item, and markSaved later links a batch of photos to an outbox item. Every remove method builds
 * a WhereClause and passes it to purge. purge reads the matching rows, deletes each photo's file
 * from the app's private file area, then deletes those rows in one statement. Version 2 added
 * form_id, which onUpgrade brings in by copying the rows through a temporary table.
 */
package com.lorvafen.airmobility.client.android.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorvafen.airmobility.client.android.utils.WhereClause;

import java.io.File;
import java.util.Date;
import java.util.List;

public class PhotoStore extends AmcStore {


	public PhotoStore(Context context) {
		super(context, "am_photo.db", "am_photo", 2);
    }

	/**
	 * Returns {file name, outbox item ID or null, save date parsed by
	 * AmcStore.parseDateTimeString}, or null when no photo has this ID.
	 */
	public synchronized Object[] getPhoto(final int photoId) {

		final PhotoInfo pi = new PhotoInfo();

		doReadAction(
			"select file_name, outbox_item_id, save_date from " + m_sTable +
				" where photo_id = " + Integer.toString(photoId),
			null,
			new DbReadAction() {
				public void executeAction(SQLiteDatabase db, Cursor cursor) {
					if (cursor.moveToFirst()) {
						String sFileName = cursor.getString(0);
						Integer outboxItemId = null;
						// The null check comes first so that a photo not yet linked to an outbox
						// item yields null rather than a number.
						if (!cursor.isNull(1)) {
							outboxItemId = cursor.getInt(1);
						}
						String sDateTime = cursor.getString(2);
						Date timestamp = AmcStore.parseDateTimeString(sDateTime);
						pi.m_oaInfo = new Object[] { sFileName, outboxItemId, timestamp };
					}
				}
			},
			"getPhoto"
		);
		
		return(pi.m_oaInfo);
	}


	public synchronized void updateFileName(final int iPhotoId, final String sFileName) {
		doWriteAction(
			new DbWriteAction() {

				public void executeAction(SQLiteDatabase db) {

					// The values are bound through placeholders, so a file name containing quotes
					// needs no escaping.
					Object[] args = new Object[] {
						sFileName,
						iPhotoId
					};

					db.execSQL(
						"update " + m_sTable + " set file_name = ? where photo_id = ?",
						args
					);
				}
			},
			"updateFileName"
		);
	}


	/**
	 * Adds a new handled photo, returning the new photo's ID.
	 */
	public synchronized Integer addPhoto(final String sFileName, final String sFormId) {

		return doWriteActionWithReturnInsertId(
			new DbWriteAction() {
				public void executeAction(SQLiteDatabase db) {
					ContentValues values = new ContentValues();
		            values.put("file_name", sFileName);
		            values.put("form_id", sFormId);
		            // outbox_item_id is left null, which marks the photo as not yet submitted;
		            // removePhotosForForm deletes only photos in that state.
		            values.put("save_date", AmcStore.getDateTimeString(new Date()));
		            db.insertOrThrow(m_sTable, null, values);
				}
			},
			"addPhoto"
		);
	}


	/*
	 * Marks the specified photos as having been saved.
	 */
	public synchronized void markSaved(final List<Integer> photoIdList, final Integer outboxItemIdInteger) {

		if (photoIdList == null || photoIdList.isEmpty()) {
			return;
		}

		doWriteAction(
			new DbWriteAction() {

				public void executeAction(SQLiteDatabase db) {

					// One timestamp is computed for the whole batch, so every photo in a single
					// call gets the same save_date.
					String sDateTime = AmcStore.getDateTimeString(new Date());

					// Runs one update per photo ID inside a single write action; an ID that
					// matches no row simply updates nothing.
					for (int i = 0; i < photoIdList.size(); i++) {
						Integer photoIdInteger = photoIdList.get(i);
						Object[] args = new Object[] {
							outboxItemIdInteger,
							sDateTime,
							photoIdInteger
						};
						db.execSQL(
							"update am_photo set outbox_item_id = ?, save_date = ? where photo_id = ?",
							args
						);
					}
				}
			},
			"markSaved"
		);
	}


	public synchronized void purge(final WhereClause where) {

		final StringBuffer sbDelete = new StringBuffer("delete from ");
		sbDelete.append(m_sTable);
		sbDelete.append(" where photo_id in (");

		// isLast decides the separator because the row count is not known in advance; for example,
		// rows 4 and 9 build delete from am_photo where photo_id in (4, 9).
		doReadAction(
			"select photo_id, file_name from " + m_sTable + " " + where.toString(),
			null,
			new DbReadAction() {
				public void executeAction(SQLiteDatabase db, Cursor cursor) {
					while (cursor.moveToNext()) {
						sbDelete.append(cursor.getString(0));
						if (!cursor.isLast()) {
							sbDelete.append(", ");
						}
						// Files are removed during the read, before the row delete runs.
						File file = m_context.getFileStreamPath(cursor.getString(1));
						if (file.exists()) {
							file.delete();
						}
					}
				}
			},
			"purge"
		);

		// If no row matched, nothing was appended after the opening parenthesis, so the delete is
		// skipped entirely.
		if (!sbDelete.toString().endsWith("where photo_id in (")) {

			final StringBuffer deleteBuffer = sbDelete.append(")");

			doWriteAction(
				new DbWriteAction() {
					public void executeAction(SQLiteDatabase db) {
						db.execSQL(deleteBuffer.toString());
					}
				},
				"purge"
			);
		}
	}


    /**
     * Removes the specified photo.
     */
	public synchronized void removePhoto(int iPhotoId) {
		WhereClause whereClause = new WhereClause("photo_id = " + Integer.toString(iPhotoId));
		purge(whereClause);
	}


    /**
     * Removes any photos for the specified form that have not been submitted.
     */
	public synchronized void removePhotosForForm(String sFormId) {
		// Restricts removal to photos never linked to an outbox item; the form_id condition is
		// added below through append.
		WhereClause whereClause = new WhereClause(
			"outbox_item_id is null"
		);
		// quotes are doubled so the form ID stays a single SQL literal
		whereClause.append("form_id = '" + (sFormId == null ? null : sFormId.replace("'", "''")) + "'");
		purge(whereClause);
	}


    /**
     * Removes any photos associated with the specified outbox item.
     */
	public synchronized void removePhotosForOutboxItemId(int iOutboxItemId) {
		WhereClause whereClause = new WhereClause("outbox_item_id = " + Integer.toString(iOutboxItemId));
		purge(whereClause);
	}


	/**
	 * Removes the specified set of photos.
	 */
	public synchronized void removePhotos(final List<Integer> photoIds) {

		// An empty list returns without calling purge.
		if (!photoIds.isEmpty()) {

			// For example, IDs [2, 5] become photo_id in (2, 5), which purge then uses to find
			// both files and both rows.
			StringBuffer buffer = new StringBuffer("photo_id in (");
	
			for (int i = 0; i < photoIds.size(); i++) {
				buffer.append(photoIds.get(i).toString());
				if (i < photoIds.size() - 1) {
					buffer.append(", ");
				}
			}
	
			buffer.append(")");

			WhereClause whereClause = new WhereClause(buffer.toString());
			purge(whereClause);
		}
	}


	// STORE ABSTRACT METHOD IMPLEMENTATIONS
	
	@Override
	protected void onUpgrade(SQLiteDatabase db, int iOldVersion, int iNewVersion) {
		if (iOldVersion == 1 && iNewVersion == 2) {
			// rebuild the table through a temporary copy to add the form_id column
			db.execSQL("drop table if exists amc_temp_photo");
			db.execSQL(
				"create temp table amc_temp_photo " +
				"(photo_id integer, file_name text, outbox_item_id integer, save_date text)"
			);
			db.execSQL(
				"insert into amc_temp_photo select photo_id, file_name, " +
				"outbox_item_id, save_date from " + m_sTable
			);
			db.execSQL("drop table " + m_sTable);
			onCreate(db);
			// Copied rows get a null form_id because version 1 had no link to a form.
			db.execSQL(
				"insert into " + m_sTable + " select photo_id, file_name, " +
				"outbox_item_id, save_date, null as form_id from amc_temp_photo"
			);
			db.execSQL("drop table if exists amc_temp_photo");
		} else {
			super.onUpgrade(db, iOldVersion, iNewVersion);
		}
	}


  @Override
  protected String[] getCreateCommands() {

      // The indexes on outbox_item_id and form_id match the columns that
      // removePhotosForOutboxItemId and removePhotosForForm filter on.
      String[] asQuery = {
              "create table " + m_sTable +
				      " (photo_id integer primary key, file_name text not null, " +
				      "outbox_item_id integer, save_date text not null, " + 
				      "form_id text)",
              "create index i1_" + m_sTable + " on " + m_sTable + " (outbox_item_id)",
              "create index i2_" + m_sTable + " on " + m_sTable + " (form_id)"
      };

      return(asQuery);
  }


	/**
	 * Holder that getPhoto's callback writes into; m_oaInfo stays null when no row matches.
	 */
	protected class PhotoInfo {
		public Object[] m_oaInfo;
	}
}
