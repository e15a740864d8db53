/*
 * Shows a form field whose value is picked from an indexed list data set, in one of four modes: a
 * single-select spinner, a list of launchable forms, an action list, or a checked list view.
 * getView builds the layout once and picks the mode from the attributes that initialize read, so
 * initialize must run before the first getView. populateList always calls getView first, then
 * fills the adapter for that mode. Search text goes either to a starts-with filter straight away
 * or, through a one-second timer, to a contains filter. exitForm drops the view references under
 * the same lock the timed search uses, and saveState/restoreState carry the field's state in a
 * Bundle.
 */
package com.lorvafen.airmobility.client.android.field;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.AppCompatCheckedTextView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.AndroidAirMobilityApplication;
import com.lorvafen.airmobility.client.android.AndroidAirMobilityForm;
import com.lorvafen.airmobility.client.android.CustomApplication;
import com.lorvafen.airmobility.client.android.FormsManager;
import com.lorvafen.airmobility.client.android.activity.HomeActivity;
import com.lorvafen.airmobility.client.android.activity.MainActivity;
import com.lorvafen.airmobility.client.android.activity.ReloadFormActivity;
import com.lorvafen.airmobility.client.android.background.BackgroundHandlerCompletion;
import com.lorvafen.airmobility.client.android.background.RetrieveFormsHandler;
import com.lorvafen.airmobility.client.android.background.RetrieveFormsRunnable;
import com.lorvafen.airmobility.client.android.list.ActionListItemAdapter;
import com.lorvafen.airmobility.client.android.list.AndroidListFieldDataSet;
import com.lorvafen.airmobility.client.android.list.AndroidStartsWithListFilter;
import com.lorvafen.airmobility.client.android.service.InboxService;
import com.lorvafen.airmobility.client.android.service.OutboxService;
import com.lorvafen.airmobility.client.android.storage.LastFieldValueStore;
import com.lorvafen.airmobility.client.android.ui.AmControlContainer;
import com.lorvafen.airmobility.client.android.ui.IconTwoLineListAdapter;
import com.lorvafen.airmobility.client.android.ui.IconTwoLineListItem;
import com.lorvafen.airmobility.client.android.ui.SingleSelectSpinner;
import com.lorvafen.airmobility.client.android.utils.IconUtils;
import com.lorvafen.airmobility.client.android.utils.Timer;
import com.lorvafen.airmobility.client.android.utils.Utils;
import com.lorvafen.airmobility.client.field.IndexedListAirMobilityField;
import com.lorvafen.airmobility.client.form.AirMobilityForm;
import com.lorvafen.airmobility.client.form.AirMobilityFormCollection;
import com.lorvafen.airmobility.client.form.AirMobilityFormIndex;
import com.lorvafen.airmobility.client.form.FormInitListener;
import com.lorvafen.airmobility.client.list.ListItem;
import com.lorvafen.airmobility.client.utils.LongUtils;
import com.lorvafen.airmobility.client.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.acra.ACRA;

/**
 * Adds Android views to the shared indexed-list field; as a FormInitListener it receives
 * beforeInitialize, which gives the form the application context before it initializes.
 */
public class AndroidIndexedListAirMobilityField extends IndexedListAirMobilityField implements AndroidAirMobilityField, FormInitListener
{
//-----------------------------------------------------------------------------------------------------
    protected Float 	m_textSizeFloat;
    /**
     * Root container built by getView; null means the next getView builds it again, and exitForm
     * sets it back to null.
     */
    protected View 	    m_layout;
    /**
     * Incremental-search panel; populateList looks it up again on every call and shows or hides
     * it.
     */
    protected View 	    m_searchLayout;
    /**
     * Used in every mode except spinner mode, where it stays null; getView picks a scrolling or
     * non-scrolling list view depending on the group.
     */
    protected ListView m_listView;
    /**
     * Set only in spinner mode; setCurrentIndexValue forwards the selection to it when present.
     */
    protected SingleSelectSpinner m_spinner;
    /**
     * Text for the add button, set by initialize only when allowAdd is true; a non-empty value
     * rules out spinner mode.
     */
    protected String m_addCommand;
    /**
     * Text for the update button from the updateCommand attribute; empty hides the button and,
     * with the other conditions, allows spinner mode.
     */
    protected String m_updateCommand;
    /**
     * Selected row index; getView resets it to -1 (nothing selected) when it builds a list view,
     * and saveState/restoreState carry it.
     */
    protected int m_iCurrentIndex;

    protected Spinner m_incSearchSpinner;
    protected EditText m_incSearchText;
    /**
     * Placeholder written into the search box; text equal to it after trimming counts as no
     * filter.
     */
    protected String m_sInitialSearchText = "Search text";
    protected Button m_clearSearchButton;
    /**
     * This and the next two vectors are parallel, filled together by initialize: tag type, spinner
     * label and numeric flag, so one spinner position indexes all three.
     */
    protected Vector m_incSearchTypeList = new Vector();
    protected Vector m_incSearchLabelList = new Vector();
    protected Vector m_incSearchNumericList = new Vector();

    /**
     * Read from the infoButton attribute; when true the info checkbox is shown and spinner mode is
     * ruled out.
     */
    protected boolean m_showInfoButton = false;

    /**
     * Separate search box whose edits go through the debounce timer rather than the starts-with
     * filter; exitForm sets it to null, which turns later searches into no-ops.
     */
    private TextView m_searchTextField;
    /**
     * Pending debounce timer; each edit terminates it and replaces it with a new one.
     */
    private Timer m_timer;
    /**
     * Guards doSearch, the timer callback and exitForm's teardown, so a timed search and clearing
     * the views cannot run at the same time.
     */
    private final Object lock = new Object();

    /**
     * Sticky flag: once a list has shown more than 12 rows, the search panel stays visible until
     * afterSelectChoiceSet clears the flag.
     */
    protected boolean m_bKeepDisplayingSearch = false;

    /**
     * Decided on the first getView; nothing in this class sets it back to false.
     */
    private boolean m_useSpinner = false;
    /**
     * Adapter for the current mode; spinner mode reuses it across refreshes, the other modes
     * replace it on every populateList, and exitForm sets it to null.
     */
    private ArrayAdapter popupListAdapter;

    /**
     * Passes every argument unchanged to the base field; attributes are read later, in initialize.
     */
    public AndroidIndexedListAirMobilityField(long templateId,
                                       long id,
                                       String name,
                                       boolean isRequired,
                                       String prompt)
    {
        super(templateId, id, name, isRequired, prompt);
    }

    /**
     * Gives the form the application context before it initializes.
     */
    public void beforeInitialize(AirMobilityForm form) { ((AndroidAirMobilityForm)form).setContext(CustomApplication.getAppContext()); };

    /**
     * True only when the attribute is "true", ignoring case and surrounding spaces; a missing
     * attribute gives false.
     */
    protected boolean supportsIncrementalSearch()
    {
        String val = getAttribute("supportsIncrementalSearch");
        return val != null && val.trim().equalsIgnoreCase("true");
    }

    /**
     * When the base class reports success, asks the enclosing control container to redraw; getView
     * builds the layout first if needed.
     */
    @Override
    public boolean ListFormCompleted(Long taskId, String formValue) {
        boolean result = super.ListFormCompleted(taskId, formValue);
        if (result) {
            AmControlContainer container = (AmControlContainer) getView().findViewById(R.id.am_control_container);
            if (container != null) {
                container.updateDisplay(this);
            }
        }
        return result;
    }

    /**
     * Ties the info value to the checkbox: checked copies the current value, unchecked clears it;
     * then the change is reported and every field on the form is refreshed.
     */
    public void onInfoClick(View view)
    {
        if (((CheckBox) m_layout.findViewById(R.id.item_info_check)).isChecked()) {
            m_FieldInfo = getValue();
        } else {
            m_FieldInfo = null;
        }
        fieldChanged();
        ((AndroidAirMobilityForm) m_form).updateAllFields(this);
    }

    /**
     * Does nothing without an update sequence; otherwise readies it for a new entry and shows it.
     */
    public void onUpdateClick(View view)
    {
        if (m_updateSequence == null) return;
        m_updateSequence.prepareAdd();
        m_updateSequence.show();
    }

    /**
     * Same as onUpdateClick, but for the repeating sequence.
     */
    public void onAddClick(View view)
    {
        if (m_repeatingSequence == null) return;
        m_repeatingSequence.prepareAdd();
        m_repeatingSequence.show();
    }

    /**
     * Synchronized so two threads cannot each build a layout. Spinner mode is chosen only when
     * there is no add command, no update command, no info button, and the list is neither a form
     * list nor an action list; for example, a list with none of those attributes becomes a
     * spinner.
     */
    public synchronized View getView() {
        if (m_layout == null) {
            if (StringUtils.isEmpty(m_addCommand) && StringUtils.isEmpty(m_updateCommand) && !m_showInfoButton && !m_isFormList && !m_IsActionList) {
                // set the flag indicating that we should display as a spinner
                m_useSpinner = true;
            }
            if (m_useSpinner) {
                // Tablets get a separate stacked-list layout; both layouts must contain the
                // spinner, label and control_layout ids used below.
                int layoutId = AndroidAirMobilityApplication.isTablet(((AndroidAirMobilityForm) m_form).getContext())?R.layout.am_tablet_stacked_list:R.layout.am_stacked_list;
                m_layout = ((AndroidAirMobilityForm) m_form).createControlContainer();
                ((AmControlContainer)m_layout).setInnerView(((AndroidAirMobilityForm) m_form).getLayoutInflater(), layoutId);
                m_spinner = (SingleSelectSpinner) m_layout.findViewById(R.id.am_stacked_list_spinner);
                // The spinner keeps a back reference to this field and uses the prompt as its
                // title, with a null prompt becoming an empty title.
                m_spinner.m_parentList = this;
                m_spinner.m_title = ( m_sPrompt == null ? "" : m_sPrompt );
                // Spinner mode has no search box, so the contains filter text is set to empty
                // here.
                m_dataSet.setContainsFilterText("");

                ( (TextView) m_layout.findViewById(R.id.label)).setText(Utils.configurePrompt(m_sPrompt));

                // In spinner mode the add button is added by code and only when a repeating
                // sequence exists; it then opens that sequence for a new entry.
                if (m_repeatingSequence != null) {
                    View buttonView = ((AndroidAirMobilityForm) m_form).getLayoutInflater().inflate(R.layout.am_rs_add_button, null);
                    ((LinearLayout)m_layout.findViewById(R.id.control_layout)).addView(buttonView);
                    ((Button)buttonView.findViewById(R.id.am_rs_add_button)).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            m_repeatingSequence.prepareAdd();
                            m_repeatingSequence.show();
                        }
                    });
                }
            } else {
                // -1 marks that nothing is selected yet in the freshly built list view.
                m_iCurrentIndex = -1;
                m_layout = ((AndroidAirMobilityForm) m_form).createControlContainer();
                ((AmControlContainer)m_layout).setInnerView(((AndroidAirMobilityForm) m_form).getLayoutInflater(),
                        m_IsActionList ? R.layout.am_searchable_list : R.layout.am_stacked_indexed_list );

                ( (TextView) m_layout.findViewById(R.id.label)).setText(Utils.configurePrompt(m_sPrompt));

                // Form lists never show the info checkbox, because tapping their rows launches
                // forms instead of setting a value.
                CheckBox infoCheck = ((CheckBox) m_layout.findViewById(R.id.item_info_check));
                if (infoCheck != null) {
                    if (m_isFormList) {
                        infoCheck.setVisibility(View.GONE);
                    } else {
                        infoCheck.setVisibility(m_showInfoButton ? View.VISIBLE : View.GONE);
                    }
                    infoCheck.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            onInfoClick(v);
                        }
                    });
                }
                // The update button is shown only when there is command text, and that text
                // becomes its label; the add button below works the same way.
                Button updateButton = ((Button) m_layout.findViewById(R.id.update_list_button));
                if (updateButton != null) {
                    if (StringUtils.isEmpty(m_updateCommand)) {
                        updateButton.setVisibility(View.GONE);
                    } else {
                        updateButton.setVisibility(View.VISIBLE);
                        updateButton.setText(m_updateCommand);
                    }
                    updateButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            onUpdateClick(v);
                        }
                    });
                }

                Button addButton = ((Button) m_layout.findViewById(R.id.addto_list_button));
                if (addButton != null) {
                    if (StringUtils.isEmpty(m_addCommand)) {
                        addButton.setVisibility(View.GONE);
                    } else {
                        addButton.setVisibility(View.VISIBLE);
                        addButton.setText(m_addCommand);
                    }
                    addButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            onAddClick(v);
                        }
                    });
                }

                // With incremental search on, the panel is shown here, and the type spinner
                // appears only when initialize found tag types.
                if (supportsIncrementalSearch()) {
                    m_searchLayout = m_layout.findViewById(R.id.inc_search_layout);
                    m_searchLayout.setVisibility(View.VISIBLE);
                    if (m_incSearchTypeList != null && !m_incSearchTypeList.isEmpty()) {
                        m_incSearchSpinner = (Spinner) m_searchLayout.findViewById(R.id.inc_search_spinner);
                        m_incSearchSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                                // Picking a search type: an empty type string becomes a null tag
                                // type; the search text is cleared; the parallel numeric flag
                                // switches between a number keyboard and a text keyboard.
                                String newType = (String) m_incSearchTypeList.elementAt(pos);
                                m_dataSet.setDataTagType(StringUtils.isEmpty(newType) ? null : newType);
                                m_incSearchText.setText("");
                                boolean numericType = (Boolean) m_incSearchNumericList.get(pos);
                                m_incSearchText.setInputType(numericType ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT);
                            }

                            public void onNothingSelected(AdapterView<?> parentView) {
                            }
                        });

                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(((AndroidAirMobilityForm) m_form).getContext(),
                                android.R.layout.simple_spinner_item, m_incSearchLabelList);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        m_incSearchSpinner.setAdapter(adapter);
                        m_incSearchSpinner.setVisibility(View.VISIBLE);
                    }
                    m_incSearchText = (EditText) m_searchLayout.findViewById(R.id.inc_search_text);
                    m_incSearchText.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    // The placeholder is written and selected, so the first keystroke replaces it.
                    m_incSearchText.setText(m_sInitialSearchText);
                    m_incSearchText.selectAll();
                    // Tapping the box while it still shows the placeholder empties it.
                    m_incSearchText.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            if (m_incSearchText.getText().toString().trim().equals(m_sInitialSearchText)) {
                                m_incSearchText.setText("");
                            }
                        }
                    });
                    m_incSearchText.addTextChangedListener(new TextWatcher() {
                        public void afterTextChanged(Editable s) {
                        }

                        public void beforeTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        // Trims the text and treats empty text or the placeholder as null; filters
                        // are refreshed and the list rebuilt only when setStartingText returns
                        // true. For example, "  Search text " trims to the placeholder, so no
                        // starting text is applied.
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            String text = m_incSearchText.getText().toString().trim();
                            // empty text or the placeholder text means no starting-text filter
                            if (StringUtils.isEmpty(text) || text.equals(m_sInitialSearchText)) text = null;
                            if (m_dataSet.setStartingText(text)) {
                                m_dataSet.refreshFilters();
                                // The watcher can fire after exitForm has cleared the layout, so
                                // the list is rebuilt only while a layout exists.
                                if (m_layout != null) populateList();
                            }
                        }
                    });
                    // The clear button only empties a non-empty box; the resulting text change
                    // reaches the watcher above, which removes the starting-text filter.
                    m_clearSearchButton = (Button) m_searchLayout.findViewById(R.id.inc_search_clear_button);
                    m_clearSearchButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            if (m_incSearchText != null) {
                                String t = m_incSearchText.getText().toString().trim();
                                if (t.length() > 0) {
                                    m_incSearchText.setText("");
                                }
                            }
                        }
                    });
                }
                // Stand-alone groups get the scrolling list view; groups embedded in a larger page
                // use the non-scrolling variant.
                if (((AndroidAirMobilityFieldGroup) getGroup()).isStandAlone()) {
                    m_listView = (ListView) m_layout.findViewById(R.id.list_view);
                } else {
                    m_listView = (ListView) m_layout.findViewById(R.id.non_scroll_list_view);
                }
                m_listView.setItemsCanFocus(false);
                // Single-choice mode lets setItemChecked mark exactly one row and lets enterField
                // read the checked position.
                m_listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

                // Only some layouts contain this box; when present, each edit restarts the
                // debounce timer.
                m_searchTextField = (TextView) m_layout.findViewById(R.id.search_text);
                if (m_searchTextField != null)
                    m_searchTextField.addTextChangedListener(new TextWatcher() {
                        public void afterTextChanged(Editable s) {
                            startSearchTimer();
                        }

                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }
                    });

                // Form-list rows are IconTwoLineListItem objects; tapping one launches that form
                // with its task id, and any other row object is ignored.
                if (m_isFormList) {
                    m_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                            Object obj = parent.getItemAtPosition(position);
                            if (obj instanceof IconTwoLineListItem) {
                                IconTwoLineListItem listItem = (IconTwoLineListItem) obj;
                                MainActivity.launchForm(((AndroidAirMobilityForm) getForm()).getActivity(),
                                        Long.toString(listItem.Id), listItem.TaskId, ((AndroidAirMobilityForm) m_form).getContext());
                            }
                        }
                    });
                } else {
                    // Kept so the listener below can pass the field itself to updateAllFields,
                    // since this inside the listener is the listener.
                    final AndroidIndexedListAirMobilityField field = this;
                    m_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                            ListItem listItem = m_dataSet.getListItem(position);
                            // Rows map to data set items by position. An item with an action goes
                            // to HomeActivity.takeAction, which receives its action id twice;
                            // otherwise the item's value becomes the field value.
                            if (listItem != null && !StringUtils.isEmpty(listItem.m_Action)) {
                                HomeActivity.takeAction(((AndroidAirMobilityForm) m_form).getActivity(),
                                        listItem.m_Action, listItem.m_ActionId, listItem.m_TaskId, listItem.m_ActionId, "", "");
                            } else {
                                setValue(m_dataSet.getListItem(position).getValue());
                                fieldChanged();

                                // The info value is read again after the new value is set, so it
                                // follows the new selection when the box is checked.
                                CheckBox infoCheckBox = ((CheckBox) m_layout.findViewById(R.id.item_info_check));
                                if (infoCheckBox != null && infoCheckBox.isChecked()) {
                                    m_FieldInfo = getValue();
                                } else {
                                    m_FieldInfo = null;
                                }

                                ((AndroidAirMobilityForm) m_form).updateAllFields(field);
                                // Focus goes back to the list after updateAllFields has refreshed
                                // the form.
                                m_listView.requestFocus();
                            }
                        }
                    });
                }
            }
        }
        return m_layout;
    }

    /**
     * Applies the text as the contains filter and rebuilds the list; after exitForm has cleared
     * the search field it does nothing. Java monitors are reentrant, so calling it from the timer,
     * which already holds the lock, is fine.
     */
    public void doSearch(String s) {
        synchronized(lock) {
            if (m_searchTextField != null) {
                setContainsFilterText(s);
                populateList();
            }
        }
    }

    /**
     * Debounces search: each edit terminates the previous timer and starts a new one built with
     * MILLISECOND_UNIT and 1000, so a burst of typing such as "a", "ab", "abc" ends in one search
     * for "abc". The callback terminates its own timer, then reads the current text under the
     * lock.
     */
    public synchronized void startSearchTimer() {
        if (m_timer != null) {
            m_timer.terminate();
        }
        m_timer = new Timer(Timer.MILLISECOND_UNIT, 1000) {
            @Override
            protected void doProcess()
                {
                    terminate();
                    synchronized(lock)
                    {
                        if (m_searchTextField != null) {
                            String searchText = m_searchTextField.getText().toString();
                            doSearch(searchText);
                        }
                    }
            }
        };
        m_timer.start();
    }

    /**
     * Stops any pending timed search; the timer reference is kept.
     */
    public synchronized void killTimer() {
        if (m_timer != null) {
            m_timer.terminate();
        }
    }

    /**
     * Starts ReloadFormActivity inside this app's package, passing the form id, reload url,
     * preserve and group keys, this field's key and current value, and the group title. The wait
     * title comes from the reloadWaitTitle attribute, or the contacting_server string when that is
     * empty.
     */
    public void reloadForm(String url, String preserve, String displayGroupKey) {
        String waitTitle = getAttribute("reloadWaitTitle");
        if (StringUtils.isEmpty(waitTitle)) {
            waitTitle = CustomApplication.getAppContext().getString(R.string.contacting_server);
        }
        AndroidAirMobilityForm currentForm = (AndroidAirMobilityForm) m_form;
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setComponent(new ComponentName(currentForm.getActivity().getPackageName(), ReloadFormActivity.class.getName()));
        intent.putExtra("waitTitle", waitTitle);
        intent.putExtra("formId", currentForm.getId());
        intent.putExtra("url", url);
        intent.putExtra("preserve", preserve);
        intent.putExtra("displayGroupKey", displayGroupKey);
        intent.putExtra("reloadFieldKey", getKey());
        intent.putExtra("reloadValue", getValue());
        intent.putExtra("groupTitle", getGroup().getGroupTitle());
        ((AndroidAirMobilityForm) currentForm).getActivity().startActivity(intent);

    }

    /**
     * Called when the field is entered (current moves to field).
     */
    public void enterField() {
        // Applies the default value only when a list view exists and no row is checked (a negative
        // position); in spinner mode m_listView is null, so nothing happens.
        super.enterField();
        if (m_listView != null && m_listView.getCheckedItemPosition() < 0) {
            setValueToDefault();
        }
    }

    public void exitField() {
        super.exitField();
    }
    /**
     * Ok, now everything is loaded so do any work that might be needed.
     */
    public void launchForm() {
        // Fills the list once the form has finished loading.
        super.launchForm();
        populateList();
    }

    /**
     * Called when the form is no longer current (ie between launch and exit).
     */
    public void exitForm() {
        // Under the lock, clears the data set filters and drops every view reference and the
        // adapter, so the next getView builds fresh views; m_spinner and m_useSpinner are kept.
        synchronized(lock) {
            super.exitForm();

            m_dataSet.clearFilters();

            m_layout = null;
            m_listView = null;
            m_searchLayout = null;
            m_incSearchText = null;
            m_incSearchSpinner = null;
            m_clearSearchButton = null;
            m_searchTextField = null;
            m_FieldInfo = null;
            popupListAdapter = null;
        }
    }

    /**
     * Stores a HashMap under a key made from template id and field id, for example
     * "field_data_7_42" for template 7 and field 42, so several fields can share one Bundle. Data
     * set entries are written only when non-empty or non-null.
     */
    @Override
    public void saveState(Bundle outState) {
        HashMap data = new HashMap();
        data.put("lastReload", getLastReloadValue());
        data.put("searchText", getSearchText());
        data.put("currentIndex", getCurrentIndex());

        if (m_dataSet != null) {
            if (!StringUtils.isEmpty(m_dataSet.getDefaultKey())) {
                data.put("dataSetDefaultKey", m_dataSet.getDefaultKey());
            }
            if (m_dataSet.getCommandList() != null) {
                data.put("dataSetCommandList", m_dataSet.getCommandList());
            }
            if (m_dataSet.getFilterList() != null) {
                data.put("dataSetFilterList", m_dataSet.getFilterList());
            }
            if (!StringUtils.isEmpty(m_dataSet.getCurrentKey())) {
                data.put("dataSetCurrentKey", m_dataSet.getCurrentKey());
            }
            // Always stored, but filled only for form lists: one Boolean per data set item, in
            // order, so restoreState can match them by index.
            Vector requirements = new Vector();
            if (m_isFormList) {
                for (int count = 0; count < m_dataSet.size(); count++) {
                    requirements.add(m_dataSet.getListItem(count).m_wasSubmitted);
                }
            }
            data.put("dataSetRequirements", requirements);
        }

        outState.putSerializable("field_data_" + getTemplateId() + "_" + getId(), data);
    }

    @Override
    public void restoreState(Bundle inState) {
        HashMap data = null;
        try {
            data = (HashMap) inState.getSerializable("field_data_" + getTemplateId() + "_" + getId());
        } catch(Throwable t) {
            ACRA.getErrorReporter().handleSilentException(t);
        }

        if (data != null) {
            setLastReloadValue((String) data.get("lastReload"));
            setSearchText((String) data.get("searchText"));
            setCurrentIndex((Integer) data.get("currentIndex"));

            if (m_dataSet != null) {
                if (data.containsKey("dataSetDefaultKey")) {
                    m_dataSet.setDefaultKey((String) data.get("dataSetDefaultKey"));
                }
                if (data.containsKey("dataSetCommandList")) {
                    m_dataSet.setCommandList(Utils.makeVector(data.get("dataSetCommandList")));
                }
                if (data.containsKey("dataSetFilterList")) {
                    m_dataSet.setFilterList(Utils.makeVector(data.get("dataSetFilterList")));
                }
                if (data.containsKey("dataSetCurrentKey")) {
                    m_dataSet.setCurrentKey(m_form.getApplication(), (String) data.get("dataSetCurrentKey"));
                }
                if (data.containsKey("dataSetRequirements")) {
                    Vector boolList = Utils.makeVector(data.get("dataSetRequirements"));
                    if (boolList != null) {
                        // Restores only up to the shorter of the two lengths; for example, 5 items
                        // with 3 saved flags restores the first 3.
                        for (int count = 0; count < m_dataSet.size() && count < boolList.size(); count++) {
                            m_dataSet.getListItem(count).m_wasSubmitted = (Boolean) boolList.get(count);
                        }
                    }
                }
                // The list is rebuilt only when both the saved map and the data set exist.
                populateList();
            }
        }

    }

    /**
     * Called once the field is all loaded (when meta-data has been set).  Can be used to test or use these attributes.
     */
     public void initialize() {
        // Must run before the first getView, because the add, update and info settings read here
        // decide the display mode.
        m_showInfoButton = this.getBooleanAttribute("infoButton", false);
        m_updateCommand = getAttribute("updateCommand");
        // allowAdd true gives the localized add label; anything else leaves null, which hides the
        // add button.
        m_addCommand = StringUtils.getBooleanValue(getAttribute("allowAdd")) ? CustomApplication.getAppContext().getString(R.string.add) : null;
        // if supported, start up the incremental search filter
        if (supportsIncrementalSearch()) {
            Hashtable filterParams = new Hashtable();
            filterParams.put("type", "startsWith");
            m_dataSet.addListFilter(new AndroidStartsWithListFilter(filterParams));
        }
        m_dataSet.addListFilter(CustomApplication.getAmApplication().getClientFactory().createShowHideListFilter());
        m_dataSet.addListFilter(CustomApplication.getAmApplication().getClientFactory().createContainsListFilter());
        if (m_hasTasksToComplete)
            m_dataSet.addListFilter(CustomApplication.getAmApplication().getClientFactory().createCompletedTaskListFilter());

        String textSize = getAttribute("androidTextSize");
        // A value that is not a number makes Float.valueOf throw NumberFormatException out of
        // initialize.
        if(!StringUtils.isEmpty(textSize))
            m_textSizeFloat = Float.valueOf(textSize).floatValue();

        // process the incremental search data tag attributes
        String tagTypes = getAttribute("incrementalSearchDataTagTypes");
        // The three attributes are used only when all are non-empty. They are pipe-separated and
        // read in parallel, with the count set by the types; for example "sku|qty", "SKU|Qty",
        // "false|true" gives a numeric keyboard only for the second type. The label and numeric
        // lists need at least as many entries as the types, or indexing throws.
        if (!StringUtils.isEmpty(tagTypes)) {
            String tagLabels = getAttribute("incrementalSearchDataTagLabels");
            if (!StringUtils.isEmpty(tagLabels)) {
                String tagNumeric = getAttribute("incrementalSearchDataTagNumeric");
                if (!StringUtils.isEmpty(tagNumeric)) {
                    String[] typeArray = tagTypes.split("\\|");
                    String[] labelArray = tagLabels.split("\\|");
                    String[] numericArray = tagNumeric.split("\\|");
                    for (int count = 0; count < typeArray.length; count++) {
                        m_incSearchTypeList.add(typeArray[count]);
                        m_incSearchLabelList.add(labelArray[count]);
                        // Only "true", ignoring case and spaces, counts as numeric.
                        boolean bNumeric = (numericArray[count] != null && numericArray[count].trim().equalsIgnoreCase("true"));
                        m_incSearchNumericList.add((Boolean)bNumeric);
                    }
                }
            }
        }

        // The base initialize runs last, after the filters and attribute lists are in place.
        super.initialize();
    }

    @Override
    public int getCurrentIndexValue() {
        return m_iCurrentIndex;
    }

    @Override
    public void afterSelectChoiceSet() {
        super.afterSelectChoiceSet();
        m_bKeepDisplayingSearch = false;
    }

    /**
     * Null when there is no incremental search box, as in spinner mode or after exitForm.
     */
    public String getSearchText() {
        return m_incSearchText != null ? m_incSearchText.getText().toString().trim() : null;
    }

    /**
     * Null becomes empty text; the text change runs the search watcher, which re-applies the
     * filter.
     */
    public void setSearchText(String searchText) {
        if (m_incSearchText != null) {
            m_incSearchText.setText(searchText == null ? "" : searchText);
        }
    }

    /**
     * getView guarantees m_spinner exists. The first call creates the adapter and selection
     * listener; later calls refill the same adapter on the UI thread. setValue(getValue())
     * re-applies the current value so the selection matches the new contents.
     */
    public void populateSpinner()
    {
        // trigger the view
        getView();

        final List displayList = ((AndroidListFieldDataSet)m_dataSet).getArrayList();
        // Counts the rows actually handed to the spinner.
        m_ItemCount = displayList.size();

        if (popupListAdapter != null) {
            ((AndroidAirMobilityForm)m_form).getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    popupListAdapter.clear();
                    popupListAdapter.addAll(displayList);
                    popupListAdapter.notifyDataSetChanged();
                    setValue(getValue()); // restore value

                }
            });
        } else {

            popupListAdapter = new ArrayAdapter<String>(((AndroidAirMobilityForm) m_form).getContext(), R.layout.variable_height_single_select, displayList);
            popupListAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            m_spinner.setAdapter(popupListAdapter, new SingleSelectSpinner.SingleSelectSpinnerListener() {
                // Maps the position to a data set item. With no action, its value is taken. The
                // "changeId" action asks for confirmation, and on yes switches the client
                // identifier and refreshes. Any other action goes to HomeActivity. updateAllFields
                // runs in every case, before the dialog is answered.
                public void onItemSelected(int position, String itemText) {
                    // take action on the new value we just got
                    if (m_dataSet != null) {
                        final ListItem listItem = m_dataSet.getListItem(position);
                        if (listItem != null) {
                            if (StringUtils.isEmpty(listItem.m_Action)) {
                                setValue(listItem.getValue());
                            } else if( listItem.m_Action.equals("changeId") ) {
                                new AlertDialog.Builder( ((AndroidAirMobilityForm) m_form).getContext() ).
                                     setMessage( CustomApplication.getAppContext().getString(R.string.switch_identity, listItem.getDisplayText()) ).
                                     setIcon(android.R.drawable.ic_dialog_alert).
                                     setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int whichButton){
                                                CustomApplication.getAmApplication().setClientIdentifier( listItem.m_ActionId );
                                                doRefresh();

                                     } }).
                                     setNegativeButton(R.string.no, null).
                                     show();
                            } else {
                                HomeActivity.takeAction(((AndroidAirMobilityForm) m_form).getActivity(),
                                        listItem.m_Action, listItem.m_ActionId, listItem.m_TaskId, listItem.m_ActionId, "", "");
                            }
                        }

                    }

                    ((AndroidAirMobilityForm)m_form).updateAllFields(AndroidIndexedListAirMobilityField.this );
                }
            });
            setValue(getValue()); // restore value
        }
    }

    /**
     * Removes stored last field values, then runs RetrieveFormsRunnable through a
     * RetrieveFormsHandler tied to the form's activity; completion arrives in
     * handleEndRetrieveForms.
     */
    public void doRefresh()
    {
        LastFieldValueStore storage = new LastFieldValueStore(CustomApplication.getAppContext());
        storage.removeLocalValues();
        RetrieveFormsHandler handler = new RetrieveFormsHandler(
             ((AndroidAirMobilityForm)m_form).getActivity(),
             new BackgroundHandlerCompletion() {
                public void CompletionHandler(boolean isFormsFound, String msg)
                {
                    handleEndRetrieveForms(isFormsFound, msg);
                }
            });
       final AndroidIndexedListAirMobilityField field = this;
       handler.begin( new RetrieveFormsRunnable( CustomApplication.getAppContext(),
                CustomApplication.getAmApplication(),
                field, handler) );
    }

    /**
     * Marks home content for refresh and, if a MainActivity instance exists, updates its menu on
     * its UI thread. When the manualSubmissions config value is "true", it runs a manual outbox
     * check; otherwise it starts the outbox service. Inbox processing and going home happen only
     * when forms were found; the location service starts either way.
     */
    public void handleEndRetrieveForms(boolean isFormsFound, String msg)
        {
            // set the flag to indicate that we should update UI
            HomeActivity.contentUpdate = true;

            final MainActivity mainActivity = MainActivity.getLastInstance();
            if( mainActivity != null )
            {
                // signal the activity to refresh its UI list
                mainActivity.runOnUiThread( new Runnable() {
                    public void run() {
                        mainActivity.updateMainMenu();
                    }
                } );
            }


            String manualString = CustomApplication.getAmApplication().getConfigValues().getValue(
                "manualSubmissions" );
            if( manualString != null && manualString.trim().equalsIgnoreCase( "true" ) )
                // manual submissions: run the outbox check manually
                MainActivity.doManualOutboxCheck(null, null);
            else
                // start up the outbox service
                OutboxService.startOutboxService( ((AndroidAirMobilityForm)m_form).getActivity() );

            if( isFormsFound )
            {
                InboxService.processManually( ((AndroidAirMobilityForm)m_form).getActivity() );
            }

            // start up the location service
            MainActivity.startLocationService(((AndroidAirMobilityForm)m_form).getActivity());

            if( isFormsFound )
                HomeActivity.goHome();
        }

    /**
     * Sets the contains text and refreshes the filters, without rebuilding the list; doSearch does
     * that next.
     */
    public void setContainsFilterText(String textValue) {
        m_dataSet.setContainsFilterText(textValue);
        m_dataSet.refreshFilters();
    }

    /**
     * Dispatches on the mode getView chose: spinner, form list, action list, or plain checked
     * list.
     */
    public void populateList()
    {
        // trigger the view
        getView();

        if (m_useSpinner ) {
            populateSpinner();
        } else if (m_isFormList) {
            // clear the counts
            m_ItemCount = 0;
            m_RequiredItemCount = 0;
            // manage the incremental search display for this list
            m_searchLayout = m_layout.findViewById(R.id.inc_search_layout);
            if (m_searchLayout != null) {
                m_searchLayout.setVisibility(View.GONE);
            }

            List<IconTwoLineListItem> itemList = new ArrayList<IconTwoLineListItem>();
            if (m_dataSet != null) {
                AirMobilityFormCollection formCollection = ((AndroidAirMobilityForm)m_form).getActivity().getAmApplication().getFormCollection();
                if (formCollection != null && !formCollection.isEmpty()) {
                    // loop through and find the form for which we have an available definition
                    for (int count = 0; count < m_dataSet.size(); count++) {
                        ListItem listItem = m_dataSet.getListItem(count);
                        String taskId = listItem.getTaskId();
                        long formNumber = LongUtils.tryParseLong(listItem.getValue(), 0L);
                        if (formNumber != 0) {
                            for (int innerCount = 0; innerCount < formCollection.size(); innerCount++) {
                                AirMobilityFormIndex availableForm = formCollection.getFormIndex(innerCount);
                                if (formNumber == availableForm.getId()) {
                                    m_ItemCount++;
                                    IconTwoLineListItem item = new IconTwoLineListItem(
                                            availableForm.getTitle(),
                                            "Form",
                                            false,
                                            IconUtils.FormCategoryToIconId(availableForm.getCategoryId()),
                                            availableForm.getId(),
                                            taskId,
                                            false,
                                            null);
                                    // An item is flagged and counted as required only if it is
                                    // required and not yet submitted; for example, 3 required
                                    // items with 1 submitted gives m_RequiredItemCount 2.
                                    item.IsRequired = listItem.m_isRequired && !listItem.m_wasSubmitted;
                                    if( listItem.m_isRequired && !listItem.m_wasSubmitted )
                                        m_RequiredItemCount++;
                                    itemList.add(item);
                                }
                            }
                        }
                    }
                }
            }

            // build the adapter and assign it
            IconTwoLineListAdapter listAdapter = new IconTwoLineListAdapter(((AndroidAirMobilityForm) m_form).getContext(), itemList);
            m_listView.setAdapter(listAdapter);
            m_listView.setDivider(null);
        } else if (m_IsActionList == true) {
            // The action list adapter wraps the current list's items; the adapter is set through a
            // main-looper post so it lands on the UI thread whoever calls.
            final ArrayList<ListItem> list = m_dataSet.getCurrentList().getItemArrayList();
            popupListAdapter = new ActionListItemAdapter(((AndroidAirMobilityForm) m_form).getContext(), list);

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    m_listView.setAdapter(popupListAdapter );
                }
            });

            // manage the incremental search display for this list
            m_searchLayout = m_layout.findViewById(R.id.inc_search_layout);
            if (m_searchLayout != null) {
                // The panel is shown when there are more than 12 rows, and the sticky flag then
                // keeps it shown; for example, 20 rows shows it, and filtering down to 3 rows
                // still leaves it visible.
                if (list.size() > 12 || m_bKeepDisplayingSearch ) {
                    m_searchLayout.setVisibility(View.VISIBLE);
                    m_bKeepDisplayingSearch = true;
                } else {
                    m_searchLayout.setVisibility(View.GONE);
                }
            }
        } else {
            // One display string per data set item, with CRLF turned into LF, so a row's position
            // matches its data set index in the click listener.
            m_ItemCount = 0;
            final List displayList = new ArrayList();
            if (m_dataSet != null) {
                for (int count = 0; count < m_dataSet.size(); count++) {
                    m_ItemCount++;
                    displayList.add( StringUtils.strReplace( m_dataSet.getListItem(count).getDisplayText(), "\r\n", "\n" ) );
                }
            }


            // Each row uses the item's m_color, written as a hex string without "#" (for example
            // "FF0000" becomes "#FF0000"), or else the app text color. A value Color.parseColor
            // cannot read throws IllegalArgumentException, and the row layout's root must be an
            // AppCompatCheckedTextView.
            popupListAdapter = new ArrayAdapter<String>(((AndroidAirMobilityForm) m_form).getContext(), R.layout.variable_height_single_select, displayList) {
                @Override
                public View getView(int position, View converView, ViewGroup parent) {
                    AppCompatCheckedTextView view = (AppCompatCheckedTextView)super.getView(position, converView, parent);
                    ListItem item = m_dataSet.getListItem(position);
                    int defaultColor = CustomApplication.getAmApplication().getConfigValues().appTextColor();
                    int textColor = item != null && !StringUtils.isEmpty(item.m_color)
                        ? Color.parseColor("#" + item.m_color) : defaultColor;
                    view.setTextColor(textColor);
                    return view;
                }
            };

            // Posted to the main looper so the adapter is set on the UI thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    m_listView.setAdapter(popupListAdapter);
                }
            });
            // manage the incremental search display for this list
            m_searchLayout = m_layout.findViewById(R.id.inc_search_layout);
            if (m_searchLayout != null) {
                if (displayList.size() > 12 || m_bKeepDisplayingSearch ) {
                    m_searchLayout.setVisibility(View.VISIBLE);
                    m_bKeepDisplayingSearch = true;
                } else {
                    m_searchLayout.setVisibility(View.GONE);
                }
            }


        }
    }

    /**
     * After the base handling, refreshes the page subtitle when this field carries a global value
     * key.
     */
    public void fieldChanged() {
        super.fieldChanged();
        if (!StringUtils.isEmpty(m_GlobalValueIdKey))
            FormsManager.SetGlobalKeyPageSubtitle(((AndroidAirMobilityForm)m_form).getActivity());
    }

    /**
     * Stores the index, then checks that row in the list view and selects it in the spinner,
     * whichever exists.
     */
    public void setCurrentIndexValue( int iIndex ) {
        m_iCurrentIndex = iIndex;
        if (m_listView != null)
            m_listView.setItemChecked(iIndex, true);
        if (m_spinner != null)
            m_spinner.setSelectedItem(iIndex);
    }

    /**
     * Looks up the item at the current index and shows its info, or the no_information text when
     * empty, in a message titled item_detail.
     */
    public void showAdditionalInfo()
    {
        ListItem listItem = m_dataSet.getListItem(getCurrentIndexValue());
        String info = listItem.getInfo();
        if (StringUtils.isEmpty(info))
            info = CustomApplication.getAppContext().getString(R.string.no_information);
        m_form.displayMessage(CustomApplication.getAppContext().getString(R.string.item_detail), info, null);
    }

    /**
     * Whittling is not supported by this field; the adder does nothing and the getter below
     * returns null.
     */
    public void addToWhittleValueList(String newValue) {} // N/A

    public Vector getWhittledValueList() { return null; } // N/A

    /**
     * Plain accessors used by saveState and restoreState; unlike setCurrentIndexValue,
     * setCurrentIndex does not touch any view.
     */
    public int getCurrentIndex() {return m_iCurrentIndex; }

    public void setCurrentIndex(int val) {m_iCurrentIndex = val; }
}
