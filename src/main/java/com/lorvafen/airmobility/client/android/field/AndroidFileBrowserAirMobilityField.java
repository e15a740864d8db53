/*
 * Shows an Android file browser as a form field, listing only directories and files whose names
 * end with a "Video" extension. Entering the field lists the root directory. Tapping a directory
 * descends into it, and ".." moves up one level. Tapping a file stores its absolute path as the
 * field value, and for a video it offers to play it in VideoActivity. getView lazily inflates the
 * layout that browseTo, fill and displayErrorMessage draw into, and m_dirList must stay in step
 * with the list adapter because clicks are resolved by position in it.
 */
package com.lorvafen.airmobility.client.android.field;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.AndroidAirMobilityForm;
import com.lorvafen.airmobility.client.android.activity.VideoActivity;
import com.lorvafen.airmobility.client.android.ui.IconifiedText;
import com.lorvafen.airmobility.client.android.ui.IconifiedTextListAdapter;
import com.lorvafen.airmobility.client.field.FileBrowserAirMobilityField;
import com.lorvafen.airmobility.client.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AndroidFileBrowserAirMobilityField extends FileBrowserAirMobilityField implements AndroidAirMobilityField
{
	// Members.
	protected final DISPLAYMODE m_displayMode = DISPLAYMODE.RELATIVE;
	/**
	 * Changed only when browseTo lists a readable directory, so ".." and relative clicks resolve
	 * against the last directory that was shown.
	 */
	protected File m_currentDir = new File("/");
	/**
	 * Rebuilt by fill together with the adapter, so an item's click position indexes the same
	 * entry here.
	 */
	protected List<IconifiedText> m_dirList = new ArrayList<IconifiedText>();
	private LinearLayout m_layout;
	private ListView m_listView;
	private TextView m_titleText;

	public AndroidFileBrowserAirMobilityField(long id, long parentId, String name)
	{
		super(id, parentId, name);
	}

	private void browseToRoot()
	{
		browseTo(m_sRootDir);
	}

	private void upOneLevel()
	{
		// At "/" the parent is null, so ".." does nothing there.
		if (m_currentDir.getParent() != null)
			browseTo(m_currentDir.getParentFile());
	}

	/**
	 * Any failure, including a path that does not exist or an exception from browseTo(File), ends
	 * as an "Invalid directory or file" message in the title rather than propagating.
	 */
	private void browseTo(String dir)
	{
		File file = null;

		try {
			file = new File(dir);

			if (!file.exists()) {
				throw new Exception("Invalid directory or file: " + dir);
			}
			browseTo(file);
		} catch (final Exception e) {
			try {
				throw new Exception("Invalid directory or file: " + dir);
			} catch (final Exception e1) {
				displayErrorMessage(e1.getMessage());
			}
		}
	}

	private void displayErrorMessage(String sMessage)
	{
		// Makes sure m_titleText exists before it is written.
		getView();
		m_titleText.setText("Error: " + sMessage);
	}

	private void browseTo(final File file)
	{
		// List entries show only names in RELATIVE mode, so the title carries the full path.
		if (m_displayMode == DISPLAYMODE.RELATIVE)
			m_titleText.setText(file.getAbsolutePath());

		if (file.isDirectory()) {
			final File[] files = file.listFiles();

			// listFiles gives null for an unreadable directory; m_currentDir and the previous
			// listing are then kept.
			if (files == null) {
				displayErrorMessage("Cannot read directory: " + file.getAbsolutePath());
				return;
			}
			m_currentDir = file;
			fill(files);
		} else {
			// Any file becomes the value; only video files also get the play prompt.
			setValue(file.getAbsolutePath());

			if (checkEndsWithInStringArray(file.getAbsolutePath(), getExtensions("Video"))) {
				new AlertDialog.Builder(((AndroidAirMobilityForm)m_form).getContext())
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(R.string.play_video)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int whichButton) {
							openFile(file);
						}
					}
				)
				.setNegativeButton(R.string.no, null)
				.show();
			}
		}
	}
	
	private void openFile(File file)
	{
		// Launches VideoActivity in this app's package with a file URI; any Throwable is shown in
		// an error dialog instead.
		if (checkEndsWithInStringArray(file.getAbsolutePath(), getExtensions("Video"))) {
			try {
				final Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.setComponent(new ComponentName(((AndroidAirMobilityForm) m_form).getActivity().getPackageName(), VideoActivity.class.getName()));
				intent.setData(Uri.fromFile(file));
				((AndroidAirMobilityForm) m_form).getActivity().startActivity(intent);
	    	}
	    	catch (Throwable ex) {
				new AlertDialog.Builder(((AndroidAirMobilityForm) m_form).getContext())
					.setTitle(R.string.error)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(StringUtils.getErrorDisplay(ex))
					.setNegativeButton(R.string.okay, null)
					.show();
	    	}
		}
	}
	

	private void fill(File[] files)
	{
		Resources res = null;
		Context ctx = ((AndroidAirMobilityForm) m_form).getContext();
		m_dirList.clear();		
		
		// The ".." entry (type 0) is left out only at the root.
		if (m_currentDir.getParent() != null) {
			res = ctx.getResources();
			m_dirList.add(new IconifiedText("..", res.getDrawable(R.drawable.fb_uponelevel), 0));
		}
		
		// Add directories and videos to the list.
		for (File file : files) {
			Drawable icon;
			// Type 1 marks directories and type 2 videos; e.g. "Movies" gets the folder icon,
			// "clip.mp4" the video icon if ".mp4" is a Video extension, and "notes.txt" is
			// skipped.
			int type = 2;

			if (file.isDirectory()) {
				res = ctx.getResources();
				icon = res.getDrawable(R.drawable.fb_folder);
			} else if (checkEndsWithInStringArray(file.getName(), getExtensions("Video"))) {
				res = ctx.getResources();
				icon = res.getDrawable(R.drawable.fb_video);
			} else
				continue;

			switch (m_displayMode) {
			case ABSOLUTE:
				type = file.isDirectory() ? 1 : 2;
				m_dirList.add(new IconifiedText(file.getPath(), icon, type));
				break;
			case RELATIVE:
				final String sPath = file.getAbsolutePath();
				// Keeps only the text after the last '/', e.g. "/sdcard/Movies" becomes "Movies";
				// onItemClick joins it back onto m_currentDir.
				final int iLastSlash = sPath.lastIndexOf('/');

				type = file.isDirectory() ? 1 : 2;

				if (iLastSlash >= 0)
					m_dirList.add(new IconifiedText( sPath.substring(iLastSlash + 1), icon, type));
				else
					m_dirList.add(new IconifiedText(sPath, icon, type));
				break;
			}
		}

		// Sorted by IconifiedText's own ordering.
		Collections.sort(m_dirList);
		IconifiedTextListAdapter itla = new IconifiedTextListAdapter(ctx);
		itla.setListItems(m_dirList);
		
		getView();
		m_listView.setAdapter(itla);
	}
	
	/**
	 * Case-sensitive suffix test: ".mp4" matches "a.mp4" but not "a.MP4"; a null or empty array
	 * gives false.
	 */
	private boolean checkEndsWithInStringArray(String sTarget, String[] sArray)
	{
		if (sArray != null && sArray.length > 0) {
			for (int i = 0; i < sArray.length; i++) {
				if (sTarget.endsWith(sArray[i])) {
					return true;
				}
			}
		}
		
		return false;
	}
	

	@Override
	public void enterField()
	{
		// Superclass entry runs first, then the listing starts from m_sRootDir.
		super.enterField();
		
		// Display root directory.
		browseToRoot();
	}
	
	@Override
	public View getView()
	{
		// Built once and reused until exitForm clears it.
		if (m_layout == null) {
			m_layout = (LinearLayout) ((AndroidAirMobilityForm)m_form).getLayoutInflater().inflate(R.layout.am_file_browser, null);
			m_listView = (ListView) m_layout.findViewById(R.id.file_list);
			m_listView.setItemsCanFocus(false);
			m_listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			m_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

					final String sText = m_dirList.get(position).getText();

					// "." lists the current directory again.
					if (sText.equals(".")) {
						browseTo(m_currentDir);
					} else if (sText.equals("..")) {
						upOneLevel();
					} else {
						File file = null;

						switch (m_displayMode) {
						case ABSOLUTE:
							file = new File(m_dirList.get(position).getText());
							break;
						case RELATIVE:
							String sCurrentDir = m_currentDir.getAbsolutePath();

							// Avoids a double slash: "/" plus "Movies" gives "/Movies", while
							// "/sdcard" gives "/sdcard/Movies".
							if (!sCurrentDir.endsWith("/"))
								sCurrentDir += "/";

							final String sNewPath = sCurrentDir + m_dirList.get(position).getText();

							file = new File(sNewPath);
							break;
						}

						if (file != null)
							browseTo(file);
					}
				}
			});
			
			m_listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onNothingSelected(AdapterView<?> view) {
					// Losing the selection puts the value back to its default.
					setValueToDefault();
				}
	
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				}
			});

			m_titleText = (TextView)m_layout.findViewById(R.id.title);
		}

		return m_layout;
	}

	@Override
	public void exitForm()
	{
		super.exitForm();
		// The next getView inflates a fresh layout; m_currentDir and m_dirList are kept.
		m_layout = null;
		m_listView = null;
		m_titleText = null;
	}
	
	protected enum DISPLAYMODE
	{
		ABSOLUTE, RELATIVE
	}

	/**
	 * No browser state goes into or comes out of the bundle.
	 */
	@Override
	public void saveState(Bundle state)
	{

	}

	@Override
	public void restoreState(Bundle state)
	{

	}
}
