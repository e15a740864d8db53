/*
 * Caches form index entries and their XML in one SQLite table keyed by form_id text, using numeric
 * ids for live forms and "t_"-prefixed ids for staged copies. An import stages forms with
 * addTempIndex, then cleanUpAfterImport either promotes the staged rows over the live ones or
 * drops them, while update replaces the whole table in one transaction. The collection readers
 * skip staged rows and rebuild AirMobilityFormIndex objects column by column, so each select list
 * and the column indexes read back must stay in step. XML is read back in substr chunks of
 * m_iXmlChunkSize characters rather than as one column value.
 */
package com.lorvafen.airmobility.client.android.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorvafen.airmobility.client.form.AirMobilityFormCollection;
import com.lorvafen.airmobility.client.form.AirMobilityFormIndex;
import com.lorvafen.airmobility.client.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class FormStore extends AmcStore
{
	/**
	 * Largest number of characters fetched by one substr query; all three chunked read loops in
	 * this class use it.
	 */
	private int m_iXmlChunkSize = 800000;
	
	public FormStore(Context context)
	{
		super(context, "amc_form_index.db", "amc_form_index", 3);
	}

	/**
	 * Same rows and columns as getFormCollection, but form_xml is never read and setFormXml is
	 * never called on the indexes.
	 */
	public AirMobilityFormCollection getFormCollectionWithoutXml()
	{
		final AirMobilityFormCollection collection = new AirMobilityFormCollection();

		// In LIKE the underscore matches any single character, so any id starting with 't' and at
		// least two characters long is left out; ids written by update are decimal numbers and
		// never start with 't'.
		doReadAction("select form_id, title, last_update, is_hidden, display_contexts, choice_set_selection_keys, is_front_loaded, expiration_date, category_id, display_color from " + 
					m_sTable + " where form_id not like 't_%' ", null, new DbReadAction()
		{
			public void executeAction(SQLiteDatabase db, Cursor result)
			{				
				while (result.moveToNext()) 
				{
					String sFormId = result.getString(0);
					AirMobilityFormIndex formIndex = new AirMobilityFormIndex();
					formIndex.setId(Long.valueOf(sFormId));
					formIndex.setTitle(result.getString(1));
					formIndex.setLastUpdate(result.getString(2));
					// Flags are stored as integers and only 1 reads back as true.
					formIndex.setHidden(result.getInt(3) == 1);
					formIndex.setDisplayContexts(result.getString(4));
					formIndex.setChoiceSetSelectionKeys(result.getString(5));
					formIndex.setFrontLoaded(result.getInt(6) == 1);
					
					String sDate = result.getString(7);
					// A null or empty expiration_date leaves the expiration date unset.
					if (!StringUtils.isEmpty(sDate))
						formIndex.setExpirationDate(parseDateString(sDate));
					formIndex.setCategoryId(result.getInt(8));
					formIndex.displayColor = result.getString(9);
					collection.addIndex(formIndex);
				}									
			}
		}, "getFormCollectionWithoutXml");

		return collection;
	}
	
	/**
	 * Reads every live form together with its full XML, and the trailing length(form_xml) column
	 * drives the chunked reads below.
	 */
	public AirMobilityFormCollection getFormCollection()
	{
		final AirMobilityFormCollection collection = new AirMobilityFormCollection();

		doReadAction("select form_id, title, last_update, is_hidden, display_contexts, choice_set_selection_keys, is_front_loaded, expiration_date, category_id, display_color, length(form_xml) from " + 
					m_sTable + " where form_id not like 't_%' ", null, new DbReadAction()
		{
			public void executeAction(SQLiteDatabase db, Cursor result)
			{				
				while (result.moveToNext()) 
				{
					String sFormId = result.getString(0);
					AirMobilityFormIndex formIndex = new AirMobilityFormIndex();
					formIndex.setId(Long.valueOf(sFormId));
					formIndex.setTitle(result.getString(1));
					formIndex.setLastUpdate(result.getString(2));
					formIndex.setHidden(result.getInt(3) == 1);
					formIndex.setDisplayContexts(result.getString(4));
					formIndex.setChoiceSetSelectionKeys(result.getString(5));
					formIndex.setFrontLoaded(result.getInt(6) == 1);

					String sDate = result.getString(7);
					if (!StringUtils.isEmpty(sDate))
						formIndex.setExpirationDate(parseDateString(sDate));
					formIndex.setCategoryId(result.getInt(8));
					formIndex.displayColor = result.getString(9);
										
					int iXmlLength = result.getInt(10);
					// A length that is not positive skips the XML read, and setFormXml is not
					// called for that form.
					if (iXmlLength > 0)
					{
						// The XML is read in chunks of at most m_iXmlChunkSize characters
						int iSoFarRead = 0;
						// SQLite substr positions are 1-based. With the 800000 chunk size, a
						// 1,700,000-character XML is read as 800000 from 1, 800000 from 800001 and
						// 100000 from 1600001.
						int iXmlPosition = 1;
						StringBuffer sXml = new StringBuffer();
						do
						{
							int iToRead = Math.min(iXmlLength - iSoFarRead, m_iXmlChunkSize);

							String sQuery = "select substr(form_xml, " + Integer.toString(iXmlPosition) + ", " + Integer.toString(iToRead) + ") from " +
										m_sTable + " where form_id = '" + sFormId + "'";

							Cursor cursor = null;
							try
							{
								// The chunk query runs on the same db while the outer cursor is
								// still open; if no row comes back, a RuntimeException is thrown
								// out of the callback.
								cursor = db.rawQuery(sQuery, null);
								if (cursor.moveToFirst())
									sXml = sXml.append(cursor.getString(0));
								else
									throw new RuntimeException("Failed to read XML data from local storage.");
							}
							finally
							{
								// Closing in finally releases the chunk cursor even when the read
								// throws.
								if (cursor != null)
									cursor.close();
							}

							iSoFarRead += iToRead;
							iXmlPosition += iToRead;
						}
						while (iSoFarRead < iXmlLength);
						formIndex.setFormXml(sXml.toString());
					}
					
					collection.addIndex(formIndex);
				}									
			}
		}, "getFormCollection");

		return collection;
	}
	
	/**
	 * Returns one form's XML, or null when no row has that id or its XML length is not positive;
	 * the list only carries the result out of the callback.
	 */
	public String getFormXml(final long iFormId)
	{
		final List formXmlList = new ArrayList();
		
		doReadAction("select length(form_xml) from " + m_sTable + " where form_id = '" + Long.toString(iFormId) + "'", null, new DbReadAction()
		{
			public void executeAction(SQLiteDatabase db, Cursor result)
			{				
				if (result.moveToFirst()) 
				{
					int iXmlLength = result.getInt(0);
					if (iXmlLength > 0)
					{
						int iSoFarRead = 0;
						int iXmlPosition = 1;
						StringBuffer sXml = new StringBuffer();
						do
						{
							int iToRead = Math.min(iXmlLength - iSoFarRead, m_iXmlChunkSize);

							String sQuery = "select substr(form_xml, " + Integer.toString(iXmlPosition) + ", " + Integer.toString(iToRead) + ") from " +
										m_sTable + " where form_id = '" + Long.toString(iFormId) + "'";

							Cursor cursor = null;
							try
							{
								cursor = db.rawQuery(sQuery, null);
								if (cursor.moveToFirst())
									sXml = sXml.append(cursor.getString(0));
								else
									throw new RuntimeException("Failed to read XML data from local storage.");
							}
							finally
							{
								if (cursor != null)
									cursor.close();
							}

							iSoFarRead += iToRead;
							iXmlPosition += iToRead;
						}
						while (iSoFarRead < iXmlLength);
						formXmlList.add(sXml.toString());
					}
				}
			}
		}, "getFormXml");

		if (formXmlList.isEmpty())
			return null;
		
		return (String)formXmlList.get(0);
	}

	/**
	 * Only overwrites form_xml of an existing row; if no row has that id, nothing is inserted.
	 */
	public void setFormXml(final long iFormId, final String sXml)
	{
		doWriteAction(new DbWriteAction()
		{
			public void executeAction(SQLiteDatabase db)
			{
				ContentValues value = new ContentValues();
				value.put("form_xml", sXml);
				db.update(m_sTable, value, "form_id = '" + Long.toString(iFormId) + "'", null);
			}
		}, "setFormXml");
	}

	/**
	 * Deletes the live row for that id; a staged "t_" copy of it stays.
	 */
	public void removeForm(final long iFormId)
	{
		doWriteAction(new DbWriteAction()
		{
			public void executeAction(SQLiteDatabase db)
			{
				db.execSQL("delete from " + m_sTable + " where form_id = '" + Long.toString(iFormId) + "'");
			}
		}, "removeForm");
	}
	
	protected class ReturnIndex
	{
		public AirMobilityFormIndex m_index;
	}
	
	/**
	 * Returns one form's index without XML, or null when no row has that id. The id comes from the
	 * parameter, so every column index here is one lower than in the collection queries.
	 */
	public AirMobilityFormIndex getIndex(final long iFormId)
	{
		final ReturnIndex ret = new ReturnIndex();

		doReadAction("select title, last_update, is_hidden, display_contexts, choice_set_selection_keys, is_front_loaded, expiration_date, category_id, display_color from " + 
					m_sTable + " where form_id = '" + Long.toString(iFormId) + "'", null, new DbReadAction()
		{
			public void executeAction(SQLiteDatabase db, Cursor result)
			{				
				if (result.moveToFirst()) 
				{
					AirMobilityFormIndex formIndex = new AirMobilityFormIndex();
					formIndex.setId(iFormId);
					formIndex.setTitle(result.getString(0));
					formIndex.setLastUpdate(result.getString(1));
					formIndex.setHidden(result.getInt(2) == 1);
					formIndex.setDisplayContexts(result.getString(3));
					formIndex.setChoiceSetSelectionKeys(result.getString(4));
					formIndex.setFrontLoaded(result.getInt(5) == 1);
					String sDate = result.getString(6);
					if (!StringUtils.isEmpty(sDate))
						formIndex.setExpirationDate(parseDateString(sDate));
					formIndex.setCategoryId(result.getInt(7));
					formIndex.displayColor = result.getString(8);
					ret.m_index = formIndex;
				}
			}
		}, "getIndex");

		return ret.m_index;
	}
	
	/**
	 * Stages a form for a later cleanUpAfterImport; an earlier staged copy with the same id is
	 * deleted first so insertOrThrow does not hit the primary key.
	 */
	public void addTempIndex(final AirMobilityFormIndex formIndex)
	{
		doWriteAction(new DbWriteAction()
		{
			public void executeAction(SQLiteDatabase db)
			{						
				// Temporary entries are stored with a "t_" prefix on the form id
				String sFormId = "t_" + Long.toString(formIndex.getId());
				db.execSQL("delete from " + m_sTable + " where form_id = '" + sFormId + "'");
				
				ContentValues value = new ContentValues();
				value.put("form_id", sFormId);
				value.put("title", formIndex.getTitle());
				value.put("last_update", formIndex.getLastUpdate());
				value.put("is_hidden", formIndex.isHidden() ? 1 : 0);
				value.put("display_contexts", formIndex.getDisplayContexts());
				value.put("choice_set_selection_keys", formIndex.getChoiceSetSelectionKeys());
				value.put("is_front_loaded", formIndex.isFrontLoaded() ? 1 : 0);
				value.put("display_color", formIndex.displayColor);
				value.put("form_xml", formIndex.getFormXml());
				// A null expiration date leaves the column NULL, which the readers treat as no
				// expiration.
				if (formIndex.getExpirationDate() != null)
					value.put("expiration_date", AmcStore.getDateString(formIndex.getExpirationDate()));
				value.put("category_id", formIndex.getCategoryId());
				
				db.insertOrThrow(m_sTable, null, value);						
			}
		}, "addTempIndex");
	}

	/**
	 * With bUseNewForms true, the live rows are replaced by the staged ones inside one
	 * transaction; with false, the live rows stay. Once that transaction has closed, the staged
	 * rows are deleted for either choice.
	 */
	public void cleanUpAfterImport(final boolean bUseNewForms)
	{
		doWriteAction(new DbWriteAction()
		{
			public void executeAction(SQLiteDatabase db)
			{
				if (bUseNewForms)
				{
					// Replace the current forms with copies of the temporary ones
					try
					{
						db.beginTransaction();

						// The live rows go first so the renamed copies below can be inserted under
						// the same ids.
						db.execSQL("delete from " + m_sTable + " where form_id not like 't_%'");

						Cursor result = null;
						
						int iXmlPosition;
						int iSoFarRead;
						
						try
						{	
							result = db.rawQuery("select form_id, title, last_update, is_hidden, display_contexts, choice_set_selection_keys, is_front_loaded, expiration_date, category_id, display_color," +
										" length(form_xml) from " + 
										m_sTable + " where form_id like 't_%' ", null);	
							
							while (result.moveToNext())
							{								
								String sTempFormId = result.getString(0);
								// Dropping the two-character prefix turns "t_42" back into "42".
								String sFormId = sTempFormId.substring(2);
								
								ContentValues values = new ContentValues();
								values.put("form_id", sFormId);
								values.put("title", result.getString(1));
								values.put("last_update", result.getString(2));
								values.put("is_hidden", result.getInt(3));
								values.put("display_contexts", result.getString(4));
								values.put("choice_set_selection_keys", result.getString(5));
								values.put("is_front_loaded", result.getInt(6));
								values.put("expiration_date", result.getString(7));
								values.put("category_id", result.getString(8));
								values.put("display_color", result.getString(9));
								int iXmlLength = result.getInt(10);
								// The row is inserted without XML, then the XML is copied from the
								// staged row chunk by chunk and written in one update.
								db.insertOrThrow(m_sTable, null, values);
								
								if (iXmlLength > 0)
								{
									iXmlPosition = 1;
									iSoFarRead = 0;
									StringBuffer sXml = new StringBuffer();
									do
									{
										int iToRead = Math.min(iXmlLength - iSoFarRead, m_iXmlChunkSize);
										
										String sQuery = "select substr(form_xml, " + Integer.toString(iXmlPosition) + ", " + Integer.toString(iToRead) + ") from " +
													m_sTable + " where form_id = '" + sTempFormId + "'";										
										
										Cursor cursor = null;
										try
										{											
											cursor = db.rawQuery(sQuery, null);
											if (cursor.moveToFirst())
												sXml = sXml.append(cursor.getString(0));
											else
												throw new RuntimeException("Failed to read XML data from local storage.");
										}
										finally
										{
											if (cursor != null)
												cursor.close();
										}
										
										iSoFarRead += iToRead;
										iXmlPosition += iToRead;
									}
									while (iSoFarRead < iXmlLength);

									ContentValues updateValue = new ContentValues();
									updateValue.put("form_xml", sXml.toString());
									db.update(m_sTable, updateValue, "form_id = '" + sFormId + "'",
											null);
								}
							}
						}
						finally
						{
							if (result != null)
								result.close();
						}
						
						// Reached only when every copy succeeded; an exception skips it, so
						// endTransaction rolls back and the live rows deleted above are restored.
						db.setTransactionSuccessful();
					}
					finally
					{
						db.endTransaction();
					}					
				}
				
				db.execSQL("delete from " + m_sTable + " where form_id like 't_%'");
			}
		}, "cleanUpAfterImport");
	}	
	
	/**
	 * Replaces the whole table, staged rows included, with the given collection in one
	 * transaction. A duplicate id makes insertOrThrow throw, so setTransactionSuccessful is
	 * skipped and the old contents remain.
	 */
	public void update(final AirMobilityFormCollection collection)
	{
		doWriteAction(new DbWriteAction()
		{
			public void executeAction(SQLiteDatabase db)
			{
				db.beginTransaction();
				try
				{
					db.delete(m_sTable, null, null);

					for (int i = 0; i < collection.size(); ++i)
					{
						AirMobilityFormIndex formIndex = collection.getFormIndex(i);
						
						ContentValues value = new ContentValues();
						// Ids are stored as decimal text to match the quoted form_id comparisons
						// used by the lookups.
						value.put("form_id", Long.toString(formIndex.getId()));
						value.put("title", formIndex.getTitle());
						value.put("last_update", formIndex.getLastUpdate());
						value.put("is_hidden", formIndex.isHidden() ? 1 : 0);
						value.put("display_contexts", formIndex.getDisplayContexts());
						value.put("choice_set_selection_keys", formIndex.getChoiceSetSelectionKeys());
						value.put("is_front_loaded", formIndex.isFrontLoaded() ? 1 : 0);
						value.put("display_color", formIndex.displayColor);
						value.put("form_xml", formIndex.getFormXml());
						if (formIndex.getExpirationDate() != null)
							value.put("expiration_date", AmcStore.getDateString(formIndex.getExpirationDate()));
						value.put("category_id", formIndex.getCategoryId());

						db.insertOrThrow(m_sTable, null, value);
					}
					
					db.setTransactionSuccessful();
				}
				finally
				{
					db.endTransaction();
				}
			}
		}, "update");
	}

	/**
	 * display_color has no declared type, so SQLite stores whatever value it is given.
	 */
	protected String[] getCreateCommands()
	{
		return new String[]
		{
			"create table " + m_sTable + " (" +
			"form_id text primary key, title text, last_update text, is_hidden integer, " +
			"display_contexts text, choice_set_selection_keys text, is_front_loaded integer, " + 
			"expiration_date text, category_id integer, display_color, form_xml text)"
		};
	}	
}
