/*
 * Runs the screen where a user adds attendees to a check-in form field and removes them again. An
 * attendee can be found by a typed or scanned code that is looked up on a server, by picking
 * partner, then location, then person from linked spinners, or by a filtered list of all people;
 * the user can also add a new person or keep a per-location count of anonymous attendees. A
 * background task started in onCreate returns lookup maps through startCheckIn, and every
 * selection path reads those maps. Each path fills m_CheckInEmployee and then calls DoTheCheckIn,
 * which asks the user to confirm before writing to the form field. The Show* methods switch which
 * panel is visible and set m_ActionMode, which decides what the Up button does.
 */
package com.lorvafen.airmobility.client.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.CustomApplication;
import com.lorvafen.airmobility.client.android.FormsManager;
import com.lorvafen.airmobility.client.android.background.BackgroundHandler;
import com.lorvafen.airmobility.client.android.background.StartCheckInHandler;
import com.lorvafen.airmobility.client.android.background.StartCheckInRunnable;
import com.lorvafen.airmobility.client.android.ui.AttendeeListAdapter;
import com.lorvafen.airmobility.client.android.ui.SingleSelectSpinner;
import com.lorvafen.airmobility.client.android.utils.AndroidServerUtils;
import com.lorvafen.airmobility.client.field.CheckInAirMobilityField;
import com.lorvafen.airmobility.client.field.TokenAirMobilityField;
import com.lorvafen.airmobility.client.form.AirMobilityForm;
import com.lorvafen.airmobility.client.list.ListFieldDataSet;
import com.lorvafen.airmobility.client.list.PopulatableList;
import com.lorvafen.airmobility.client.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Implements PopulatableList so the all-people spinner can hold this activity as its parent list;
 * setContainsFilterText stores a filter that the next populateList call applies.
 */
public class CheckInActivity  extends CustomActivity implements PopulatableList
{
	/**
	 * Screen state read by onOptionsItemSelected. Search, Additional, Edit and NoneOrScan are set
	 * by ShowRPSearch, ShowAnonymousPanel, ShowEditList and ShowRootPanel.
	 */
	private enum Mode
	{
		NoneOrScan,
        Search,
        Add,
        AddForScan,
        Additional,
        Edit
    }
	
	// Searchable chains, stores, and RPs
	HashMap<Long, RetailChain> ChainsById;
    /**
     * Stores by id. OnChainSelected filters these by ChainId, and the location names shown in
     * labels come from here.
     */
    HashMap<Long, RetailStore> StoresById;
    /**
     * All people from the background load. The map is replaced as a whole in startCheckIn, and
     * populateList, OnStoreSelected and HandleEZName iterate over its values.
     */
    HashMap<String, Employee> Employees;

    // Other current objects
    long m_CurrentEzCode = 0L;
    /**
     * Raw text of the code last sent for lookup. While it is non-empty, a confirmed pick returns
     * to the root panel and the search panel offers "check in as" this code; ShowRootPanel clears
     * it.
     */
    String m_CurrentEzString = "";
    /**
     * Only ever assigned 0, so people created in OnAddDoneClick are stored without a token.
     */
    long m_NewTokenForAdd = 0;
    private Mode m_ActionMode = Mode.NoneOrScan;
    private boolean bInitialized = false;
    /**
     * Partner chain record; Id is the key in ChainsById and the value stored as an attendee's
     * ChainId.
     */
    public static class RetailChain
    {
    	public String Name;
    	public long Id;
    }
       
    /**
     * Location record; ChainId ties it to its RetailChain, and OnChainSelected uses it to build
     * the location spinner.
     */
    public static class RetailStore
    {
        public String Name;
        public long Id;
        public long ChainId;
    }
      
    /**
     * Candidate attendee. The constructor gives every field an empty or zero value, so a freshly
     * built Employee can go straight into DoTheCheckIn for anonymous or code-only check-ins.
     */
    public static class Employee
    {
    	public Employee()
    	{
    		Id = "";
            StoreId = 0L;
    		EzToken = 0L;
    		ChainId = 0L;
    		Name = "";
    		LastName = "";
    		FirstName = "";
    		Email = "";
    		IsNew = false;
        }

    	public String Id;
        public long StoreId;
        /**
         * Numeric form of the person's token, with 0 meaning no token. HandleEZName compares it
         * with TokenToLong of a looked-up token, and LongToToken turns it back into text for
         * labels.
         */
        public long EzToken;
        public long ChainId;        
        public String Name;
        public String LastName;
        public String FirstName;
        public String Email;
        /**
         * Set to true only by OnAddDoneClick, for a person typed in on this screen; it is passed
         * through to AddAttendee.
         */
        public boolean IsNew;
    }
    
    /**
     * One row of the edit list. Content is the text shown, with its parts joined by newlines. Data
     * is the key handed back to the form field on delete; for anonymous rows it is "_" followed by
     * the chain_store key.
     */
    public static class Attendee
    {
    	public String Content;
    	public String Data;
	}
    
    private boolean KeepLooping = false;
    private String LastValue = "";
    /**
     * Filter text last set through setContainsFilterText; populateList matches it
     * case-insensitively.
     */
    private String m_IncrementalSearchString; //keep track of what the user wants
    /**
     * Local copy of the anonymous count for the current chain and store. ShowAnonymousPanel loads
     * it from the form field, and ChangeAdditionalValue keeps it and the form field moving by the
     * same amount.
     */
    private int AdditionalAttendees = 0; // We track these in two places, so keep them in sync
    /**
     * Target field from the active form. It is null when the intent ids do not name a
     * CheckInAirMobilityField, and the check-in, delete and list methods all call it directly.
     */
    private CheckInAirMobilityField m_CheckInFormField = null;
    private boolean SearchListsVisible = false;
    private boolean CodeScanningAvailable = true;
    /**
     * The attendee the confirm dialog will add. Every path sets it right before DoTheCheckIn,
     * because the dialog's Yes handler reads it when the user answers.
     */
    private Employee m_CheckInEmployee = null;
    
    // Selected objects from spinners    
    RetailChain m_CurrentChain;
    RetailStore m_CurrentStore;
    /**
     * Last person picked from either person spinner; it is cleared whenever its chain or store
     * changes.
     */
    Employee m_CurrentEmployee;
    
    // Entire lists for spinners
    ArrayList<RetailChain> m_CurrentChains;
    /**
     * Sorted stores of the current chain. The store spinner shows "Other" at position 0, so
     * spinner position p maps to index p - 1 here.
     */
    ArrayList<RetailStore> m_CurrentStores;
    /**
     * People of the current store in map order, offset by one against the person spinner for the
     * same reason as the store list.
     */
    ArrayList<Employee> m_CurrentEmployees;
    /**
     * Filtered people in the same order as the all-people spinner's labels. That spinner has no
     * "Other" row, so positions map to indexes directly.
     */
    ArrayList<Employee> m_AllEmployees;
    
    // Interface controls
    // Overall panel
    LinearLayout m_CodeScanningPanel;
    
    // Scan panel
    Button m_StartScanButton;
    TextView m_ScanBox;
    FrameLayout m_ScanProgress;
    ProgressBar m_ScanProgressBar;
    TextView m_ScanResult;
    EditText m_ManualEntry;
    Button m_CheckIdButton;
    Button m_SearchRepButton;
    Button m_ViewListButton;
    Button m_DeleteItemButton;
    
    // Search panel
    LinearLayout m_SearchListsPanel;
    SingleSelectSpinner m_ChainList;
    SingleSelectSpinner m_StoreList;
    LinearLayout m_RpListPanel;
    SingleSelectSpinner m_EmployeeList;
    SingleSelectSpinner m_AllEmployeeList;
    /**
     * Built on the first populateList call and then reused, with later calls replacing its
     * contents.
     */
    ArrayAdapter<String> m_AllEmployeeAdapter;
    TextView m_SearchForName;
    TextView m_AnonymousChainStore;
    Button m_AnonymousButton;
    Button m_CheckInNumberButton;
    Button m_AddRpButton;
    
    // New RP Panel
    LinearLayout m_NewRpPanel;
    EditText m_FirstNameEdit;
    EditText m_LastNameEdit;
    Button m_AddDoneButton;
    LinearLayout m_FoundMatchesPanel;
    LinearLayout m_AnonymousSpinnerPanel;
    Button m_AnonymousMinusButton;
    Button m_AnonymousPlusButton;
    TextView m_AnonymousCountView;
    LinearLayout m_FindNameSection;
    
    // New Edit list panel
    LinearLayout m_EditListPanel;
    ListView m_EditEntriesList;
        
    public CheckInActivity()
    {
        m_CurrentEzCode = 0L;
        m_CurrentEzString = "";
        m_NewTokenForAdd = 0;
        bInitialized = false;
        KeepLooping = false;
        LastValue = "";
        AdditionalAttendees = 0;
        m_CheckInFormField = null;
        SearchListsVisible = false;
        CodeScanningAvailable = true;
        m_CheckInEmployee = null;
        m_Handler = null;
    }
    
    /**
     * Shows a modal alert with a single OK button that just closes it.
     */
    private void displayError(String errorMsg) {
    	new AlertDialog.Builder(this)
	    .setTitle(R.string.error)
	    .setMessage(errorMsg)
	    .setIcon(android.R.drawable.ic_dialog_alert)
	    .setPositiveButton(R.string.okay, null)
	    .show();
    }
    
    /**
     * Set in onCreate. startCheckIn does nothing while it is still null.
     */
    StartCheckInHandler m_Handler = null;
    
    /**
     * Builds a summary of m_CheckInEmployee and asks the user to confirm it. Only Yes writes the
     * attendee. ClearEmployeeSelection rebuilds the person list for the current store, and
     * BackToRoot returns to the root panel, which also clears the current code. Example: name "Ann
     * Lee", store "Main St", no token and code "123" give "Ann Lee\nMain St\n123".
     */
    private void DoTheCheckIn(final boolean ClearEmployeeSelection, final boolean BackToRoot)
    {
        // Show the user what has been selected
    	String RepInfo = "";
    	
    	RetailStore CheckInStore = null;
    	RetailChain CheckInChain = null;
    	
    	if (StringUtils.isEmpty(m_CheckInEmployee.Name) == false) {
    		RepInfo += m_CheckInEmployee.Name + "\n";
    	}
    	
    	// A StoreId of 0 means no store, so no lookup is done and the chain name becomes the
    	// fallback.
    	if (m_CheckInEmployee.StoreId != 0L)
        {
            CheckInStore = StoresById.get(m_CheckInEmployee.StoreId);
        }
    	
    	if (CheckInStore != null && StringUtils.isEmpty(CheckInStore.Name) == false)
        {
    		RepInfo += CheckInStore.Name + "\n";
        }
        else if (m_CheckInEmployee.ChainId != 0L) {
        	// The chain is looked up only when no named store was found, so at most one location
        	// line appears.
        	CheckInChain = ChainsById.get(m_CheckInEmployee.ChainId);
        }
    	
    	if (CheckInChain != null && StringUtils.isEmpty(CheckInChain.Name) == false) {
    		RepInfo += CheckInChain.Name + "\n";
    	}
    	
    	if (m_CheckInEmployee.EzToken != 0L) {
    		String tokenValue = TokenAirMobilityField.LongToToken(m_CheckInEmployee.EzToken);
    		if (StringUtils.isEmpty(tokenValue) == false) {
    			RepInfo += tokenValue + "\n";
    		}
    	}
        
        // The code line is added only when the text also parsed as a non-zero number.
        if (m_CurrentEzCode != 0L && StringUtils.isEmpty(m_CurrentEzString) == false)
        {
        	RepInfo += m_CurrentEzString + "\n";
        }
        
        // Removes the trailing newline left by the last appended part.
        RepInfo = RepInfo.trim();
    	
        new AlertDialog.Builder(this)
        .setTitle(R.string.checkin_this_rep)
        .setCancelable(false)
        .setMessage(RepInfo)
        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
        		// The current code is stored with every confirmed attendee. For anonymous and
        		// code-only check-ins the Employee values are all empty or zero.
        		m_CheckInFormField.AddAttendee(m_CheckInEmployee.Id, m_CurrentEzCode, m_CheckInEmployee.EzToken, m_CheckInEmployee.ChainId, m_CheckInEmployee.StoreId, m_CheckInEmployee.FirstName, m_CheckInEmployee.LastName, m_CheckInEmployee.Name, m_CheckInEmployee.Email, m_CheckInEmployee.IsNew);
        		if (ClearEmployeeSelection == true)
        		{
        			// Converts the store spinner position to a list index. Re-running the store
        			// selection resets the person spinner, so the person just added is no longer
        			// selected.
        			OnStoreSelected(m_StoreList.getSelectedItem() - 1);
        			m_RpListPanel.setVisibility(View.VISIBLE);
        			m_NewRpPanel.setVisibility(View.GONE);
        		}
        		
        		if (BackToRoot == true)
        		{
        			// Clears the code, the manual entry and the typed names, so the next check-in
        			// starts with nothing carried over.
        			ShowRootPanel();
        		}        		
            }
        })
        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        })
        .show();        
    }
    
    /**
     * Sorts in place by Name, ignoring case; every Name must be non-null for compareToIgnoreCase.
     * The same rule applies to the store and person sorts below.
     */
    private void sortChains(ArrayList<RetailChain> chains) {
        Collections.sort(chains, new Comparator<Object>()
            {
                public int compare(Object p1, Object p2) {
                	RetailChain chain1 = (RetailChain) p1;
                	RetailChain chain2 = (RetailChain) p2; 
                    return chain1.Name.compareToIgnoreCase(chain2.Name);
                }
        	}); 
    }
    
    private void sortStores(ArrayList<RetailStore> stores) {
        Collections.sort(stores, new Comparator<Object>()
            {
                public int compare(Object p1, Object p2) {
                	RetailStore store1 = (RetailStore) p1;
                	RetailStore store2 = (RetailStore) p2; 
                    return store1.Name.compareToIgnoreCase(store2.Name);
                }
        	}); 
    }
    
    private void sortEmployees(ArrayList<Employee> employees) {
        Collections.sort(employees, new Comparator<Object>()
            {
                public int compare(Object p1, Object p2) {
                	Employee employee1 = (Employee) p1;
                	Employee employee2 = (Employee) p2; 
                    return employee1.Name.compareToIgnoreCase(employee2.Name);
                }
        	}); 
    }    
    
    /**
     * Receives the background load through m_Handler. An error message is shown, but the maps are
     * still applied. The method copies the maps, rebuilds the chain spinner with "Other" at
     * position 0 followed by chains sorted by name, and refreshes the all-people list. onCreate
     * also synchronizes on this activity, so a call from another thread waits until the views are
     * bound.
     */
    public synchronized void startCheckIn(String error) {
    	if (m_Handler == null) {
    		return;
    	}
    	
		if (StringUtils.isEmpty(error) == false) {
			displayError(error);
		}
		
		ChainsById = m_Handler.ChainsById;
		StoresById = m_Handler.StoresById;
		Employees = m_Handler.Employees; 
		
		if (m_ChainList != null) {
			m_ChainList.m_title = CustomApplication.getAppContext().getString(R.string.partner);
    		// Chains are shown sorted, so m_CurrentChains gives the order behind spinner positions
    		// 1 and up.
    		m_CurrentChains = new ArrayList<RetailChain>(ChainsById.values());
            sortChains(m_CurrentChains);
			ArrayList<String> ChainNames = new ArrayList<String>();
            ChainNames.add(getString(R.string.other));
            for (RetailChain TempChain : m_CurrentChains)
            {
            	ChainNames.add(TempChain.Name);
            }
            
            ArrayAdapter<String> ChainListAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, ChainNames);
            m_ChainList.setAdapter(ChainListAdapter, new SingleSelectSpinner.SingleSelectSpinnerListener() {
    			@Override
    			public void onItemSelected(int position, String item) {
    				// Position 0 ("Other") becomes index -1, which OnChainSelected treats as no
    				// chain.
    				OnChainSelected(position - 1);
    			}
            });
		}
        
        populateList();
    }

	/**
	 * Rebuilds m_AllEmployees and its labels together so they stay index-aligned. Each label is
	 * the name, the store name and, for a positive token, the token text, on separate lines. The
	 * filter is a case-insensitive substring match over the whole label, so it can hit the store
	 * or the token too. Example: filter "main" keeps "Ann Lee\nMain St". With no filter every
	 * person is listed.
	 */
	public void populateList() {
		if (m_AllEmployeeList == null) {
			return;
        }

		m_AllEmployees = new ArrayList<Employee>();
        final ArrayList<String> AllEmployeeNames = new ArrayList<String>();
        String lowercaseFilterText="";
        boolean hasFilter = false;
        if (StringUtils.isEmpty(m_IncrementalSearchString) == false) {
        	hasFilter = true;
        	lowercaseFilterText = m_IncrementalSearchString.toLowerCase();
        }
        
        for (Employee EmployeeRecord : Employees.values())
        {
        	// Every person's StoreId is expected to be in StoresById, because the store's name is
        	// read without a null check.
        	RetailStore StoreRecord = StoresById.get(EmployeeRecord.StoreId);
            String Name = EmployeeRecord.Name + "\n" + StoreRecord.Name;
            if (EmployeeRecord.EzToken > 0) {
            	Name += "\n" + TokenAirMobilityField.LongToToken(EmployeeRecord.EzToken);
            }
            
            if (hasFilter == true) {
            	if (Name.toLowerCase().contains(lowercaseFilterText) == false) {
            		continue;
            	}
            }
            
            m_AllEmployees.add(EmployeeRecord);
            AllEmployeeNames.add(Name);
        }

        if (m_AllEmployeeAdapter != null)
		{
        	// Posts the adapter changes to the UI thread, whichever thread called populateList.
        	runOnUiThread(new Runnable() {
        		@Override
                public void run() {
        			m_AllEmployeeAdapter.clear();
        			m_AllEmployeeAdapter.addAll(AllEmployeeNames);
    
        			// notify the adapter that something has changed
        			m_AllEmployeeAdapter.notifyDataSetChanged();
                } 
        	});	
		}
		else
		{
			// On the first call the adapter is created and bound; a picked position goes straight
			// to OnAllEmployeeSelected with no offset.
			m_AllEmployeeAdapter = new ArrayAdapter<String>(this, R.layout.variable_height_single_select_no_checkbox, AllEmployeeNames);
			m_AllEmployeeList.setAdapter(m_AllEmployeeAdapter, new SingleSelectSpinner.SingleSelectSpinnerListener() {
                @Override
                public void onItemSelected(int position, String item) {
                    OnAllEmployeeSelected(position);
                }
        	});
		}
	}
    
    @Override
    public void setContainsFilterText(String valueToFilterOn) {
    	m_IncrementalSearchString = valueToFilterOn;
    }
	
	/**
	 * index is the chain spinner position minus 1; -1 means "Other" and passes the size check.
	 * Both child spinners are first reset to a single blank row with no listener. For "Other" all
	 * selections are cleared and the store spinner is disabled. For a chain, its stores are
	 * collected by ChainId, sorted, and shown after an "Other" row.
	 */
	private void	OnChainSelected(int index)
    {
        if (m_CurrentChains != null && index < m_CurrentChains.size())
        {
            ArrayAdapter<String> EmptyEmployeeListAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList(Arrays.asList(new String[] { "" })));
            m_EmployeeList.setAdapter(EmptyEmployeeListAdapter, null);
            m_EmployeeList.setSelectedItem(0);
            m_EmployeeList.setEnabled(false);
            ArrayAdapter<String> EmptyStoreListAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList(Arrays.asList(new String[] { "" })));
            m_StoreList.setAdapter(EmptyStoreListAdapter, null);
            m_StoreList.setSelectedItem(0);
            if (index < 0)
            {
                m_CurrentChain = null;
                m_CurrentStore = null;
                m_CurrentEmployee = null;
                m_StoreList.setEnabled(false);
            }
            else
            {
                m_CurrentChain = m_CurrentChains.get(index);
                m_CurrentStore = null;
                m_CurrentEmployee = null;

                if (m_StoreList != null) {
            		m_StoreList.m_title = CustomApplication.getAppContext().getString(R.string.location);
                	m_StoreList.setEnabled(true);
            	
	                m_CurrentStores = new ArrayList<RetailStore>();
	                
	                ArrayList<String> StoreNames = new ArrayList<String>();
	                StoreNames.add(getString(R.string.other));
	                for (RetailStore StoreRecord : StoresById.values())
	                {
	                    // Stores are matched by ChainId against the chosen chain's Id.
	                    if (StoreRecord.ChainId == m_CurrentChain.Id)
	                    {
	                    	m_CurrentStores.add(StoreRecord);
	                    }
	                }

	                sortStores(m_CurrentStores);
	                
	                for (RetailStore TempStore : m_CurrentStores)
	                {
	                	StoreNames.add(TempStore.Name);
	                }
	
	                ArrayAdapter<String> StoreListAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, StoreNames);
	                m_StoreList.setAdapter(StoreListAdapter, new SingleSelectSpinner.SingleSelectSpinnerListener() {
	        			@Override
	        			public void onItemSelected(int position, String item) {
	        				// The same position - 1 offset applies to the store spinner.
	        				OnStoreSelected(position - 1);
	        			}
	                });
                }
            }
        }
    }

	/**
	 * Works like OnChainSelected one level down. It resets the person spinner; for "Other" (-1) it
	 * clears the store and person and disables the person spinner. Otherwise it lists that store's
	 * people in map iteration order, unsorted, after an "Other" row, and enables the name fields
	 * used to add a new person.
	 */
	private void OnStoreSelected(int index)
    {
        if (m_CurrentStores != null && index < m_CurrentStores.size())
        {
            ArrayAdapter<String> EmptyEmployeeListAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList(Arrays.asList(new String[] { "" })));
            m_EmployeeList.setAdapter(EmptyEmployeeListAdapter, null);
            m_EmployeeList.setSelectedItem(0);

            if (index < 0)
            {
                m_CurrentStore = null;
                m_CurrentEmployee = null;
                m_EmployeeList.setEnabled(false);
            }
            else
            {
                m_CurrentStore = m_CurrentStores.get(index);
                m_CurrentEmployee = null;

                if (m_EmployeeList != null){
                	m_EmployeeList.m_title = CustomApplication.getAppContext().getString(R.string.retail_pro);
                	
                	m_EmployeeList.setEnabled(true);
                	// The first and last name fields become usable only once a real store is
                	// chosen, since OnAddDoneClick needs both a chain and a store.
                	m_FirstNameEdit.setEnabled(true);
                	m_LastNameEdit.setEnabled(true);
                	
                    m_CurrentEmployees = new ArrayList<Employee>();
                    
                    
                    ArrayList<String> EmployeeNames = new ArrayList<String>();
                    EmployeeNames.add(getString(R.string.other));
                    for (Employee EmployeeRecord : Employees.values())
                    {
                        if (EmployeeRecord.StoreId == m_CurrentStore.Id)
                        {
                        	m_CurrentEmployees.add(EmployeeRecord);
                        }
                    }

                    for (Employee TempEmployee : m_CurrentEmployees)
                    {
                    	EmployeeNames.add(TempEmployee.Name);
                    }
                    
                    ArrayAdapter<String> EmployeeListAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, EmployeeNames);
                    m_EmployeeList.setAdapter(EmployeeListAdapter, new SingleSelectSpinner.SingleSelectSpinnerListener() {
	        			@Override
	        			public void onItemSelected(int position, String item) {
	        				OnEmployeeSelected(position - 1);
	        			}
                    });
                }
            }
        }
    }

	/**
	 * Position 0 ("Other") arrives as -1 and only clears the selection. A real person becomes the
	 * check-in candidate, and the dialog returns to the root panel only when a code lookup is
	 * pending.
	 */
	private void OnEmployeeSelected(int index)
    {
        if (m_CurrentEmployees != null && index < m_CurrentEmployees.size())
        {
            if (index < 0)
            {
                m_CurrentEmployee = null;
            }
            else
            {
            	m_CheckInEmployee = m_CurrentEmployee = m_CurrentEmployees.get(index);

                // Found!  Ask whether this is the right rep         
                DoTheCheckIn(true, !StringUtils.isEmpty(m_CurrentEzString));
            }
        }
    }

	/**
	 * Same confirm flow for the filtered all-people spinner. The dialog does not block, so the
	 * adapter is emptied and the selection reset right away. m_AllEmployees keeps its old contents
	 * until populateList runs again.
	 */
	private void OnAllEmployeeSelected(int index) {
		if (m_AllEmployees != null && index < m_AllEmployees.size()) {
			if (index < 0 || index >= m_AllEmployees.size()) {
				m_CurrentEmployee = null;
			} else {
				m_CheckInEmployee = m_CurrentEmployee = m_AllEmployees.get(index);
	
				// Found! Ask whether this is the right rep
				DoTheCheckIn(true, !StringUtils.isEmpty(m_CurrentEzString));
				
				if (m_AllEmployeeAdapter != null) {
					m_AllEmployeeAdapter.clear();
					m_AllEmployeeAdapter.notifyDataSetChanged();
					m_AllEmployeeList.setSelectedItem(0);
				}
			}
		}
	}

    /**
     * True only when the configured interface style is exactly "msTile"; it decides whether the
     * background is white or the configured app color.
     */
    private boolean useNewUI = false;

    /**
     * Sets up the screen in order: it reads the style setting, resolves the target form field from
     * the intent ids, inflates the layout, starts the background load, binds every control and its
     * listener, and finally shows the root panel.
     */
    @Override
    protected synchronized void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	
    	String interfaceStyle = CustomApplication.getAmApplication().getConfigValues().getValue("interfaceStyle");
    	// An empty style keeps the old look; any value other than "msTile" also leaves useNewUI
    	// false.
    	if (StringUtils.isEmpty(interfaceStyle) == true) {
    		useNewUI = false;
    	} else if (interfaceStyle.equals("msTile") == true) {
    		useNewUI = true;
    	}
    	    	
    	// Missing extras default to 0; if no field matches those ids, m_CheckInFormField ends up
    	// null.
    	long templateId = getIntent().getLongExtra("templateId", 0);
    	long fieldId = getIntent().getLongExtra("fieldId", 0);
    	
    	AirMobilityForm form = FormsManager.getActiveForm();
    	if (form.getFieldByIds(templateId, fieldId) instanceof CheckInAirMobilityField) {
    		m_CheckInFormField = (CheckInAirMobilityField) form.getFieldByIds(templateId, fieldId);
    	} else {
    		m_CheckInFormField = null;
    	}
    	
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    	getSupportActionBar().setHomeButtonEnabled(true);

        LinearLayout view = (LinearLayout)getLayoutInflater().inflate(R.layout.activity_checkin, null);
        setContentView(view);
        if (useNewUI) {
        	int color = ContextCompat.getColor(CustomApplication.getAppContext(), R.color.white);
        	view.setBackgroundColor(color);
        } else {
        	int appBackgroundColor = CustomApplication.getAmApplication().getConfigValues().appBackgroundColor();
        	view.setBackgroundColor(appBackgroundColor);
        }        
    	
        // The background load starts before the controls are looked up. startCheckIn waits on this
        // synchronized method, and it skips a list whose view is still null.
        m_Handler = new StartCheckInHandler(this);
		StartCheckInRunnable startCheckInRunnable = new StartCheckInRunnable(this, m_Handler, form.getTaskId());
		m_Handler.begin(startCheckInRunnable);
			    		
		m_CodeScanningPanel = (LinearLayout)view.findViewById(R.id.code_scanning_panel);
		
		m_StartScanButton = (Button)view.findViewById(R.id.start_scanning_button);
		m_StartScanButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View sender)
            {
                OnStartScan();
            }
        });
		
		m_ScanBox = (TextView)view.findViewById(R.id.scan_box);
		m_ScanResult = (TextView)view.findViewById(R.id.scan_result);
		m_ScanProgressBar = (ProgressBar)view.findViewById(R.id.scan_progress_bar);
		m_ManualEntry = (EditText)view.findViewById(R.id.manual_ez_entry);
		
        // Only onTextChanged acts: it re-checks whether the Check button should be enabled.
        m_ManualEntry.addTextChangedListener(new TextWatcher(){
			@Override
			public void afterTextChanged(Editable arg0) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				OnManualEntryChange();
			}
		});
		
		m_CheckIdButton = (Button)view.findViewById(R.id.check_id_button);
		m_CheckIdButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OnCheckIdClick();
			}
        	});
        
        m_SearchRepButton = (Button)view.findViewById(R.id.search_rep_button);
		m_SearchRepButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OnSearchRepClick();
			}
        	});
		
        m_ViewListButton = (Button)view.findViewById(R.id.view_list_button);
        m_ViewListButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OnViewListClick();
			}
        	});
        
        m_SearchListsPanel = (LinearLayout)view.findViewById(R.id.search_lists_panel);
        
        m_ChainList = (SingleSelectSpinner)view.findViewById(R.id.chain_list_spinner);
        m_StoreList = (SingleSelectSpinner)view.findViewById(R.id.store_list_spinner);
        
        m_RpListPanel = (LinearLayout)view.findViewById(R.id.rp_list_panel);
        m_EmployeeList = (SingleSelectSpinner)view.findViewById(R.id.rp_list_spinner);
        
        m_AllEmployeeList = (SingleSelectSpinner)view.findViewById(R.id.allrp_list_spinner);
        // Makes this activity the PopulatableList behind the all-people spinner's filtering.
        m_AllEmployeeList.m_parentList = this;
        
        m_AddRpButton = (Button)view.findViewById(R.id.add_rp_button);
        m_AddRpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OnAddRpClick();
			}
        	});
        
        m_AnonymousButton = (Button)view.findViewById(R.id.anonymous_checkin_button);
        m_AnonymousButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OnDoAnonymousClick();
			}
    	});
        m_CheckInNumberButton = (Button)view.findViewById(R.id.checkin_number_button);
        m_CheckInNumberButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OnCheckInNumberClick();
			}
        	});
        
        m_NewRpPanel = (LinearLayout)view.findViewById(R.id.new_rp_panel);
        m_FirstNameEdit = (EditText)view.findViewById(R.id.first_name_edit);
        m_LastNameEdit = (EditText)view.findViewById(R.id.last_name_edit);
        m_AddDoneButton = (Button)view.findViewById(R.id.add_done_button);
        m_AddDoneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OnAddDoneClick();
			}
        	});
        m_FoundMatchesPanel = (LinearLayout)view.findViewById(R.id.found_matches_panel);
        
        m_AnonymousSpinnerPanel = (LinearLayout)view.findViewById(R.id.anonymous_spinner_panel);
        m_AnonymousMinusButton = (Button)view.findViewById(R.id.anonymous_minus_button);
        m_AnonymousMinusButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OnAnonymousMinusClick();
			}
        	});
        m_AnonymousPlusButton = (Button)view.findViewById(R.id.anonymous_plus_button);
        m_AnonymousPlusButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OnAnonymousPlusClick();
			}
    	});
        m_AnonymousCountView = (TextView)view.findViewById(R.id.anonymous_number_view);
        // Turns a typed count into a change of the stored count. Example: the count is 3 and the
        // user types 5, so the difference of 2 is added. Passing true stops ChangeAdditionalValue
        // from writing the text back. When the plus or minus buttons set the text, this watcher
        // fires again, but the difference is then 0. Non-numeric text is ignored.
        m_AnonymousCountView.addTextChangedListener(new TextWatcher(){
			@Override
			public void afterTextChanged(Editable arg0) {
				int newCount;
				try
				{
					newCount = Integer.parseInt(m_AnonymousCountView.getText().toString());
					int Diff = newCount - AdditionalAttendees;
					ChangeAdditionalValue(Diff, true);
					
				}
				catch (NumberFormatException ex) {}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {}
		});

        m_ScanProgress = (FrameLayout)view.findViewById(R.id.scan_progress);
        m_FindNameSection = (LinearLayout)view.findViewById(R.id.find_name_section);
        m_SearchForName = (TextView)view.findViewById(R.id.search_for_name);

        m_AnonymousChainStore = (TextView)view.findViewById(R.id.anonymous_chainstore);
        
        m_EditListPanel = (LinearLayout)view.findViewById(R.id.edit_entries_panel);
        m_DeleteItemButton = (Button)view.findViewById(R.id.delete_item_button);
        m_DeleteItemButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OnDeleteItemClick();
			}
    	});
        m_EditEntriesList = (ListView)view.findViewById(R.id.edit_entries_list);
        
        // Starts with the scan box hidden, the root panel shown and the Check button state
        // matching the empty entry.
        ShowScanBox(false);        
        ShowRootPanel();
        OnManualEntryChange();
    }
    
	/**
	 * Marks the tapped row as checked and enables delete; OnDeleteItemClick reads the checked
	 * position.
	 */
	private void OnItemListItemClick(AdapterView<?> parent, View v, int position, long id)
    {
        // Enable the delete - actions checks to be sure it is a valid index
        m_EditEntriesList.setItemChecked(position, true);
        m_DeleteItemButton.setEnabled(true);
    }

    /**
     * The Check button is enabled only while the manual code field has text.
     */
    public void OnManualEntryChange()
    {
        String ManualCode = m_ManualEntry.getText().toString();
        m_CheckIdButton.setEnabled(!StringUtils.isEmpty(ManualCode));
    }
    
    public void OnStartScan()
    {
        doScan();
    }

    /**
     * Handles the server reply for a code. On Status "success" it takes Name and RepToken and
     * passes them to HandleEZName. Any other reply, including null, opens the search panel showing
     * the raw code.
     */
    public void FindRPToMatch(String SearchResult) {
        String Status = (SearchResult == null) ? "" : GetJSONMemberString(SearchResult, "Status");
        if ("success".equals(Status)) {
            String LookupInfo = GetJSONMemberString(SearchResult, "Name");
            // One pass of replaceAll turns each pair of spaces into one. Example: "Ann  Lee"
            // becomes "Ann Lee", while four spaces become two.
            LookupInfo = LookupInfo.replaceAll("  ", " ");
            String LookupToken = GetJSONMemberString(SearchResult, "RepToken");
            
            HandleEZName(LookupInfo, LookupInfo, LookupToken, m_CurrentEzString, false);
        } else {
            m_CurrentEzInfo = m_CurrentEzString;
            ShowRPSearch(true);
        }
        return;
    }
    
    /**
     * Text shown in the search panel's "searching for" section, either the raw code or the name
     * followed by the code.
     */
    private String m_CurrentEzInfo;
    
    /**
     * Returns Default when the member is missing or its text is not a whole number, because
     * parseLong throws for both null and bad text and the catch keeps Default.
     */
    private long GetJSONMemberLong(String JSONString, String Member, long Default)
    {
        long Result = Default;

        String memberString = GetJSONMemberString(JSONString, Member);
        try {
            Result = Long.parseLong(memberString);
        }
        catch (Exception ex) {
        }
        return Result;
    }
    
    /**
     * A plain text scan, not a full JSON parser. It finds the first occurrence of the quoted
     * member name anywhere in the text, then the next colon and the next quote, and returns
     * everything up to the following quote. Example: {"Status":"success"} with member Status gives
     * "success". It returns null for empty input, input not starting with "{", or a missing name,
     * colon or opening quote; escape sequences are not decoded.
     */
    private String GetJSONMemberString(String JSONString, String Member)
    {
    	if (StringUtils.isEmpty(JSONString)) {
    		return null;
    	}
    	
        JSONString = JSONString.trim();
        if (!JSONString.startsWith("{"))
        {
            return null;
        }
        
        String FormatString = "\"" + Member + "\"";
        int MemberPos = JSONString.indexOf(FormatString);
        if (MemberPos < 0)
        {
            return null;
        }
        int DataIndex = MemberPos + FormatString.length();
        DataIndex = JSONString.indexOf(":", DataIndex);
        if (DataIndex < 0)
        {
            return null;
        }
        
        DataIndex = DataIndex + 1;
        DataIndex = JSONString.indexOf("\"", DataIndex);
        if (DataIndex < 0)
        {
            return null;
        }
        
        DataIndex = DataIndex + 1;
        int endIndex = JSONString.indexOf("\"", DataIndex);
        // With no closing quote the value runs to the end of the string.
        if (endIndex < 0) {
        	endIndex = JSONString.length();
        }
        return JSONString.substring(DataIndex, endIndex);
    }

    /**
     * Resolves a looked-up person. Ez is parsed into m_CurrentEzCode, or 0 if it is not numeric. A
     * token that matches a person's EzToken wins. If nothing matches, an empty Name leads to an
     * anonymous check-in. Otherwise people whose Name is exactly equal are counted: one match
     * shows the search panel and asks for confirmation, while zero or several show only the search
     * panel.
     */
    private void HandleEZName(String Name, String Info, String Token, String Ez, boolean Forced)
    {
        m_CurrentEzCode = 0L;
        if (StringUtils.isEmpty(Ez) == false) {
        	try {
        		m_CurrentEzCode = Long.parseLong(Ez);
        	} catch (Exception ex) {}
        }
        m_CurrentEzInfo = Name + "\r\n" + Ez;
        // Clears the manual entry field; OnManualEntryChange then disables the Check button.
        m_ManualEntry.setText("");

        long TokenNumber = 0L;
        try
        {
        	// A token that cannot be converted leaves TokenNumber at 0, which skips the token
        	// search.
        	TokenNumber = TokenAirMobilityField.TokenToLong(Token);
        }
        catch (Exception ex) {}
        
        Employee employee = null;
        if (TokenNumber != 0L)
        {
            for (Employee pl : Employees.values())
            {
                if (pl.EzToken == TokenNumber)
                {
                	employee = pl;
                	break;
                }
            }
        }
                
        if (employee == null)
        {
            if (StringUtils.isEmpty(Name) == true)
            {
            	// No name or token - this is an anonymous click in
            	m_CheckInEmployee = new Employee();
            	DoTheCheckIn(true, true);
            }
            else
            {
            	// Case-sensitive exact match. After the loop, employee holds the last match, which
            	// is the right one only when there is exactly one.
            	List<Employee> Matches = new ArrayList<Employee>();
                for (Employee pl : Employees.values())
                {
                    if (pl.Name.equals(Name))
                    {
                    	Matches.add(pl);
                        employee = pl;
                    }
                }
                if (Matches.size() == 1)
                {
                	m_CheckInEmployee = employee;
                	ShowRPSearch(true);
                	DoTheCheckIn(true, true);
                }
                else
                {
                    ShowRPSearch(true);
                }
            }
        }
        else 
        {
        	m_CheckInEmployee = employee;
        	DoTheCheckIn(true, true);
        }
    }
    
    /**
     * Runs the code lookup in a BackgroundHandler task. It stores the entered text as the current
     * code, asks the server, posts FindRPToMatch to the UI thread and then ends the handler with
     * the result. Any exception in the task is swallowed.
     */
    public void OnCheckIdClick()
    {
    	final BackgroundHandler handler = new BackgroundHandler(this, null, getString(R.string.checking_ez_code));
    	handler.begin(new Runnable() {
    		@Override
            public void run() {
    			try {
	    			m_CurrentEzString = m_ManualEntry.getText().toString();
	                m_CurrentEzCode = 0L;
	                try {
	                	m_CurrentEzCode = Long.parseLong(m_CurrentEzString);
	                } catch (Exception e) {}

	                // The same handler is passed to the request; the third argument is an empty
	                // string.
	                final String Result = AndroidServerUtils.retrieveEZData(m_CurrentEzString, handler, "");
	                runOnUiThread(new Runnable() {
	            		@Override
	                    public void run() {
	        		        FindRPToMatch(Result);
	                    } 
	            	});
	                
	                handler.end(true, Result);
    			} catch (Exception ex) {}
            }
    	});
    }
    
    public void OnSearchRepClick()
    {
        ShowRPSearch(true);
    }
    
    public void OnViewListClick()
    {
        ShowEditList();
    }
    
    /**
     * Switches from picking a listed person to typing a new one, within the search panel.
     */
    public void OnAddRpClick()
    {
        // Hide the search list panel and show the add RP panel
        m_RpListPanel.setVisibility(View.GONE);
        m_NewRpPanel.setVisibility(View.VISIBLE);
    }
    
    public void OnDoAnonymousClick()
    {
        // Show the panel for the exact number of people
        ShowAnonymousPanel();
    }
    
    /**
     * Checks in with no person data. Only the current code, through m_CurrentEzCode in
     * DoTheCheckIn, identifies the attendee.
     */
    public void OnCheckInNumberClick()
    {
        // Check-in for the existing data from the scan
        m_CheckInEmployee = new Employee();
        DoTheCheckIn(true, true);
    }
    
    /**
     * Does nothing until both a chain and a store are chosen. The new person gets a random UUID as
     * Id and a Name of "First Last". Empty name fields give a single space as the Name. The dialog
     * returns to the root panel only if a code lookup is pending.
     */
    public void OnAddDoneClick()
    {
        if (m_CurrentChain == null || m_CurrentStore == null)
        {
            return;
        }
        m_NewTokenForAdd = 0L;
        
        m_CheckInEmployee = new Employee();
        UUID uuid = UUID.randomUUID();
        m_CheckInEmployee.Id = uuid.toString();
        m_CheckInEmployee.FirstName = m_FirstNameEdit.getText().toString();
        m_CheckInEmployee.LastName = m_LastNameEdit.getText().toString();
        m_CheckInEmployee.Name = m_CheckInEmployee.FirstName + " " + m_CheckInEmployee.LastName;
        m_CheckInEmployee.StoreId = m_CurrentStore.Id;
        m_CheckInEmployee.ChainId = m_CurrentChain.Id;
        m_CheckInEmployee.EzToken = m_NewTokenForAdd;
        m_CheckInEmployee.IsNew = true;
        DoTheCheckIn(true, !StringUtils.isEmpty(m_CurrentEzString));
    }
    
    /**
     * Each press removes one anonymous attendee for the current chain and store; the local count
     * does not drop below 0.
     */
    public void OnAnonymousMinusClick()
    {
        ChangeAdditionalValue(-1, false);  
    }
    
    public void OnAnonymousPlusClick()
    {
        ChangeAdditionalValue(1, false);
    }
    
    /**
     * Deletes or decrements the checked row. Data starting with "_" is an anonymous chain_store
     * group: one attendee is removed, and while the returned count is non-zero the row stays with
     * a new label. Example: "_12_34" holding 3 becomes a row reading "2 attendees". Any other Data
     * is a full attendee record removed as a whole.
     */
    public void OnDeleteItemClick()
    {
        int Selection = m_EditEntriesList.getCheckedItemPosition();
        if (Selection < 0)
        {
            return;
        }
       
        
        AttendeeListAdapter adapter = (AttendeeListAdapter)m_EditEntriesList.getAdapter();
        Attendee selectedItem = adapter.getItem(Selection);
        
        if (selectedItem == null)
        {
            return;
        }
        
        boolean deleteRow = true;
        if (selectedItem.Data.startsWith("_"))
        {
            // Anonymous user - decrement this by 1
            String entry = selectedItem.Data.substring(1);
            
            // The return value is the group's remaining count, which decides whether the row is
            // kept.
            int newCount = m_CheckInFormField.RemoveAnonymousAttendee(entry, 1);
            if (newCount != 0)
            {
            	deleteRow = false;
            }        
            
            // Modify the entry in the list
            String[] keyFields = entry.split("_", -1);
            try
            {
            	// Relabels the on-screen row directly as well as the adapter item.
            	CheckedTextView anonymousCheckedTextView = (CheckedTextView)m_EditEntriesList.getChildAt(Selection);
				long ChainId = Long.parseLong(keyFields[0]);
                long StoreId;
                // An empty store part, as in the key "12_", means no store, and the chain name
                // becomes the location.
                if (StringUtils.isEmpty(keyFields[1]) == true)
                {
                	StoreId = 0;
                }
                else
                {
                	StoreId = Long.parseLong(keyFields[1]);
                }
                
                RetailChain ChainRecord = ChainsById.get(ChainId);
                RetailStore StoreRecord = StoresById.get(StoreId);
                String Location = getString(R.string.other);
                if (StoreRecord != null && StoreId != 0L)
                {
                	Location = StoreRecord.Name;
                }
                else if (ChainRecord != null)
                {
                	Location = ChainRecord.Name;
                }
                
                Attendee item = CreateEditListItem("_" + entry, getString(R.string.anonymous), Location, Integer.toString(newCount) + " " + getString(R.string.attendees));
                selectedItem.Content = item.Content;
                selectedItem.Data = item.Data;
                adapter.notifyDataSetChanged();
                anonymousCheckedTextView.setText(item.Content);
            }
            catch (Exception ex) {}
        }
        else
        {
            m_CheckInFormField.RemoveAttendee(selectedItem.Data);
        }
        
        // Unchecks and removes the row and disables delete until another row is tapped.
        if (deleteRow == true)
        {
        	m_EditEntriesList.setItemChecked(Selection, false);
        	adapter.remove(adapter.getItem(Selection));
        	m_DeleteItemButton.setEnabled(false);
        }
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Only group 0 items are handled here. Every call still returns true, so items in other
		// groups are consumed without action.
		if (item.getGroupId() == 0)
		{
			// Up steps back one level: from the anonymous panel to search, from any other panel to
			// the root, and from the root it closes the activity.
			if (m_ActionMode != Mode.NoneOrScan)
			{
				if (m_ActionMode == Mode.Additional)
				{
					ShowRPSearch(true);
				}
				else
				{
					// Any other mode returns to the root panel
					ShowRootPanel();
				}
			}
			else
			{
				finish();
			}
		}
		
		return true;
	}

    /**
     * newCount is a change, not a total. A positive value adds that many anonymous attendees for
     * m_CheckInEmployee's chain and store, and a negative one removes them. The local count is
     * clamped at 0. With byChangeText false the count is written to the view, which fires its
     * watcher with a difference of 0.
     */
    private void ChangeAdditionalValue(int newCount, boolean byChangeText) {
    	if (newCount > 0) {
    		m_CheckInFormField.AddAttendee(m_CheckInEmployee.ChainId, m_CheckInEmployee.StoreId, newCount);
    	} else if (newCount < 0) {
    		m_CheckInFormField.RemoveAttendee(m_CheckInEmployee.ChainId, m_CheckInEmployee.StoreId, -newCount);
    	}
    	
    	AdditionalAttendees += newCount;
    	if (AdditionalAttendees < 0) {
    		AdditionalAttendees = 0;
    	}
    	
    	if (byChangeText == false) {
            m_AnonymousCountView.setText(Integer.toString(AdditionalAttendees));
    	}
    }
    
    /**
     * Builds the attendee list. Anonymous groups from GetChainStoreAnonymousInfo come first, then
     * records from GetAttendeeList. A group or record that fails to parse is skipped. Delete
     * starts disabled until a row is tapped.
     */
    private void ShowEditList() {
        getSupportActionBar().setSubtitle(getString(R.string.attendee_list));
        
        m_ActionMode = Mode.Edit;
        m_SearchListsPanel.setVisibility(View.GONE);
        m_CodeScanningPanel.setVisibility(View.GONE);
        m_RpListPanel.setVisibility(View.GONE);
        m_NewRpPanel.setVisibility(View.GONE);
        m_FoundMatchesPanel.setVisibility(View.GONE);
        m_EditListPanel.setVisibility(View.VISIBLE);
        m_AnonymousSpinnerPanel.setVisibility(View.GONE);
        m_DeleteItemButton.setVisibility(View.VISIBLE);
        m_DeleteItemButton.setEnabled(false);
        
        List<String> chainListInfo = m_CheckInFormField.GetAttendeeList();
        HashMap<String, Integer> chainStoreAnonymousInfo = m_CheckInFormField.GetChainStoreAnonymousInfo();
        
        int TotalAttendees = 0;
        if (chainListInfo != null){
        	TotalAttendees += chainListInfo.size();
        }
        if (chainStoreAnonymousInfo != null) {
        	TotalAttendees += chainStoreAnonymousInfo.size();
        }
        
        List<Attendee> arrayOfDataItems = new ArrayList<Attendee>();

        // With nothing to show, an empty adapter is still set, so the previous list is replaced.
        if (TotalAttendees == 0) {
            m_EditEntriesList.setAdapter(new AttendeeListAdapter(this, arrayOfDataItems));
        }
        else
        {
            // Add all anonymous items
            if (chainStoreAnonymousInfo != null) {
            	for (Map.Entry<String, Integer> entry : chainStoreAnonymousInfo.entrySet()) {
                    // The -1 limit keeps an empty trailing store part. Example: "12_" splits into
                    // "12" and "", which becomes store 0.
                    String[] keyFields = entry.getKey().toString().split("_", -1);
                    if (keyFields.length < 2)
                    {
                        continue;
                    }
                    
                    try
                    {
                    	long ChainId = Long.parseLong(keyFields[0]);
                        long StoreId;
                        if (StringUtils.isEmpty(keyFields[1]) == true)
                        {
                        	StoreId = 0;
                        }
                        else
                        {
                        	StoreId = Long.parseLong(keyFields[1]);
                        }
                        RetailChain ChainRecord = ChainsById.get(ChainId);
                        RetailStore StoreRecord = StoresById.get(StoreId);
                        String PartnerLocation = getString(R.string.other);
                        if (StoreRecord != null && StoreId != 0L)
                        {
                        	PartnerLocation = StoreRecord.Name;
                        }
                        else if (ChainRecord != null)
                        {
                        	PartnerLocation = ChainRecord.Name;
                        }
                        
                        // The row's Data is "_" plus the chain_store key, which OnDeleteItemClick
                        // recognises by its leading underscore.
                        Attendee item = CreateEditListItem("_" + entry.getKey(), getString(R.string.anonymous), PartnerLocation, entry.getValue().toString() + " Attendees");
                        arrayOfDataItems.add(item);
                    }                    
                    catch (Exception ex){}
            	}
            }

            // Create entries for the list items
            if (chainListInfo != null) {
            	for (String TempAttendee : chainListInfo)
                {
                    // Each attendee is a comma-separated record with at least 8 fields: [1] name,
                    // [2] token, [3] chain id, [4] store id and [7] searched description. Ids and
                    // a non-empty token must parse as longs, or the entry is dropped. "\," is a
                    // comma inside a field.
                    String[] attendeeFields = TempAttendee.split("(?<!\\\\),");
                    if (attendeeFields.length < 8)
                    {
                        continue;
                    }
                    
                    try
                    {
	                    long ChainId = Long.parseLong(attendeeFields[3]);
	                    long StoreId = Long.parseLong(attendeeFields[4]);
	                    RetailChain ChainRecord = ChainsById.get(ChainId);
	                    RetailStore StoreRecord = StoresById.get(StoreId);
	        
	                    // Get the token if there is one
	                    long TempToken = 0L;
	                    String Token = "";
	                    if (StringUtils.isEmpty(attendeeFields[2]) == false) {
	                    	TempToken = Long.parseLong(attendeeFields[2]);
		                    if (TempToken != 0L)
		                    {
		                        Token = TokenAirMobilityField.LongToToken(TempToken);
		                    }
	                    }
	                    
	                    
	                    // With no searched description but a name, the row shows the name and its
	                    // store or chain, or no location line if neither is found. Otherwise it
	                    // shows the description with "\," turned back into commas, and the
	                    // location falls back to "Other".
	                    if (StringUtils.isEmpty(attendeeFields[7]) == true && StringUtils.isEmpty(attendeeFields[1]) == false)
	                    {
	                        String CheckedInLocation = "";
	                        if (StoreRecord != null && StoreId != 0L)
	                        {
	                        	CheckedInLocation = StoreRecord.Name;
	                        }
	                        else if (ChainRecord != null)
	                        {
	                        	CheckedInLocation = ChainRecord.Name;
	                        }
	        
	                        Attendee item = CreateEditListItem(TempAttendee, attendeeFields[1], CheckedInLocation, Token);

	                        arrayOfDataItems.add(item);
	                    }
	                    else
	                    {
	                        // Use the searched description
	                    	String Location = getString(R.string.other);
	                        if (StoreRecord != null && StoreId != 0L)
	                        {
	                        	Location = StoreRecord.Name;
	                        }
	                        else if (ChainRecord != null)
	                        {
	                        	Location = ChainRecord.Name;
	                        }
	        
	                        Attendee item = CreateEditListItem(TempAttendee, attendeeFields[7].replace("\\,", ","), Location, Token);
	
	                        arrayOfDataItems.add(item);
	                    }
                    }
                    catch (Exception ex) {}
                }
            }
            
            m_EditEntriesList.setAdapter(new AttendeeListAdapter(this, arrayOfDataItems));
        }
        
        // Set in both branches, so tapping rows works even after the list is rebuilt.
        m_EditEntriesList.setOnItemClickListener(new AdapterView.OnItemClickListener() 
    	{ 
    		@Override 
    		public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
    		{ 
    			OnItemListItemClick(parent, v, position, id);
    		}
    	});
	}

	/**
	 * Joins the non-empty parts with newlines. Example: "Ann Lee", "Main St" and an empty token
	 * give "Ann Lee\nMain St". Data is kept as given.
	 */
	private Attendee CreateEditListItem(String Data, String Name, String Location, String Token)
    {
        Attendee item = new Attendee();
        item.Content = Name; 
        if (!StringUtils.isEmpty(Location)) {
	        item.Content += "\n";
	        item.Content += Location;
        }
        if (!StringUtils.isEmpty(Token)) {
	        item.Content += "\n";
	        item.Content += Token;
        }
        
        item.Data = Data;
        return item;
    }
    
    /**
     * Opens the anonymous counter for the current chain and store. It labels the counter with the
     * store, else the chain, and hides the label when neither is chosen. It makes a blank
     * candidate with those ids (0 when unset) and loads the stored count. ChangeAdditionalValue(0,
     * false) then only shows that count.
     */
    private void ShowAnonymousPanel() {
        getSupportActionBar().setSubtitle(getString(R.string.anonymous));
        
        m_ActionMode = Mode.Additional;
        m_SearchListsPanel.setVisibility(View.GONE);
        m_CodeScanningPanel.setVisibility(View.GONE);
        m_RpListPanel.setVisibility(View.GONE);
        m_NewRpPanel.setVisibility(View.GONE);
        m_FoundMatchesPanel.setVisibility(View.GONE);
        m_EditListPanel.setVisibility(View.GONE);
        m_AnonymousSpinnerPanel.setVisibility(View.VISIBLE);
        m_DeleteItemButton.setVisibility(View.GONE);

        m_AnonymousChainStore.setVisibility(View.VISIBLE);
        if (m_CurrentStore != null)
        {
        	m_AnonymousChainStore.setText(m_CurrentStore.Name);
        }
        else if (m_CurrentChain != null)
        {
        	m_AnonymousChainStore.setText(m_CurrentChain.Name);
        }
        else
        {
        	m_AnonymousChainStore.setVisibility(View.GONE);
        }
        m_CheckInEmployee = new Employee();
        m_CheckInEmployee.ChainId = (m_CurrentChain == null) ? 0L : m_CurrentChain.Id;
        m_CheckInEmployee.StoreId = (m_CurrentStore == null) ? 0L : m_CurrentStore.Id;
        AdditionalAttendees = m_CheckInFormField.GetAnonymousCount(m_CheckInEmployee.ChainId, m_CheckInEmployee.StoreId);
        ChangeAdditionalValue(0, false);
    }
    
    /**
     * Shows or hides the scan box and its progress frame together.
     */
    private void ShowScanBox(boolean ShouldShow)
    {
        m_ScanBox.setVisibility((ShouldShow) ? View.VISIBLE : View.GONE);
        m_ScanProgress.setVisibility((ShouldShow) ? View.VISIBLE : View.GONE);
    }
    
    /**
     * Shows the chain, store and person pickers. After a code lookup it shows what was searched
     * and a "check in as" button for the code, and hides the anonymous button. Otherwise it hides
     * the search section and offers anonymous check-in. Controls below a spinner with no selection
     * are disabled.
     */
    private void ShowRPSearch(boolean fromLookup) {
        getSupportActionBar().setSubtitle(getString(R.string.search_rep_data));
        
        m_ActionMode = Mode.Search;
        m_SearchListsPanel.setVisibility(View.VISIBLE);
        m_CodeScanningPanel.setVisibility(View.GONE);
        m_RpListPanel.setVisibility(View.GONE);
        m_NewRpPanel.setVisibility(View.GONE);
        m_FoundMatchesPanel.setVisibility(View.GONE);
        m_EditListPanel.setVisibility(View.GONE);
        m_AnonymousSpinnerPanel.setVisibility(View.GONE);
        m_DeleteItemButton.setVisibility(View.GONE);
        m_CheckInNumberButton.setVisibility(View.GONE);

        m_NewTokenForAdd = 0L;
        if (fromLookup && StringUtils.isEmpty(m_CurrentEzString) == false)
        {
            m_FindNameSection.setVisibility(View.VISIBLE);
            m_SearchForName.setText(m_CurrentEzInfo);
            m_AnonymousButton.setVisibility(View.GONE);
            m_CheckInNumberButton.setText(getString(R.string.check_in_as) + " " + m_CurrentEzString);
            m_CheckInNumberButton.setVisibility(View.VISIBLE);
        }
        else
        {
            m_FindNameSection.setVisibility(View.GONE);
            m_AnonymousButton.setVisibility(View.VISIBLE);
        }
        
        // Shows the person list again after it was hidden above, so the list view is the one
        // showing instead of the add-person panel.
        m_RpListPanel.setVisibility(View.VISIBLE);
        m_NewRpPanel.setVisibility(View.GONE);
        // getSelectedItem is below 0 when the spinner has no selection.
        if (m_ChainList.getSelectedItem() < 0)
        {
            m_StoreList.setEnabled(false);
        }
        if (m_ChainList.getSelectedItem() < 0 || m_StoreList.getSelectedItem() < 0)
        {
            m_EmployeeList.setEnabled(false);
            m_FirstNameEdit.setEnabled(false);
            m_LastNameEdit.setEnabled(false);
        }
    }
    
    /**
     * Returns to the scan and entry panel and clears every piece of lookup state and both name
     * fields.
     */
    private void ShowRootPanel() {
        getSupportActionBar().setSubtitle(null);
        
        m_CodeScanningPanel.setVisibility(View.VISIBLE);
        m_SearchListsPanel.setVisibility(View.GONE);
        m_RpListPanel.setVisibility(View.GONE);
        m_NewRpPanel.setVisibility(View.GONE);
        m_FoundMatchesPanel.setVisibility(View.GONE);
        m_EditListPanel.setVisibility(View.GONE);
        m_AnonymousSpinnerPanel.setVisibility(View.GONE);
        m_DeleteItemButton.setVisibility(View.GONE);

        m_CurrentEzCode = 0L;
        m_CurrentEzString = "";
        m_ManualEntry.setText("");
        m_NewTokenForAdd = 0L;
        m_FirstNameEdit.setText("");
        m_LastNameEdit.setText("");

        m_ActionMode = Mode.NoneOrScan;
    }

	/**
	 * Request code for the external scanner started by doScan.
	 */
	private static final int REQUEST_ACTIVITY_EXTERNAL = 0;
	
	/**
	 * A successful scan puts the SCAN_RESULT text into the manual entry field and runs the same
	 * lookup as pressing Check. Cancelled or failed scans are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQUEST_ACTIVITY_EXTERNAL) {
			if (resultCode == Activity.RESULT_OK) {
				String contents = data.getStringExtra("SCAN_RESULT");
				m_ManualEntry.setText(contents);
				OnCheckIdClick();
			}
		}
	}
    
    /**
     * Starts the external barcode scanner app, restricted to its package. If that app is not
     * installed, the user is offered the download instead.
     */
    public void doScan() {
        Intent intent = new Intent("com.google.zxing.client.android.SCAN");
        intent.setPackage("com.google.zxing.client.android");
        try {
            startActivityForResult(intent, REQUEST_ACTIVITY_EXTERNAL);
        } catch (ActivityNotFoundException e) {
            showDownloadDialog();
        }
    }
    
    /**
     * Asks whether to install the scanner. Yes opens its page in the store app, or the web page if
     * the store app is missing; No just closes the dialog.
     */
    private void showDownloadDialog() {
        AlertDialog.Builder downloadDialog = new AlertDialog.Builder(this);
        downloadDialog.setCancelable(false);
        downloadDialog.setTitle(R.string.install_scanner);
        downloadDialog.setMessage(R.string.install_scanner_description);
        downloadDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.zxing.client.android"));
                    intent.setPackage("com.android.vending");
                    startActivity(intent);
                } catch (android.content.ActivityNotFoundException anfe) {
                	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.zxing.client.android"));
                    startActivity(intent);
                }
            }
        });
        downloadDialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        downloadDialog.show();
    }

	/**
	 * getDataSet returns null and setDataSet ignores its argument; of PopulatableList, only the
	 * filter-text path carries data here.
	 */
	@Override
	public ListFieldDataSet getDataSet() {
		return null;
	}
    @Override
	public void setDataSet(ListFieldDataSet dataset) {}
}
