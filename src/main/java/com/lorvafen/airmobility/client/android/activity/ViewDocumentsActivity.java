/*
 * Lists the files in the app's document directory and opens a tapped one in another app through a
 * FileProvider content URI. onCreate fills m_fileList with file names, or with a single notice
 * when the folder is empty or unavailable. onListItemClick joins m_sBaseDir to the tapped name,
 * guesses the MIME type and sends a view intent that grants read access.
 */
package com.lorvafen.airmobility.client.android.activity;

import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.AndroidAirMobilityApplication;
import com.lorvafen.airmobility.client.utils.StringUtils;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class ViewDocumentsActivity extends ListActivity {
	protected List<String> m_fileList;
	protected String m_sBaseDir;

	@Override
	protected void onCreate(Bundle a_bundle) {
		super.onCreate(a_bundle);
		m_fileList = new ArrayList<String>();
		
		File file = AndroidAirMobilityApplication.getAmFileDirectory(false);
		if (file != null && file.exists()) {
			m_sBaseDir = file.getPath();
			// A trailing slash is ensured so that a file name can be appended directly to form the
			// path.
			if (!m_sBaseDir.endsWith("/")) {
				m_sBaseDir += "/";
			}
			File[] files = file.listFiles();
			for (int i = 0; i < files.length; i++) {
				// Subdirectories are left out, so only plain files can be opened.
				if (!files[i].isDirectory()) {
					m_fileList.add(files[i].getName());
				}
			}
			// The notice is shown as an ordinary list item; the click handler recognises it by its
			// text prefix.
			if (m_fileList.isEmpty()) {
				m_fileList.add(getString(R.string.no_docs));
			}
		} else {
			m_fileList.add(getString(R.string.no_docs_no_sd));
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, m_fileList));
	}
	@Override
	protected void onListItemClick(ListView a_list, View a_view, int a_nPosition, long a_nID) {
		String string = m_fileList.get(a_nPosition);
		// Notice entries are not files, so taps on them do nothing.
		if (!StringUtils.isEmpty(string) && !string.startsWith(getString(R.string.no_docs))) {
			String sPath = m_sBaseDir + string;
			File file = new File(sPath);
			if (file.exists()) {
				String mimeType = URLConnection.guessContentTypeFromName(sPath);
				if (StringUtils.isEmpty(mimeType)) mimeType = "*/*";
				Intent intent = new Intent(Intent.ACTION_VIEW);
		        // The FileProvider authority passed is the package name, and the read-permission
		        // flag lets the receiving app open the content URI.
		        intent.setDataAndType(FileProvider.getUriForFile(this, getPackageName(), file), mimeType);
		        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		        try {
		        	this.startActivity(intent);
		        } catch (ActivityNotFoundException e) {
		        	// No installed application can open this document type.
		        }
			}
		}
	}
}
