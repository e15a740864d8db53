/*
 * Shows a tappable list of forms for one display context, read from the "displayContext" intent
 * extra, followed by a saved-forms heading and any saved drafts whose form matches. onCreate reads
 * the context and calls updateContent, which gets rows from createFormList and hands them to the
 * list inherited from IconListActivity. Form rows come from the application's form collection and
 * draft rows from SavedRecordStore. Tapping a draft reopens its form with the saved bundle when
 * that can be read; any other tap launches a fresh form.
 */
package com.lorvafen.airmobility.client.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.AndroidAirMobilityApplication;
import com.lorvafen.airmobility.client.android.CustomApplication;
import com.lorvafen.airmobility.client.android.storage.SavedRecordStore;
import com.lorvafen.airmobility.client.android.ui.IconTwoLineListAdapter;
import com.lorvafen.airmobility.client.android.ui.IconTwoLineListItem;
import com.lorvafen.airmobility.client.android.utils.IconUtils;
import com.lorvafen.airmobility.client.form.AirMobilityFormCollection;
import com.lorvafen.airmobility.client.form.AirMobilityFormIndex;
import com.lorvafen.airmobility.client.utils.LongUtils;
import com.lorvafen.airmobility.client.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class FormListActivity extends IconListActivity {
	
	private String m_SavedFormIds = "";
	/**
	 * Stays empty when the intent has no extras; updateContent compares it with "main".
	 */
	private String m_DisplayContext = "";

    public AndroidAirMobilityApplication getAmApplication() {
    	CustomApplication app = (CustomApplication) getApplication();
    	return (CustomApplication.getAmApplication());
    }	
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			m_DisplayContext = extras.getString("displayContext", "");
		}
				
		updateContent();
	}
	
	/**
	 * Builds rows in two passes: first each visible form whose display contexts contain
	 * sDisplayContext, then a heading and each saved record whose form is visible and matches
	 * either sDisplayContext or sDisplayContextForDrafts.
	 */
	private List<IconTwoLineListItem> createFormList(String sDisplayContext, String sDisplayContextForDrafts)
	{
		// Wrapping in semicolons makes indexOf match whole tokens only: ";main;" is found in
		// ";main;appBar;" but not in ";mainMenu;".
		sDisplayContext = ";" + sDisplayContext + ";";
		sDisplayContextForDrafts = ";" + sDisplayContextForDrafts + ";";

		List<IconTwoLineListItem> items = new ArrayList<IconTwoLineListItem>();
		// Kept so the last form row can have its line below cleared when the saved-forms heading
		// follows it.
		IconTwoLineListItem lastListItem = null;
		
		// Add an item for each form that exists in the collection that has the specified display context
    	AirMobilityFormCollection formCollection = getAmApplication().getFormCollection();
    	if (formCollection != null && !formCollection.isEmpty()) {
    		for (int i = 0; i < formCollection.size(); i++) {
    			AirMobilityFormIndex formIndex = formCollection.getFormIndex(i);
    			// Unlike the drafts pass, an empty context list is not defaulted to "main" here,
    			// so such a form shows only when the requested context is also empty (";;" is
    			// found in ";;").
    			String formDisplayContext = ";" + formIndex.getDisplayContexts() + ";";
                if (!formIndex.isHidden() && formDisplayContext.indexOf(sDisplayContext) >= 0) {
                	String formSubtitle = formIndex.getSubtitle();
                	if (StringUtils.isEmpty(formSubtitle))
                		formSubtitle = getString(R.string.form);
                	lastListItem = new IconTwoLineListItem(formIndex.getTitle(), formSubtitle, false, IconUtils.FormCategoryToIconId(formIndex.getCategoryId()), formIndex.getId(), null, false, null);
                	lastListItem.displayColor = formIndex.displayColor;
                	items.add(lastListItem);
                }
    		}
    	}
    	
    	SavedRecordStore store = new SavedRecordStore(this);
		ArrayList<SavedRecordStore.RecordData> savedRecordDataCollection = new ArrayList<SavedRecordStore.RecordData>();
        // A failure reading saved records is swallowed, leaving the empty list so only form rows
        // appear.
        try {
        	savedRecordDataCollection = store.getRecordCollection();
        } catch(Exception e) {
        }

        if (savedRecordDataCollection != null) {
        	if (savedRecordDataCollection.size() > 0) {
                boolean bIsFirstLine = true;
                for (SavedRecordStore.RecordData recordData : savedRecordDataCollection) {
                	Long lFormId = LongUtils.tryParseLong(recordData.formId, 0L);
                	long lParentFormId = LongUtils.tryParseLong(recordData.formId, 0L);
                	// Get the form so we can determine which display context(s) it matches
                	if (formCollection != null && !formCollection.isEmpty()) {
			    	    // Linear search for the form each record belongs to; a record whose form
			    	    // is not in the collection is left out.
			    	    for (int i = 0; i < formCollection.size(); i++) {
		    		    	AirMobilityFormIndex formIndex = formCollection.getFormIndex(i);
		    		    	if (formIndex.getId() == lFormId) {
		                		String sFormDisplayContext = formIndex.getDisplayContexts();
		                		// Drafts of a form with no display contexts count as belonging to
		                		// "main".
		                		if (StringUtils.isEmpty(sFormDisplayContext))
		                			sFormDisplayContext = "main";
		                		String sDisplayContextToCheck = ";" + sFormDisplayContext + ";";
		                		// Only add to the list if the displayContext matches the displayContext passed into this method,
		                		// or matches the displayContextForDrafts passed into this method
		                        if (!formIndex.isHidden() &&
		                            (sDisplayContextToCheck.indexOf(sDisplayContext) >= 0 ||
		                             sDisplayContextToCheck.indexOf(sDisplayContextForDrafts) >= 0))
		                        {
		    	                	// The heading is added once, just before the first matching
		    	                	// draft, so no heading appears when nothing matches.
		    	                	if (bIsFirstLine) {
		    	                		items.add(new IconTwoLineListItem(getString(R.string.saved_forms_title)));
		    	                		if (lastListItem != null) {
		                            		lastListItem.lineBelow = false;
		    	                		}
		    	                		bIsFirstLine = false;
		    	                	}
		    	                	// The record's uniqueId goes in as TaskId, which onItemClick
		    	                	// uses to tell draft rows from form rows.
		    	                	items.add(new IconTwoLineListItem(recordData.title, recordData.description, false, IconUtils.FormCategoryToIconId(lFormId.intValue()), lParentFormId, recordData.uniqueId, false, null));
		                        	m_SavedFormIds += recordData.uniqueId; 
		                        }
		    		    	}
	                    }	
                	}
                }	
        	}
        }		
		
		return items;
	}

	
	private void updateContent()
	{
		// If we're at the top level, display forms with appBar context
		String sDisplayContextForDrafts = "";
    	// At the top level, drafts of app-bar forms are listed too; elsewhere the draft context is
    	// empty and wraps to ";;".
    	if (m_DisplayContext.equals("main"))
    		sDisplayContextForDrafts = "appBar";
    	
    	List<IconTwoLineListItem> items = createFormList(m_DisplayContext, sDisplayContextForDrafts);
    	
		// Populate the ListView by using the built-in list item adapter
    	m_RootListView.setAdapter(new IconTwoLineListAdapter(this, items));
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	switch(requestCode) {
    		// For request 103, a result code of 2 closes this list as well; other codes leave it
    		// open.
    		case 103:
		    	if (resultCode == 2) {
		    		finish();
		    	} 
    			break;
    	}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// The adapter's items are IconTwoLineListItem objects
        IconTwoLineListItem listItem = (IconTwoLineListItem) parent.getItemAtPosition(position);

		// Launch the form in a separate activity
   		String sFormId = Long.toString(listItem.Id);

   		// If this is an unsubmitted form, try to parse up the form data from the saved data
   		Bundle formBundle = null;
   		// A non-empty TaskId marks a draft row; if reading its data fails or returns null,
   		// formBundle stays null.
   		if (!StringUtils.isEmpty(listItem.TaskId)) {
   			SavedRecordStore store = new SavedRecordStore(this);
   			try {
				SavedRecordStore.RecordData recordData = store.getRecordData(listItem.TaskId);
				formBundle = recordData == null ? null : recordData.bundle;
	   		} catch(Exception e) {
   			}
   		}	
   		
   		// If the saved data couldn't be parsed up, pass in a null bundle and let the form get a new one
		if (formBundle != null)
			MainActivity.launchFormActivity(this, sFormId, null, listItem.TaskId, formBundle);
		else
			MainActivity.launchForm(this, sFormId, null, this);
	}

}
