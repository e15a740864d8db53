package com.lorvafen.airmobility.client.android.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.lorvafen.airmobility.client.android.CustomApplication;
import com.lorvafen.airmobility.client.utils.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.acra.ACRA;

public class SavedRecordStore extends AmcStore
{
	public class RecordData
	{
		public String uniqueId;
		public String formId;
		public String title;
		public String description;
		public boolean isAutoSave;
		public Bundle bundle;
		public String globalKeyValues;	// entries separated by '|'
	}

	public SavedRecordStore(Context context) {
		super(context, "amc_saved_record.db", "amc_saved_record", 2);
	}
	@Override
	protected String[] getCreateCommands() {
		return new String[] {
									"create table " + m_sTable + " (" +
										" unique_id text primary key, " +
										" form_id text, " +
										" title text, " +
										" description text, " +
										" is_auto integer, " +
										" form_data blob, " +
										" global_key_values text)" };
	}

	public synchronized void clearRecord(final String sUniqueId) {
		doWriteAction(new DbWriteAction() {
			@Override
			public void executeAction(SQLiteDatabase db) {
				db.execSQL("delete from " + m_sTable + " where unique_id = ?", new Object[]{sUniqueId});
				}
			}, "clearRecord");
	}

	public synchronized void saveFormData(final String sUniqueId, final String sFormId,
							final String sTitle, final String sDescription, final boolean isAutoSave, final String globalKeyValues,
							Bundle bundle) throws Exception {
		if(StringUtils.isEmpty(sFormId) || bundle==null)
			return;

		HashMap<String, Object> mapFormData;
		StringBuffer sbBundleMemory;
		long nMemPrev, nMemCurrent;

		mapFormData = new HashMap<String, Object>();
		sbBundleMemory = new StringBuffer();
		nMemPrev = Runtime.getRuntime().totalMemory();

		// copy non-empty keys with non-null values and track approximate memory usage
		for(String key: bundle.keySet())
		{
			Object value;

			value = bundle.get(key);
			if(StringUtils.isEmpty(key) || value==null)
				continue;

			mapFormData.put(key, value);
			nMemCurrent = Runtime.getRuntime().totalMemory();
			sbBundleMemory.append(key + ": " + Long.toString(nMemCurrent-nMemPrev) + ";");
			ACRA.getErrorReporter().putCustomData("approxSaveFormBundleMemory", sbBundleMemory.toString());
			nMemPrev = nMemCurrent;
		}

		// no valid data to save
		if(mapFormData.isEmpty())
			return;

		// serialize and get size serialized object
		ByteArrayOutputStream baos;
		ObjectOutputStream oos;

		baos = new ByteArrayOutputStream();
		oos = new ObjectOutputStream(baos);
		oos.writeObject(mapFormData);
		oos.flush();
		oos.close();

		ACRA.getErrorReporter().putCustomData("saveFormBundleSerializedMemory", Integer.toString(baos.size()));
		final byte[] data = baos.toByteArray();

		// perform database write
		doWriteAction(new DbWriteAction()
		{
			@Override
			public void executeAction(SQLiteDatabase db)
			{
				db.execSQL("delete from " + m_sTable + " where unique_id = ?", new Object[]{sUniqueId});

				final ContentValues values;

				values = new ContentValues();
				values.put("unique_id", sUniqueId);
				values.put("form_id", sFormId);
				values.put("title", sTitle);
				values.put("description", (sDescription==null? "": sDescription));
				values.put("is_auto", (isAutoSave? 1: 0));
				values.put("form_data", data);
				values.put("global_key_values", (globalKeyValues==null? "": globalKeyValues));

				db.insertOrThrow(m_sTable, null, values);
			}
		}, "saveFormData");
	}

	public static List<String> GetGlobalKeysForSavedForms(String userFormId)
	{
		SavedRecordStore store;
		ArrayList<RecordData> savedRecords;
		List<String> noValues;

		noValues = new ArrayList<String>();
		try
		{
			store = new SavedRecordStore(CustomApplication.getAppContext());
			savedRecords = store.getRecordCollection();
			if(savedRecords.size()==0)
				return noValues;

			String[] globalKeyValues;
			String[] keyVal;
			int nCharPos;

			for (RecordData record : savedRecords)
			{	// each record can have one or more global key values associated with it
				if (record.globalKeyValues == null || record.globalKeyValues.length() <= 0)
					continue;

				globalKeyValues = StringUtils.split(record.globalKeyValues, '|');
				for (String globalKeyValue : globalKeyValues)
				{
					if(globalKeyValue.indexOf("\u0007")>=0)
						keyVal = globalKeyValue.split("\u0007");
					else
					{	// otherwise split on the first ':' into form id and value
						if (globalKeyValue.length() < 2)
							break;
						nCharPos = globalKeyValue.indexOf(':');
						if (nCharPos < 0)
							nCharPos = 0;
						keyVal = new String[2];
						keyVal[0] = globalKeyValue.substring(0, nCharPos);
						keyVal[1] = globalKeyValue.substring(nCharPos + 1);
					}
					if(!keyVal[0].equals(userFormId))
						continue;

					// extract global key
					for (int nIndex = 1; nIndex < keyVal.length; ++nIndex)
					{
						String[] values = StringUtils.split(keyVal[nIndex], "^");
						if(values.length>0)
							noValues.add(values[0]);
					}
				}
			}

			return noValues;
		}
		catch(Exception ex)
		{
		}
		return noValues;
	}

	public synchronized RecordData getRecordData(String uniqueId) throws Exception
	{
		if(StringUtils.isEmpty(uniqueId))
			return null;

		final List<byte[]> dataList;
		final RecordData recordData;

		dataList =  new ArrayList<byte[]>();
		recordData = new RecordData();

		String sql;

		sql = "select unique_id, form_id, title, description, is_auto, form_data, global_key_values";
		sql += " from " + m_sTable;
		sql += " where unique_id = " + DatabaseUtils.sqlEscapeString(uniqueId);

		doReadAction(sql, null, new DbReadAction()
		{
			@Override
			public void executeAction(SQLiteDatabase db, Cursor cursor)
			{
				if (cursor.moveToFirst())
				{
					recordData.uniqueId = cursor.getString(0);
					recordData.formId = cursor.getString(1);
					recordData.title = cursor.getString(2);
					recordData.description = cursor.getString(3);
					recordData.isAutoSave = (cursor.getInt(4) == 1);
					dataList.add(cursor.getBlob(5));
					recordData.globalKeyValues = cursor.getString(6);
				}
			}
		}, "getBundle");

		// no bundle data saved
		if(dataList.isEmpty())
			return null;

		// get bundle data
		byte[] bundleBytes;
		ByteArrayInputStream baos;
		ObjectInputStream ois = null;
		HashMap<String, Object> deserializedData= null;

		// read bundle from database
		bundleBytes = dataList.get(0);

		// de-serialize bundle
		recordData.bundle = new Bundle();
		try
		{
			baos = new ByteArrayInputStream(bundleBytes);
			ois = new ObjectInputStream(baos);
			deserializedData=(HashMap<String, Object>)ois.readObject();
		}
		finally
		{
			if(ois!=null)
				ois.close();
		}

		// put all items from de-serialized hashmap into a bundle
		if(deserializedData!=null && !deserializedData.isEmpty())
		{
			for(String key: deserializedData.keySet())
			{
				if(StringUtils.isEmpty(key))
					continue;
				recordData.bundle.putSerializable(key, (Serializable)deserializedData.get(key));
			}
		}

		if(recordData.bundle==null)
			return null;
		return recordData;
	}

	@Override
	protected void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		if (oldVersion != newVersion)
		{
			if (oldVersion < 2 && newVersion >= 2)
			{	// version 2 adds global_key_values table column
				db.execSQL("alter table " + m_sTable + " add global_key_values text");
			}
		}
		else
			super.onUpgrade(db, oldVersion, newVersion);
	}

	public synchronized ArrayList<RecordData> getRecordCollection() throws Exception
	{
		final ArrayList<RecordData> collection;
		String sql;

		collection = new ArrayList<RecordData>();

		sql = "select unique_id, form_id, title, description, is_auto, global_key_values from " + m_sTable;
		doReadAction(sql, null, new DbReadAction()
		{
			@Override
			public void executeAction(SQLiteDatabase db, Cursor cursor)
			{
				while(cursor.moveToNext())
				{
					RecordData record;

					record = new RecordData();
					record.uniqueId = cursor.getString(0);
					record.formId = cursor.getString(1);
					record.title = cursor.getString(2);
					record.description = cursor.getString(3);
					record.isAutoSave = (cursor.getInt(4) == 1);
					record.globalKeyValues = cursor.getString(5);

					collection.add(record);
				}
			}
		}, "getData");
		return collection;
	}
}
