/*
 * Hosts a single form. It loads the form either fresh, from the form ID at the end of the intent
 * data, or from saved instance state, then builds the screen and lets the form decide which field
 * group is shown. Each group view is added to a ViewAnimator the first time it is displayed, and
 * m_groupChildIndexMap with m_iMaxIndex records which child position each group index, or the
 * message view, occupies. The Back and Next buttons run either a temporary hijack callback or the
 * form's current command, and both are reset on every group or message display. Results for the
 * photo, signature, bar code and NFC request codes go to the current field recorded before the
 * request, and those field keys survive activity recreation. createUi must run before launchForm
 * or any display method, because those use the views it looks up.
 */
package com.lorvafen.airmobility.client.android.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.AndroidAirMobilityApplication;
import com.lorvafen.airmobility.client.android.AndroidAirMobilityForm;
import com.lorvafen.airmobility.client.android.CustomApplication;
import com.lorvafen.airmobility.client.android.FormsManager;
import com.lorvafen.airmobility.client.android.background.BackgroundHandler;
import com.lorvafen.airmobility.client.android.background.LaunchFormHandler;
import com.lorvafen.airmobility.client.android.background.LaunchFormRunnable;
import com.lorvafen.airmobility.client.android.field.AndroidAirMobilityField;
import com.lorvafen.airmobility.client.android.field.AndroidAirMobilityFieldGroup;
import com.lorvafen.airmobility.client.android.field.AndroidBarCodeAirMobilityField;
import com.lorvafen.airmobility.client.android.field.AndroidNfcAirMobilityField;
import com.lorvafen.airmobility.client.android.field.AndroidPhotoAirMobilityField;
import com.lorvafen.airmobility.client.android.field.AndroidSignatureAirMobilityField;
import com.lorvafen.airmobility.client.android.storage.FormStore;
import com.lorvafen.airmobility.client.field.AirMobilityField;
import com.lorvafen.airmobility.client.field.AirMobilityFieldGroup;
import com.lorvafen.airmobility.client.field.CheckInAirMobilityField;
import com.lorvafen.airmobility.client.field.IndexedListAirMobilityField;
import com.lorvafen.airmobility.client.form.AirMobilityCommand;
import com.lorvafen.airmobility.client.form.AirMobilityForm;
import com.lorvafen.airmobility.client.form.AirMobilityFormCollection;
import com.lorvafen.airmobility.client.form.AirMobilityFormCommands;
import com.lorvafen.airmobility.client.form.AirMobilityFormIndex;
import com.lorvafen.airmobility.client.form.FormInitListener;
import com.lorvafen.airmobility.client.form.RepeatingSequence;
import com.lorvafen.airmobility.client.utils.StringUtils;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.acra.ACRA;

/**
 * Acts as the FormInitListener so the form can be bound to this activity before it initializes.
 */
public class FormActivity extends CustomActivity implements FormInitListener
{
	public static final int RS_DIALOG = 0;
	public static final int FORM_EXIT_MENU_ITEM = 100;
	public static final int VIDEO_LIBRARY_MENU_ITEM = 101;
	public static final int VIEW_DOCUMENTS_MENU_ITEM = 102;
	public static final int PHOTO_SIZE_MENU_ITEM = 103;
	public static final int MANAGE_CONTACTS_MENU_ITEM = 104;
	
	/**
	 * Menu item IDs from 200 through 299 map to a field's additional actions, at index itemId
	 * minus 200.
	 */
	public static final int FIRST_ADDITIONAL_ACTION_ITEM = 200;
	public static final int MAX_ADDITIONAL_ACTION_ITEM = 299;
	
	// Form Ended: 2
	// Image Deleted: 1
	public static final int IMAGE_DELETED_RESULT_CODE = RESULT_FIRST_USER;	
	public static final int FORM_COMPLETED_RESULT_CODE = RESULT_FIRST_USER + 1;	

	/**
	 * Maps a field group index, or the key -100 for the message view, to that view's child
	 * position in m_containerView.
	 */
	private Map<Integer, Integer> m_groupChildIndexMap;
	/**
	 * Highest child position handed out so far; -1 means the container is empty, so the first view
	 * added gets position 0.
	 */
	private int m_iMaxIndex = -1;
	private int m_iReturnGroupIndex = -1;
	private AndroidAirMobilityForm m_form;
	/**
	 * Current photo, signature, bar code and NFC fields receive the matching activity results.
	 * Their keys are saved in onSaveInstanceState and looked up again by restoreCurrentFields.
	 */
	private AndroidPhotoAirMobilityField m_currentPhotoField;
	private AndroidSignatureAirMobilityField m_currentSignatureField;
	private AndroidBarCodeAirMobilityField m_currentBarCodeField;
	private AndroidNfcAirMobilityField m_currentNfcField;
	/**
	 * True while a restored form is rebuilt in the background. A result that comes back then waits
	 * in m_pendingResult until the form is launched.
	 */
	private boolean m_bRebuildingForm = false;
	private Runnable m_pendingResult;
	/**
	 * Content view of the repeating-sequence dialog. onCreateDialog reads it, so it must be set
	 * before showDialog(RS_DIALOG).
	 */
	private View m_rsView;
	private RepeatingSequence m_currentRepeatingSequence;
	private AndroidAirMobilityFieldGroup m_currentDisplayedGroup;
	private ViewAnimator m_containerView;
	private AirMobilityFieldGroup m_contactManagerGroup;
	private LinearLayout m_formDisplayMessageView;
	private TextView m_groupTitleText;
	private RelativeLayout m_formLayout;
	/**
	 * True only when the interfaceStyle config value is exactly "msTile". It selects a fixed white
	 * form background instead of the configured app color.
	 */
	private Boolean useNewUI = false;

	private Button m_backButton;
	private Button m_nextButton;
	/**
	 * When set, these replace the form's back and next commands for a button. setBackNextButtons
	 * clears them on each display.
	 */
	private Runnable m_backButtonCallback;
	private Runnable m_nextButtonCallback;
	
	/**
	 * Runs before the form initializes, so the form already has this activity as both its activity
	 * and its context while it builds its fields.
	 */
	public void beforeInitialize(
		AirMobilityForm form)
	{
		((AndroidAirMobilityForm) form).setActivity(this);
		((AndroidAirMobilityForm) form).setContext(this);
	}
	
	public AndroidAirMobilityApplication getAmApplication()
	{
		CustomApplication app = (CustomApplication) getApplication();
		// Returns the application-wide instance through CustomApplication's static accessor.
		return CustomApplication.getAmApplication();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
		
		String interfaceStyle = CustomApplication.getAmApplication().getConfigValues().getValue("interfaceStyle");
		// A missing or empty value yields false without calling equals.
		this.useNewUI = !StringUtils.isEmpty(interfaceStyle) && interfaceStyle.equals("msTile");

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		// Sets the default result that the caller receives when this activity finishes, unless it
		// is changed later.
		setResult(FORM_COMPLETED_RESULT_CODE);
	    
	    // A saved state that carries a formId means the activity is being recreated. Otherwise
	    // this is a fresh launch driven by the intent.
	    if(savedInstanceState != null && savedInstanceState.containsKey("formId"))
	    {
	    		ACRA.getErrorReporter().putCustomData("formLoadMode", "savedInstance");
		    try
		    {
		    		long formId = savedInstanceState.getLong("formId");
		    		final long formStartTime = savedInstanceState.getLong("formStartTime");
		    		int groupIndex = savedInstanceState.getInt("groupIndex");
		    		
		    		final AndroidAirMobilityApplication application = getAmApplication();
			    	final AirMobilityFormIndex formIndex =
		    			application.getFormCollection().getIndexById(formId);
				getSupportActionBar().setTitle(formIndex.getTitle());
			    
			    // When the collection no longer holds the parsed form, it is rebuilt on a
			    // background handler. Meanwhile m_bRebuildingForm makes onActivityResult defer any
			    // result until the form is launched.
			    if(formIndex.getForm() == null)
			    {
			    		m_bRebuildingForm = true;
			    		final BackgroundHandler handler =
			    			new BackgroundHandler(
			    				this,
			    				"AIRmobility",
			    				getString(R.string.reloading_form))
			    		{
			    			protected void handleEnd(
			    				boolean success,
			    				String errorMessage)
			    			{
			    				// handleEnd runs after the background work calls handler.end. The
			    				// UI is built and the form launched from the saved bundle, then a
			    				// deferred activity result is replayed. On failure the pending
			    				// result is never run.
			    				super.handleEnd(success, errorMessage);			    				
			    				m_bRebuildingForm = false;
			    				if(success)
			    				{			    				
			    					createUi();
			    					launchForm(savedInstanceState);
			    					if(m_pendingResult != null)
			    					{
			    						m_pendingResult.run();
			    					}
			    				}
			    				else
			    				{
			    					showLaunchError(errorMessage);
			    				}
			    			}
			    		};
			    		
			    		handler.begin(
			    			new Runnable()
			    			{
							public void run()
							{	
								try
								{
						    			m_form = 
						    				(AndroidAirMobilityForm)
						    				application.getFormCollection()
						    					.getForm(
						    						application,
						    						formIndex,
						    						FormActivity.this);
							    
									ACRA.getErrorReporter().putCustomData("formId", Long.toString(m_form.getId()));
						    			m_form.setContext(FormActivity.this);
						    			m_form.removeStoredWhittledValues();
							    
								    m_form.setActivity(FormActivity.this);
								    m_form.setStartTime(formStartTime);
								    // The current-field keys are restored before the UI is built,
								    // so a result that arrives later finds its field.
								    restoreCurrentFields(savedInstanceState);
					
								    // Reports success to handleEnd, which then builds the UI and
								    // launches the form.
								    handler.end(true, null);
								}
					    			catch(Throwable e)
					    			{
									ACRA.getErrorReporter().handleSilentException(e);
									setForm(null);
									handler.end(false, getString(R.string.reload_error));
					    			}							    	
							}
			    			});
			    	}
			    	else
			    	{
					// The parsed form is still cached, so it is reattached synchronously. State is
					// restored and the saved group shown directly, without calling launchForm.
					m_form = 
						(AndroidAirMobilityForm)
						application.getFormCollection()
							.getForm(
								application,
								formIndex,
								this);
					
					ACRA.getErrorReporter().putCustomData("formId", Long.toString(m_form.getId()));
					
					getSupportActionBar().setTitle(m_form.getTitle());
						
		    			m_form.setContext(this);
		    			m_form.removeStoredWhittledValues();
			    
				    m_form.setActivity(this);
				    m_form.setStartTime(formStartTime);
			
				    restoreCurrentFields(savedInstanceState);
				    
				    createUi();
				    // restoreState runs after createUi, because showing the group needs the
				    // container and button views.
				    m_form.restoreState(savedInstanceState);
				    m_form.showGroup(groupIndex);
			    	}
		    }
		    catch(Throwable e)
		    {
				ACRA.getErrorReporter().handleSilentException(e);
				setForm(null);
				showLaunchError(getString(R.string.error_loading_form));
		    }
		}
	    else
	    {
    		ACRA.getErrorReporter().putCustomData("formLoadMode", "new");
		    try
		    {
			    // the last token of the intent data is the form ID
			    String data = getIntent().getDataString();
			    // Example: data ".../form/42" has its last '/' just before "42", so the substring
			    // is "42" and formId is 42. Data without a '/' gives index -1 and parses the whole
			    // string.
			    int pathSepIndex = data.lastIndexOf('/');
			    long formId = Long.parseLong(data.substring(pathSepIndex + 1));
			    
			    AirMobilityFormIndex formIndex =
			    	getAmApplication().getFormCollection().getIndexById(formId);
			    if(formIndex == null)
			    {
			    		// An unknown ID is thrown into the catch below, which shows the load error
			    		// dialog and finishes the activity when it is dismissed.
			    		throw new Exception(
			    			"No form index for form ID: " + formId);
			    }
				
			    ACRA.getErrorReporter().putCustomData("formId", Long.toString(formIndex.getId()));

			    String formTitle = formIndex.getTitle();
			    getSupportActionBar().setTitle(formTitle);
			    
			    LaunchFormHandler launchHandler = 
			    	new LaunchFormHandler(this, formTitle);
			    
			    // A saved form bundle and task ID from the intent let LaunchFormRunnable resume a
			    // stored record instead of starting empty.
			    Bundle savedFormBundle = getIntent().getBundleExtra("savedFormBundle");
			    String savedFormTime = getIntent().getStringExtra("taskId");
				
			    launchHandler.begin(
			    	new LaunchFormRunnable(
			    		this,
			    		getAmApplication(), 
			    		formId,
				    	savedFormTime,
			    		savedFormBundle,
			    		launchHandler));
		    }
		    catch(Throwable e)
		    {
				ACRA.getErrorReporter().handleSilentException(e);
				setForm(null);
				showLaunchError(getString(R.string.error_loading_form));
		    }
	    }
	}

	public void createUi()
	{
	    	// Resets the group-to-child map, because a newly inflated layout holds a new, empty
	    	// container.
	    	m_groupChildIndexMap = new HashMap<Integer, Integer>();
		m_iMaxIndex = -1;
				
		int layoutId = 
			AndroidAirMobilityApplication.isTablet(this)
				? R.layout.am_tablet_form : R.layout.am_form;
				
		m_formLayout =
			(RelativeLayout)
			getLayoutInflater().inflate(
				layoutId,
				null);
		if (this.useNewUI) {
			m_formLayout.setBackgroundColor(Color.parseColor("#ffffff"));
		} else {
			m_formLayout.setBackgroundColor(CustomApplication.getAmApplication().getConfigValues().appBackgroundColor());
		}	
		
		m_containerView = (ViewAnimator) m_formLayout.findViewById(R.id.form_view_container);
		m_groupTitleText = (TextView) m_formLayout.findViewById(R.id.group_title_text);

		m_backButton = (Button) m_formLayout.findViewById(R.id.form_screen_back_button);	
		// A hijack callback takes precedence over the form's current back command. With neither
		// present, a tap does nothing.
		m_backButton.setOnClickListener
		(
			new View.OnClickListener()
			{
				public void onClick(
					View v)
				{
					if(m_backButtonCallback != null)
					{
						runOnUiThread(m_backButtonCallback);
					}
					else if(m_form != null && m_form.getCurrentBackCommand() != null)
					{
						m_form.executeCommand(m_form.getCurrentBackCommand());
					}
				}
			}
		);
		final View menuButton = m_formLayout.findViewById(R.id.form_header_button);
		final View menuAnchor = m_formLayout.findViewById(R.id.form_header_menu_anchor);
		// Only layouts that include both the header button and its anchor get the group navigation
		// popup.
		if(menuButton != null && menuAnchor != null)
		{
			menuButton.setOnClickListener(
				new View.OnClickListener() { public void onClick(View v) {
					
					PopupMenu menu = new PopupMenu(FormActivity.this, menuAnchor, Gravity.RIGHT);
					AirMobilityFieldGroup[] groups = m_form.getFieldGroups();
					
					int groupCount = 0;
					
					// groupCount counts every group, including skipped ones, so each item ID
					// equals the group's position in getFieldGroups() and can be passed straight
					// to showGroup. Example: groups [visible, hidden, visible] give item IDs 0 and
					// 2.
					for (AirMobilityFieldGroup group : groups)
					{
						if (!group.isHidden() && group.getRepeatingSequence() == null && group.getUpdateSequence() == null && !StringUtils.isEmpty(group.getGroupTitle()))
						{
							menu.getMenu().add(0, groupCount, 0, group.getGroupTitle());
						}
						
						groupCount++;
					}
					
					// A single item in menu group 1 submits or reviews, depending on the
					// skipFormReview flag. The click handler below reads the flag again to choose
					// the command.
					if (m_form.isAllowSubmit())
					{
						if (CustomApplication.getAmApplication().getConfigValues().getBooleanValue("skipFormReview", false))
						{
							menu.getMenu().add(1, 0, 0, R.string.submit);
						} 
						else 
						{
							menu.getMenu().add(1, 0, 0, R.string.review_text);
						}
					}
					
					menu.show();
					menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					    public boolean onMenuItemClick(MenuItem item) {
					        // Group 0 items carry a group position, and group 1 holds only the
					        // submit or review item.
					        if (item.getGroupId() == 0)
					        {
					        		m_form.showGroup(item.getItemId());
					        }
					        else
					        {					        		
						        if (CustomApplication.getAmApplication().getConfigValues().getBooleanValue("skipFormReview", false))
						        {
						        		m_form.executeCommand(AirMobilityFormCommands.FORM_COMMAND_SUBMIT);
						        }
						        else
						        {
						        		m_form.executeCommand(AirMobilityFormCommands.FORM_COMMAND_VERIFY);
						        }
					        }
					        return true;
				        }
					});
			} } );
		}
		
		m_nextButton = (Button) m_formLayout.findViewById(R.id.form_screen_next_button);
		// Mirrors the back button: the hijack callback first, then the form's current next
		// command.
		m_nextButton.setOnClickListener
		(
			new View.OnClickListener()
			{
				public void onClick(
					View v)
				{
					if(m_nextButtonCallback != null)
					{
						runOnUiThread(m_nextButtonCallback);
					}
					else if(m_form != null && m_form.getCurrentNextCommand() != null)
					{
						m_form.executeCommand(m_form.getCurrentNextCommand());
					}
				}
			}
		);
			
		// The inflated layout becomes the content view here, and launchForm sets it again after
		// the form is launched.
		setContentView(m_formLayout);
	}
	
	/**
	 * Relabels the back button and routes its taps to the runnable until the next
	 * setBackNextButtons call clears the callback. createUi must have run first.
	 */
	public void hijackBackButton(
		String label,
		Runnable runnable)
	{
		m_backButton.setText(label);
		m_backButtonCallback = runnable;
	}
	
	public void hijackNextButton(
		String label,
		Runnable runnable)
	{
		m_nextButton.setText(label);
		m_nextButtonCallback = runnable;
	}

	/**
	 * Loads one form by ID into the collection and binds it to this activity. Every other index
	 * loses its XML and parsed form, so only the requested form keeps them.
	 */
	public AndroidAirMobilityForm createForm(
		long formId)
		throws Exception
	{
		FormStore formStore = new FormStore(this);
		AirMobilityFormCollection formCollection = getAmApplication().getFormCollection();
		
		for(int i = 0; i < formCollection.size(); i++)
		{
			AirMobilityFormIndex formIndex =
				formCollection.getFormIndex(i);
			if(formIndex.getId() != formId)
			{
				formIndex.setFormXml(null);
				formIndex.setForm(null);
			}
		}
		
		// The form XML is read from FormStore before getFormById parses it, and an unknown ID
		// fails at getIndexById.
		formCollection
			.getIndexById(formId)
			.setFormXml(formStore.getFormXml(formId));
		AndroidAirMobilityForm form = 
			(AndroidAirMobilityForm)
			formCollection.getFormById(getAmApplication(), formId, this);
		setForm(form);
		
		form.setActivity(this);
		form.setContext(this);
		form.removeStoredWhittledValues();
		return form;
	}

	@Override
	public boolean onKeyDown(
		int keyCode,
		KeyEvent event)
	{
		// Only the first press of Back exits the form; repeat events from a held key go to the
		// default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK &&
			 event.getRepeatCount() == 0)
		{
			m_form.executeCommand(
				AirMobilityFormCommands.FORM_COMMAND_EXIT);
			return true;
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
	}
	
	/**
	 * Does not call super, so the framework's own view-state restore is skipped. The saved bundle
	 * is read in onCreate instead.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{

	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		// Each current field is saved by key, and only when set. restoreCurrentFields reads the
		// same keys back.
		if(m_currentPhotoField != null)
		{
			outState.putString("currentPhotoFieldKey", m_currentPhotoField.getKey());
		}
		
		if(m_currentSignatureField != null)
		{
			outState.putString("currentSignatureFieldKey", m_currentSignatureField.getKey());
		}

		if(m_currentBarCodeField != null)
		{
			outState.putString("currentBarCodeFieldKey", m_currentBarCodeField.getKey());
		}
		
		if(m_currentNfcField != null)
		{
			outState.putString("currentNfcFieldKey", m_currentNfcField.getKey());
		}

		if(m_form != null)
		{
		    // The form ID is parsed from the intent data as in onCreate, so onCreate can find it
		    // again under "formId".
		    String data = getIntent().getDataString();
		    int pathSepIndex = data.lastIndexOf('/');
		    long formId = Long.parseLong(data.substring(pathSepIndex + 1));
		    outState.putLong("formId", formId);
		    outState.putLong("formStartTime", m_form.getStartTime());
		    outState.putInt("groupIndex", m_form.getCurrentGroupIndex());
		    //add form Id, form start time and group index values to the ACRA report
		    ACRA.getErrorReporter().putCustomData("savedFormId", Long.toString(formId));
		    ACRA.getErrorReporter().putCustomData("savedFormStartTime", Long.toString(m_form.getStartTime()));
		    ACRA.getErrorReporter().putCustomData("savedGroupIndex", Integer.toString(m_form.getCurrentGroupIndex()));
		    
		    // The form's own state goes into the same bundle that onCreate and launchForm later
		    // pass to restoreState.
		    m_form.saveState(outState); 
		}
	}
	
	public void launchForm()
	{
		launchForm(null);
	}

	/**
	 * Launches m_form, which must already be set. A null savedBundle means a fresh start:
	 * auto-save is enabled before launch and launch gets true. With a bundle, state is restored
	 * after launch and auto-save is enabled only after that.
	 */
	public void launchForm(
		Bundle savedBundle)
	{
		// An unavailable form only shows its message.
		if(!m_form.isAvailable())
		{
			// launch is called with group 0 and true, and none of the intent or bundle values
			// below are applied.
			m_form.launch(0, true);
			return;
		}
		String uniqueId = getIntent().getStringExtra("uniqueId");
		m_form.setUniqueId(uniqueId);
		
		String reloadUrl = getIntent().getStringExtra("reloadUrl");
		String fieldsToPreserve = getIntent().getStringExtra("fieldsToPreserve");
		String displayGroupKey = getIntent().getStringExtra("displayGroupKey");
		String setLastReloadValues = getIntent().getStringExtra("setLastReloadValues");
		String globalKeyValues = null;
		
		// Values missing from the intent fall back to the saved bundle
		if (savedBundle!=null)
		{
			if(StringUtils.isEmpty(reloadUrl))
			{
				reloadUrl = savedBundle.getString("reloadUrl");
			}
			if(StringUtils.isEmpty(fieldsToPreserve))
			{
				fieldsToPreserve = savedBundle.getString("fieldsToPreserve");
			}
			if(StringUtils.isEmpty(displayGroupKey))
			{
				displayGroupKey = savedBundle.getString("displayGroupKey");
			}
			if (StringUtils.isEmpty(setLastReloadValues))
			{
				setLastReloadValues = savedBundle.getString("setLastReloadValues");
			}
			// Global key values come only from the bundle and never from the intent.
			globalKeyValues = savedBundle.getString("globalKeyValuePairs");				
		}
		
		if (!StringUtils.isEmpty(globalKeyValues)) // push the saved global key values back into FormsManager
		{
			FormsManager.PushGlobalKeyValuesFromString(globalKeyValues);
			m_form.ForceGlobalKeyValues(globalKeyValues);
		}
		
		FormsManager.SetGlobalKeyPageSubtitle(this);
		
		// set up the reload info
		if(!StringUtils.isEmpty(reloadUrl))
		{
			m_form.setReloadParameters(new String[]{reloadUrl, fieldsToPreserve, setLastReloadValues});
		}
		
		// The group is chosen in this order: displayGroupKey, then the saved groupIndex, then
		// group 0. Example: groupIndex 3 with 5 groups picks group 3, while groupIndex 0 or 7
		// falls back to group 0.
		AirMobilityFieldGroup displayGroup = StringUtils.isEmpty(displayGroupKey) 
			? null
			: m_form.getGroupByKey(displayGroupKey);
		
		if(displayGroup == null && savedBundle != null)
		{
			int groupIndex = savedBundle.getInt("groupIndex");
			
			if(groupIndex > 0 && m_form.getFieldGroups().length > groupIndex)
			{
				displayGroup = m_form.getGroup(groupIndex);
			}
		}
		
		if(displayGroup == null)
		{
			displayGroup = m_form.getGroup(0);
		}
		if (savedBundle == null)
		{
			m_form.enableAutoSave(true);
		}
				
		m_form.launch(
			displayGroup.getGroupIndex(),
			savedBundle == null);
		if (savedBundle != null)
		{
			m_form.restoreState(savedBundle);
		}
		
		if (savedBundle != null)
		{
			m_form.enableAutoSave(true);
		}
		
		// afterLaunch learns whether this was a fresh start, as launch does.
		m_form.afterLaunch(savedBundle == null);
		
		// Set preserved/reloaded values, after the defaults
		if(!StringUtils.isEmpty(fieldsToPreserve))
		{
			// The format is "key;value|key;value". Example: "a;1|c;" splits into "a;1" and "c;",
			// and the limit -1 keeps the empty value, so "c;" yields ["c", ""]. Each entry must
			// contain a ';' for keyValue[1] to exist, and unknown keys are skipped.
			String[] fieldToPreserve = fieldsToPreserve.split("\\|");
			
			for(int i = 0; i < fieldToPreserve.length; i++)
			{
				String[] keyValue = fieldToPreserve[i].split(";", -1);
				AirMobilityField field = m_form.getFieldByKey(keyValue[0]);
				if(field != null)
				{
					field.setValue(keyValue[1]);
				}
			}
		}
		
		if(!StringUtils.isEmpty(setLastReloadValues))
		{
			String[] lastReloadValueToSet = setLastReloadValues.split("\\|");
			
			for(int i = 0; i < lastReloadValueToSet.length; i++)
			{
				String[] keyValue = lastReloadValueToSet[i].split(";", -1);
				AirMobilityField field = m_form.getFieldByKey(keyValue[0]);
				// The same format as fieldsToPreserve, but it applies only to indexed-list fields,
				// whose last reload value is set.
				if(field != null && field instanceof IndexedListAirMobilityField)
				{
					((IndexedListAirMobilityField)field).setLastReloadValue(keyValue[1]);
				}
			}
		}
		
		// The content view is set again after launch, and the menu is refreshed so it reflects the
		// launched form.
		setContentView(m_formLayout);
		safeInvalidateOptionsMenu();
	}
	
	/**
	 * Looks up invalidateOptionsMenu by reflection and invokes it if found. A missing method or
	 * any exception is ignored, so the menu simply stays as it is.
	 */
	protected void safeInvalidateOptionsMenu()
	{
		try
		{
			Method invalidateOptionsMenu = null;
			try
			{
				invalidateOptionsMenu =
					getClass().getMethod("invalidateOptionsMenu", (Class[]) null);
			}
			catch(Throwable t)
			{
			}
			
			if(invalidateOptionsMenu != null)
			{
				invalidateOptionsMenu.invoke(this, (Object[]) null);
			}
		}
		catch(Throwable t)
		{
		}
	}

	 @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 and 2 resume the photo field's camera or picker intent once the first
        // requested permission is granted. Without a current photo field, nothing happens.
        switch(requestCode) {
            case 1:
                // check whether we have the permissions we need.
                if (m_currentPhotoField == null) {
                    return;
                }

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    AndroidPhotoAirMobilityField.startCameraIntent(m_form.getActivity(), m_form, m_currentPhotoField);
                }
                break;

            case 2:
                if (m_currentPhotoField == null) {
                    return;
                }

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    AndroidPhotoAirMobilityField.startPhotoPickerIntent(m_form.getActivity(), m_form, m_currentPhotoField);
                }
                break;

            default:
        }
    }
	
	@Override
	protected void onActivityResult(
		int requestCode, int resultCode, Intent intent)
	{
		// A result that comes back while the restored form is still being rebuilt is handled
		// once the form has been launched.
		if(m_bRebuildingForm)
		{
			m_pendingResult = new Runnable()
			{
				public void run()
				{
					m_pendingResult = null;
					onActivityResult(requestCode, resultCode, intent);
				}
			};
			return;
		}
		super.onActivityResult(requestCode, resultCode, intent);
		
		if(requestCode == 101 &&
			 resultCode == RESULT_OK &&
		 	 m_currentPhotoField != null)
		{
			// The last path segment is split at the first underscore into two parts. Example:
			// ".../17_img.jpg" gives ["17", "img.jpg"], and a segment without '_' gives one
			// element.
			String photoUriString = intent.getDataString();
			String[] idFileName =
				photoUriString
					.substring(
						photoUriString.lastIndexOf('/') + 1)
					.split("_", 2);
			m_currentPhotoField.addPhoto(idFileName);
		}
        else if(requestCode == MainActivity.EXTERNAL_CAMERA_REQUEST_CODE &&
                m_currentPhotoField != null)
        {
            Log.d("Camera", "Result code: " + resultCode);
            if(resultCode == RESULT_OK) {
                m_currentPhotoField.addExternalPhoto();
            }
            else {
                m_currentPhotoField.cancelExternalPhoto();
            }
        }

        else if(requestCode == MainActivity.IMAGE_PICKER_REQUEST_CODE &&
                m_currentPhotoField != null)
        {
            Log.d("Image", "Result code: " + resultCode);
            if(resultCode == RESULT_OK) {
                m_currentPhotoField.addPickedPhoto(intent);
            }

        }
		
		else if(requestCode == MainActivity.SIGNATURE_REQUEST_CODE &&
			 resultCode == RESULT_OK &&
		 	 m_currentSignatureField != null)
		{
			String photoUriString = intent.getDataString();
			String[] idFileName =
				photoUriString
					.substring(
						photoUriString.lastIndexOf('/') + 1)
					.split("_", 2);
			m_currentSignatureField.addSignature(idFileName);
		}
		
		else if(requestCode == MainActivity.VIEW_IMAGE_REQUEST_CODE &&
			 resultCode == IMAGE_DELETED_RESULT_CODE &&
		 	 m_currentPhotoField != null)
		{
			String photoUriString = intent.getDataString();
			String[] idFileName =
				photoUriString
					.substring(
						photoUriString.lastIndexOf('/') + 1)
					.split("_", 2);
			m_currentPhotoField.removePhoto(idFileName);
		}
		
		else if(requestCode == MainActivity.VIEW_IMAGE_REQUEST_CODE &&
			 resultCode == IMAGE_DELETED_RESULT_CODE &&
			 m_currentSignatureField != null)
		{
			String photoUriString = intent.getDataString();
			String[] idFileName =
				photoUriString
					.substring(
						photoUriString.lastIndexOf('/') + 1)
					.split("_", 2);
			m_currentSignatureField.removeSignature(idFileName);
		}
		
		else if(requestCode == MainActivity.PLAY_VIDEO_REQUEST_CODE &&
			 	  resultCode == RESULT_OK)
		{
	        Intent showVideoIntent = new Intent(Intent.ACTION_VIEW);
	        showVideoIntent.setDataAndType(
	        	intent.getData(), "video/*");
	        startActivity(showVideoIntent);
		}
		
		else if(requestCode == MainActivity.SCAN_BAR_CODE_REQUEST_CODE &&
			 resultCode == RESULT_OK &&
		 	 m_currentBarCodeField != null)
		{
			String barCodeUri = intent.getDataString();
			int barCodeTextIndex = barCodeUri.lastIndexOf("barcode://");
			if(barCodeTextIndex == 0)
			{
				String barCodeText =
					barCodeUri.substring(
						barCodeTextIndex + "barcode://".length());
				
				m_currentBarCodeField.receiveBarCode(barCodeText);
			}
		}
		else if(requestCode == MainActivity.CHECKIN_REQUEST_CODE)
		{
			// Any check-in result, whatever its result code, makes every field update.
			m_form.updateAllFields(null);
		}
		else if(requestCode == MainActivity.READ_NFC_REQUEST_CODE &&
			resultCode == RESULT_OK &&
			m_currentNfcField != null)
		{
			m_currentNfcField.processTagContent();
		}
		else if(requestCode == 109 &&
				resultCode == RESULT_OK)
		{
			// Both IDs come from this activity's own intent, and 0 means absent, so the lookup
			// runs only when both are present.
			long templateId = 
					getIntent().getLongExtra("templateId", 0L);
				long fieldId =
					getIntent().getLongExtra("fieldId", 0L);
				
				if(templateId != 0L && fieldId != 0L)
				{
					AirMobilityField field = m_form.getFieldByIds(templateId, fieldId);
					
					if(field != null && field instanceof CheckInAirMobilityField)
					{
						CheckInAirMobilityField checkinField = (CheckInAirMobilityField) field;
					}
				}
		}
	}
	
	/**
	 * Replaces the form with the definition in responseString while keeping the form ID. The UI is
	 * rebuilt, with the preserved values and the chosen group, only when fieldsToPreserve is
	 * non-null.
	 */
	public void handleReloadFormResponse(
		boolean success,
		String responseString,
		Vector fieldsToPreserve,
		String groupKey)
	{
		if(success)
		{
			try
			{
				AirMobilityFormCollection formCollection = 
					getAmApplication().getFormCollection();
				
				// Really the only thing we get from the current form is the ID.
				m_form.exit(false);
				
				formCollection.replaceForm(responseString);
				// The argument m_form.getId() is evaluated on the old form before the assignment,
				// so the new form is fetched under the same ID.
				m_form = (AndroidAirMobilityForm) formCollection.getFormById(getAmApplication(), m_form.getId(), this);
				
				if(fieldsToPreserve != null)
				{
					for(int i = 0; i < fieldsToPreserve.size(); i++)
					{
						// Each element is a two-string array {key, value}. A key missing from the
						// new form makes getFieldByKey return null, and the exception is caught
						// below.
						String[] keyValue = (String[]) fieldsToPreserve.get(i);
						m_form.getFieldByKey(keyValue[0]).setValue(keyValue[1]);
					}
					
					AndroidAirMobilityFieldGroup firstGroup = 
						StringUtils.isEmpty(groupKey)
							? (AndroidAirMobilityFieldGroup) m_form.getGroup(0)
							: (AndroidAirMobilityFieldGroup) m_form.getGroupByKey(groupKey);
					// The old group views belong to the replaced form, so the container and its
					// index map are cleared before the first group is added.
					m_containerView.removeAllViews();
					m_groupChildIndexMap.clear();
					m_iMaxIndex = -1;
					setContainerView(firstGroup);
				}
			}
			catch(Exception e)
			{
				
			}
		}
	}
	
	/**
	 * Shows an error dialog whose OK button finishes the activity, so a failed load never leaves
	 * an empty form screen.
	 */
	public void showLaunchError(
		String message)
	{
		new AlertDialog.Builder(this)
			.setTitle(R.string.error)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setMessage(message)
			.setPositiveButton(
				R.string.okay,
				new DialogInterface.OnClickListener()
				{
					public void onClick(
						DialogInterface dialog, int which)
					{
						finish();
					}
				}
			)
			.show();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		if(m_containerView != null)
		{
			m_containerView.removeAllViews();
		}
		
		if(m_groupChildIndexMap != null)
		{
			m_groupChildIndexMap.clear();
		}
	}
	
	/**
	 * A form that does not allow submit is cleared and closed without asking. Otherwise Yes saves
	 * the record and exits only if the save did not throw, No clears and exits, and Cancel only
	 * dismisses the dialog.
	 */
	public void verifyExit()
	{
		if(!m_form.isAllowSubmit())
		{
			m_form.clearSavedRecord();
			m_form.exit();
		}
		else
		{
			new AlertDialog.Builder(FormActivity.this)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(R.string.save_question)
				.setMessage(R.string.save_question_text)
				.setPositiveButton(
					R.string.yes,
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{		
							m_form.endSaveDataTimer();
							boolean okExit = true;

							try
							{
								// The auto-save timer is stopped first, so a timed save cannot run
								// alongside this explicit save.
								m_form.saveRecord(false, m_form.getTitle(), FormsManager.getFormUniquifierTitle(), false);
							} 
							catch (Exception e)
							{
								okExit = false;
								// If the record fails to save show an error!
								m_form.displayError(FormActivity.this.getString(R.string.save_error), FormActivity.this.getString(R.string.save_error_message));
								ACRA.getErrorReporter().handleSilentException(new Exception( "Failed to save record.", e));
							}
							if (okExit)
							{
							m_form.exit();
							}
						}
					}
				)
				.setNegativeButton(
					"No",
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							m_form.endSaveDataTimer();
							m_form.clearSavedRecord();
							m_form.exit();
						}
					}
				)
				.setNeutralButton(
					R.string.cancel,
					null)
				.show();
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		// The menu is rebuilt on every prepare, so it lists the forms that are currently eligible.
		menu.clear();
		
		if(m_form != null && !m_form.isHideAppbarForms())
		{
			AirMobilityFormCollection formCollection = 
				getAmApplication()
					.getFormCollection();
			if(formCollection != null && !formCollection.isEmpty())
			{
				int appBarFormOrder = 0;
				for(int i = 0; i < formCollection.size(); i++)
				{
					AirMobilityFormIndex formIndex =
						formCollection.getFormIndex(i); 
					// Wrapping in semicolons makes "appBar" match only as a whole token. Example:
					// "main;appBar" becomes ";main;appBar;", which matches, while "appBarX" does
					// not.
					String displayContexts =
						";" + formIndex.getDisplayContexts() + ";";
					if(!formIndex.isHidden() && displayContexts.indexOf(";appBar;") >= 0 && !FormsManager.isFormOpen(formIndex
							            .getId()))
					{
						String choiceSetSelectionKeys = formIndex.getChoiceSetSelectionKeys();
						if(!StringUtils.isEmpty(choiceSetSelectionKeys))
						{
							// skip the form if any of its selection keys is missing
							String[] selectionKeys = choiceSetSelectionKeys.split(";");
							// A form is listed only when every one of its selection keys exists as
							// a global key. The loop stops at the first missing key.
							int notPresentCount = 0;
							for(String key : selectionKeys)
							{
								notPresentCount += !FormsManager.globalKeyExists(key) ? 1 : 0;
								if (notPresentCount > 0)
									break;
							}
							if (notPresentCount > 0)
								continue;
						}
						// Items in group 1 use the form ID, cast to int, as their item ID, and
						// onOptionsItemSelected passes that ID to MainActivity.launchForm.
						menu.add(
							1,
							(int) formIndex.getId(),
							appBarFormOrder,
							formIndex.getTitle());
						appBarFormOrder++;
					}
				}
			}
		}
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(
		MenuItem item)
	{
		
		// A group 0 item other than home returns false here. The later branches are reached only
		// for items outside groups 0 and 1.
		if(item.getGroupId() == 0)
		{
			if(item.getItemId() == android.R.id.home)
			{
				m_form.executeCommand(
					AirMobilityFormCommands.FORM_COMMAND_EXIT);
				return true;
			
			}
		}
		else if(item.getGroupId() == 1)
		{
			MainActivity.launchForm(
				this, Integer.toString(item.getItemId()), null, this);
			return true;
		}
		else if(item.getItemId() < 100)
		{
			AndroidAirMobilityFieldGroup group = 
				(AndroidAirMobilityFieldGroup)
				m_form.getGroup(m_form.getCurrentGroupIndex());
			if(group != null && group.getCommands() != null)
			{
				m_form.executeCommand(
					group.getCommands()[item.getItemId()]);
				return true;
			}
		}
		else if((item.getItemId() >= FIRST_ADDITIONAL_ACTION_ITEM) &&
				(item.getItemId() <= MAX_ADDITIONAL_ACTION_ITEM))
		{
			AndroidAirMobilityFieldGroup group = 
				(AndroidAirMobilityFieldGroup)
				m_form.getGroup(m_form.getCurrentGroupIndex());
			if(group != null)
			{
				AirMobilityField field = group.getField(0);
				if(field != null)
				{
					Vector actions = field.getAdditionalActions();
					if(actions != null)
					{
						// The item ID is offset back to a position in the first field's action
						// list. Example: item 202 selects action 2.
						String[] actionData = (String [])actions.get(item.getItemId() - FIRST_ADDITIONAL_ACTION_ITEM);
						if(actionData != null)
						{
							field.performAction(actionData);
						}
					}
				}
			}
		}
		else if(item.getItemId() == MANAGE_CONTACTS_MENU_ITEM)
		{
			// The contact manager group remembers the current group so it can return there, and it
			// is shown by its "templateId_id" key.
			if(m_form != null && m_form.getCurrentGroupIndex() >= 0 && m_contactManagerGroup != null)
			{	
				m_contactManagerGroup.setReturnGroupIndex(m_form.getCurrentGroupIndex());
				m_form.showGroup(
					Long.toString(
						m_contactManagerGroup.getTemplateId())
							+ "_"
							+ Long.toString(
								m_contactManagerGroup.getId()));

			}
		}
		else if(item.getItemId() == VIDEO_LIBRARY_MENU_ITEM)
		{
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		        intent.setType("video/*");
		        // The chosen video comes back under PLAY_VIDEO_REQUEST_CODE and is opened in
		        // onActivityResult.
		        startActivityForResult(intent, MainActivity.PLAY_VIDEO_REQUEST_CODE);
		}
		else if(item.getItemId() == VIEW_DOCUMENTS_MENU_ITEM)
		{
			Intent showDocumentsIntent = new Intent(Intent.ACTION_MAIN);
			showDocumentsIntent
				.setComponent(
					new ComponentName(this, ViewDocumentsActivity.class));
	        startActivity(showDocumentsIntent);
		}
  	
		else if(item.getItemId() == FORM_EXIT_MENU_ITEM)
		{
			m_form.executeCommand(
				AirMobilityFormCommands.FORM_COMMAND_EXIT);
			return true;
		}

		return false;
	}

	/**
	 * Shows a title and message in a view that is reused. It is added to the container once, under
	 * the map key -100, and after that only its contents are replaced. message must be non-null.
	 */
	public synchronized void displayFormMessage(
		String title, 
		String message,
		AirMobilityCommand[] commands)
	{
		if(m_formDisplayMessageView == null)
		{
			m_formDisplayMessageView = new LinearLayout(this);
			m_formDisplayMessageView.setLayoutParams(
				new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			m_formDisplayMessageView.setOrientation(LinearLayout.VERTICAL);
	        // A fixed ID lets the same message view be found again.
	        m_formDisplayMessageView.setId(1500);
		}
		else
		{
			m_formDisplayMessageView.removeAllViews();
		}
		
		// The message view is kept in the container under the key -100,
		// which no field group index uses.
		Integer messageIndex = 
			(Integer) m_groupChildIndexMap.get(-100);
		
		if(messageIndex == null)
		{
			// The message view takes the next free child position the first time it is shown.
			// Example: after groups at 0 and 1, it gets position 2.
			messageIndex = ++m_iMaxIndex;
			m_groupChildIndexMap.put(-100, messageIndex);
			
			m_containerView.addView(
				m_formDisplayMessageView);
		}

		m_groupTitleText.setText(title);
		if (message.startsWith("<?xml"))
		{
			// XML messages are shown through the XML display layout
			LayoutInflater inflater = getLayoutInflater();
			LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.xml_display_layout, null);
			
			m_formDisplayMessageView.addView(ll);
			LinearLayout layout = (LinearLayout) ll.findViewById(R.id.xml_layout);
			Float fontSizeDp = null;
			
			AndroidAirMobilityForm form = m_form;
			if(form != null)
			{
				// The form's androidDisplayTextSize attribute, when set, is parsed as a float and
				// used as the font size in dp.
				String fontSizeString = form.getAttribute("androidDisplayTextSize");
				if(!StringUtils.isEmpty(fontSizeString))
				{
					fontSizeDp =
						Float.valueOf(fontSizeString);
				}
			}
			
			AndroidAirMobilityApplication.addXmlDisplay(layout, this, message, fontSizeDp);
		}
		else
		{
	        // Add Text from message param
			m_formDisplayMessageView.removeAllViews();
			TextView tv = new TextView(this);
			tv.setText(message);
			m_formDisplayMessageView.addView(tv);
	        
		}
		
		m_containerView.setDisplayedChild(messageIndex);	
		// The back and next buttons are refreshed for the message, which also drops any hijack
		// callbacks.
		setBackNextButtons();
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// RS_DIALOG is built around the view that displayRsDialog prepared. Its dismiss listener
		// releases that view and the current sequence, so a later call builds a fresh dialog.
		Dialog returnDialog = null;
		
		switch(id)
		{
			case RS_DIALOG:
				returnDialog =
					new AlertDialog.Builder(this)
						.setTitle("Add")
						.setView(m_rsView)
						.create();
				returnDialog
					.setOnDismissListener(
						new Dialog.OnDismissListener()
						{
							public void onDismiss(
								DialogInterface di)
							{
								if(m_rsView != null)
								{
									// removeDialog drops the cached dialog, so the next showDialog
									// calls onCreateDialog again with the new m_rsView.
									removeDialog(RS_DIALOG);
									LinearLayout layout =
										(LinearLayout)
										m_rsView.findViewById(R.id.control_layout);
									if(layout != null)
									{
										// Removing the controls detaches the field views, so they
										// can be added to another parent later.
										layout.removeAllViews();
									}
									m_rsView = null;
									m_currentRepeatingSequence = null;
								}
							}
						}
					);
				break;
				
			default:
				returnDialog = super.onCreateDialog(id);
		}
		
		return returnDialog;
	}
	
	/**
	 * Puts every field view of every group in the sequence into one dialog layout. The saved view
	 * and sequence are then used by onCreateDialog and by the buttons' listeners.
	 */
	public void displayRsDialog(
		RepeatingSequence repeatingSequence)
	{
		m_currentRepeatingSequence = repeatingSequence;		
		int layoutId = 
			AndroidAirMobilityApplication.isTablet(this)
				? R.layout.am_tablet_rs_dialog : R.layout.am_rs_dialog;
		
		m_rsView = 
			getLayoutInflater().inflate(layoutId, null);
		final LinearLayout controlLayout = (LinearLayout) m_rsView.findViewById(R.id.control_layout);
		
		for(int i = 0; i < repeatingSequence.getNumberOfGroups(); i++)
		{			
			AirMobilityFieldGroup group = repeatingSequence.getGroup(i);
			for(int j = 0; j < group.size(); j++)
			{
				controlLayout.addView(
					((AndroidAirMobilityField) group.getField(j)).getView());
			}
		}
		
		Button saveButton = (Button) m_rsView.findViewById(R.id.save_button);
		saveButton.setOnClickListener(
			new View.OnClickListener()
			{
				public void onClick(
					View v)
				{
					// A non-empty error message keeps the dialog open and shows the error. Only a
					// clean save closes and releases it.
					String errorMsg = m_currentRepeatingSequence.saveFromDialog();
					if(!StringUtils.isEmpty(errorMsg))
					{
						m_form.displayError(errorMsg);
					}
					else
					{
						FormActivity.this.removeDialog(RS_DIALOG);
						controlLayout.removeAllViews();
						m_currentRepeatingSequence = null;
						m_rsView = null;
					}
				}
			}
		);
		
		Button cancelButton = (Button) m_rsView.findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(
			new View.OnClickListener()
			{
				public void onClick(
					View v)
				{
					FormActivity.this.removeDialog(RS_DIALOG);
					controlLayout.removeAllViews();
					m_currentRepeatingSequence = null;
					m_rsView = null;
				}
			}
		);
		
		showDialog(RS_DIALOG);
	}
	
	/**
	 * Shows a field group and adds its view to the container the first time it is displayed. Later
	 * calls only switch the displayed child using the stored position.
	 */
	public synchronized void setContainerView(
		AndroidAirMobilityFieldGroup group)
	{
		m_currentDisplayedGroup = group;
		
		String currentGroupString =
			Long.toString(group.getTemplateId())
				+ "_"
				+ Long.toString(group.getId());
		
			ACRA.getErrorReporter().putCustomData("attemptingGroupDisplay", currentGroupString);

			m_groupTitleText.setText(group.getGroupTitle());
		
		Integer groupIndex = 
			(Integer) m_groupChildIndexMap.get(
				group.getGroupIndex());
		
		if(groupIndex == null)
		{
			groupIndex = ++m_iMaxIndex;
			m_groupChildIndexMap.put(group.getGroupIndex(), groupIndex);
			View forminView = m_currentDisplayedGroup.getView();
			// detach the group view from any previous container before adding it
			if (forminView != null)
			{
				ViewParent paren = forminView.getParent();
				if (paren != null && paren instanceof ViewAnimator)
				{	
					((ViewAnimator)paren).removeView(forminView);
						
				}
			}
			m_containerView.addView(
				m_currentDisplayedGroup.getView(),
				groupIndex);
			// Focus is set only when the group's view is first added.
			m_currentDisplayedGroup.focus();	
		}

		m_containerView.setDisplayedChild(groupIndex);
		setBackNextButtons();		
		safeInvalidateOptionsMenu();
	}

	
	/**
	 * Clears both hijack callbacks, so any hijack must be reapplied after each display. Each
	 * button shows the label of the form's current command, or becomes invisible while keeping its
	 * layout space when there is no command or form.
	 */
	public void setBackNextButtons()
	{
		m_backButtonCallback = null;
		m_nextButtonCallback = null;
		
		if (m_form != null)
		{
			AirMobilityCommand firstGroupBackCommand = m_form.getCurrentBackCommand();
			if(firstGroupBackCommand != null)
			{
				m_backButton.setText(firstGroupBackCommand.getDisplay());
				m_backButton.setVisibility(View.VISIBLE);
			}
			else
			{
				m_backButton.setVisibility(View.INVISIBLE);
			}
			
			AirMobilityCommand nextCommand = m_form.getCurrentNextCommand();
				if(nextCommand != null)
				{
					m_nextButton.setText(nextCommand.getDisplay());
					m_nextButton.setVisibility(View.VISIBLE);
				}
				else
				{
					m_nextButton.setVisibility(View.INVISIBLE);
				}
		}
		else 
		{
			m_backButton.setVisibility(View.INVISIBLE);
			m_nextButton.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * A key that names a field of another type fails its cast, and the caller reports it as a load
	 * error.
	 */
	private void restoreCurrentFields(Bundle state)
	{
		// m_form must be set before this runs, and empty or missing keys leave the field
		// unchanged.
		String key = state.getString("currentPhotoFieldKey");
		if(!StringUtils.isEmpty(key))
		{
			m_currentPhotoField = (AndroidPhotoAirMobilityField) m_form.getFieldByKey(key);
		}
		key = state.getString("currentSignatureFieldKey");
		if(!StringUtils.isEmpty(key))
		{
			m_currentSignatureField = (AndroidSignatureAirMobilityField) m_form.getFieldByKey(key);
		}
		key = state.getString("currentBarCodeFieldKey");
		if(!StringUtils.isEmpty(key))
		{
			m_currentBarCodeField = (AndroidBarCodeAirMobilityField) m_form.getFieldByKey(key);
		}
		key = state.getString("currentNfcFieldKey");
		if(!StringUtils.isEmpty(key))
		{
			m_currentNfcField = (AndroidNfcAirMobilityField) m_form.getFieldByKey(key);
		}
	}
	
	public AndroidPhotoAirMobilityField getCurrentPhotoField()
	{
		return m_currentPhotoField;
	}

	/**
	 * Setting a photo field clears the signature field, so a deleted-image result is routed to the
	 * photo field.
	 */
	public void setCurrentPhotoField(
		AndroidPhotoAirMobilityField currentPhotoField)
	{
		m_currentPhotoField = currentPhotoField;
		m_currentSignatureField = null;
	}

	public AndroidSignatureAirMobilityField getCurrentSignatureField()
	{
		return m_currentSignatureField;
	}

	/**
	 * Setting a signature field clears the photo field, which is the reverse of
	 * setCurrentPhotoField.
	 */
	public void setCurrentSignatureField(
		AndroidSignatureAirMobilityField currentSignatureField)
	{
		m_currentSignatureField = currentSignatureField;
		m_currentPhotoField = null;
	}

	public AndroidBarCodeAirMobilityField getCurrentBarCodeField()
	{
		return m_currentBarCodeField;
	}

	public void setCurrentBarCodeField(
		AndroidBarCodeAirMobilityField currentBarCodeField)
	{
		m_currentBarCodeField = currentBarCodeField;
	}
	
	public AndroidNfcAirMobilityField getCurrentNfcField()
	{
		return m_currentNfcField;
	}
	
	public void setCurrentNfcField(
		AndroidNfcAirMobilityField currentNfcField)
	{
		m_currentNfcField = currentNfcField;
	}
	
	public AndroidAirMobilityForm getForm()
	{
		return m_form;
	}
	
	/**
	 * Passing null marks a failed load, and the null checks in setBackNextButtons, the button
	 * handlers and onPrepareOptionsMenu rely on it.
	 */
	public void setForm(
		AndroidAirMobilityForm form)
	{
		m_form = form;
	}
}
