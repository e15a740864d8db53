/*
 * Android list-selection form field that shows its data set either as a popup spinner inside a
 * labelled container (stacked) or as a single-choice checked ListView. getView builds widgets
 * lazily, populateList binds the data set's display strings to whichever widget exists, and a
 * selection sets m_selectedListItem or calls setValue before the form updates all fields. Spinner
 * items carrying an action either confirm and switch client identity, then clear stored values and
 * re-retrieve forms, or hand the action to HomeActivity. saveState and restoreState carry data-set
 * keys, command and filter lists and appended commands through a Bundle, and exitForm drops all
 * widget references.
 */
package com.lorvafen.airmobility.client.android.field;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.AndroidAirMobilityApplication;
import com.lorvafen.airmobility.client.android.AndroidAirMobilityForm;
import com.lorvafen.airmobility.client.android.CustomApplication;
import com.lorvafen.airmobility.client.android.activity.HomeActivity;
import com.lorvafen.airmobility.client.android.activity.MainActivity;
import com.lorvafen.airmobility.client.android.background.BackgroundHandlerCompletion;
import com.lorvafen.airmobility.client.android.background.RetrieveFormsHandler;
import com.lorvafen.airmobility.client.android.background.RetrieveFormsRunnable;
import com.lorvafen.airmobility.client.android.list.AndroidListFieldDataSet;
import com.lorvafen.airmobility.client.android.service.InboxService;
import com.lorvafen.airmobility.client.android.service.OutboxService;
import com.lorvafen.airmobility.client.android.storage.LastFieldValueStore;
import com.lorvafen.airmobility.client.android.ui.AmControlContainer;
import com.lorvafen.airmobility.client.android.ui.SingleSelectSpinner;
import com.lorvafen.airmobility.client.android.utils.Utils;
import com.lorvafen.airmobility.client.field.AirMobilityField;
import com.lorvafen.airmobility.client.field.ListAirMobilityField;
import com.lorvafen.airmobility.client.form.AirMobilityForm;
import com.lorvafen.airmobility.client.form.FormInitListener;
import com.lorvafen.airmobility.client.list.ListItem;
import com.lorvafen.airmobility.client.list.PopulatableList;
import com.lorvafen.airmobility.client.utils.StringUtils;

import java.util.HashMap;
import java.util.List;

import org.acra.ACRA;

public class AndroidListAirMobilityField extends ListAirMobilityField implements AndroidAirMobilityField, FormInitListener, PopulatableList
{
    protected View m_layout;

    protected ListView m_listView;

    protected SingleSelectSpinner m_spinner;

    /**
     * Text size from the androidTextSize attribute, parsed in initialize; null keeps the layout's
     * size. Only the non-stacked ListView rows apply it.
     */
    protected Float m_textSizeFloat;

    private  List<String> popupListContents;
    /**
     * Adapter of the stacked spinner, created on the first populateList and reused on later ones
     * until exitForm clears it.
     */
    private ArrayAdapter<String> popupListAdapter;

    /**
     * FormInitListener callback run before the form initializes; points the form at the
     * application context.
     */
    public void beforeInitialize(AirMobilityForm form)
    {
        ((AndroidAirMobilityForm) form).setContext(CustomApplication.getAppContext());
    }

    public AndroidListAirMobilityField(long templateId, long id, String name, boolean inflateNewView, String prompt)
    {
        super(templateId, id, name, inflateNewView, prompt);
    }

    @Override
    protected void updateUiListValue(int listIndex, String text)
    {
        if ( m_listView != null )
        {
            ArrayAdapter<String> listViewAdapter = (ArrayAdapter<String>) m_listView.getAdapter();

            String listItem = listViewAdapter.getItem(listIndex);
            listViewAdapter.remove(listItem);
            listViewAdapter.insert(text, listIndex);

            TextView textView = (TextView) m_listView.findViewWithTag("lv_" + listIndex);
            if (textView != null)
                textView.setText(text);
        }
    }

    /**
     * Keyed on m_layout being null, so widgets are built once per form session and reused until
     * exitForm.
     */
    public synchronized View getView()
    {
        if (m_layout == null)
        {
            if (m_isStacked)
            {
                // Tablets get a separate stacked layout resource.
                int listResource = AndroidAirMobilityApplication.isTablet(((AndroidAirMobilityForm)m_form).getContext()) ? R.layout.am_tablet_stacked_list : R.layout.am_stacked_list;

                m_layout = ((AndroidAirMobilityForm) m_form).createControlContainer();

                ((AmControlContainer)m_layout).setInnerView(((AndroidAirMobilityForm) m_form).getLayoutInflater(), listResource);

                m_spinner = (SingleSelectSpinner)m_layout.findViewById(R.id.am_stacked_list_spinner);
                // The spinner keeps a back reference to this field and uses the prompt as its
                // title, or an empty string when the prompt is null.
                m_spinner.m_parentList = this;

                m_spinner.m_title = (m_sPrompt == null) ? "" : m_sPrompt;

                ((TextView)m_layout.findViewById(R.id.label)).setText(Utils.configurePrompt(m_sPrompt));

                // For a field in a repeating sequence an add button is appended to the control
                // layout; tapping it prepares a new entry and shows the sequence.
                if (m_repeatingSequence != null)
                {
                    View addButtonLayout = ((AndroidAirMobilityForm) m_form).getLayoutInflater().inflate(R.layout.am_rs_add_button, null);
                    LinearLayout controlLayout = (LinearLayout)m_layout.findViewById(R.id.control_layout);
                    controlLayout.addView(addButtonLayout);

                    Button addButton = (Button) addButtonLayout.findViewById(R.id.am_rs_add_button);
                    addButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            m_repeatingSequence.prepareAdd();
                            m_repeatingSequence.show();
                        }
                    });
                }
            }
            else
            {
                LayoutInflater inflater = ((AndroidAirMobilityForm) m_form).getLayoutInflater();
                m_layout = inflater.inflate(R.layout.am_single_choice_list, null);

                // A stand-alone group uses the scrolling list view; any other group uses the
                // non-scrolling list view from the same layout.
                if (((AndroidAirMobilityFieldGroup)getGroup()).isStandAlone())
                    m_listView = (ListView) m_layout.findViewById(R.id.list_view);
                else
                    m_listView = (ListView) m_layout.findViewById(R.id.non_scroll_list_view);

                m_listView.setItemsCanFocus(false);
                m_listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

                final AirMobilityField field = this;
                m_listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
                {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                    {
                        // The row position indexes straight into the data set, so the adapter
                        // order must match the data set's display list built in populateList.
                        m_selectedListItem = (ListItem)m_dataSet.getListItem(position);
                        ((AndroidAirMobilityForm)m_form).updateAllFields(field);
                        m_listView.requestFocus();
                    }
                });
            }
        }

        return m_layout;
    }

    /**
     * Runs when form retrieval finishes: flags the home screen for a content update, refreshes the
     * main menu on the UI thread if a main activity exists, then starts outbox processing, as a
     * manual check when the manualSubmissions config value trims to "true" in any case, otherwise
     * as the outbox service. When startInbox is true it also processes the inbox, and after the
     * location service is started it returns home. errorMessage is not read.
     */
    public void handleEndRetrieveForms(final boolean startInbox, String errorMessage)
    {
        HomeActivity.contentUpdate = true;

        final MainActivity mainActivity = MainActivity.getLastInstance();

        if (mainActivity != null)
        {
            mainActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    mainActivity.updateMainMenu();
                }
            });
        }

        String manualSubmissions = CustomApplication.getAmApplication().getConfigValues().getValue("manualSubmissions");

        if (manualSubmissions != null && manualSubmissions.trim().equalsIgnoreCase("true"))
        {
            MainActivity.doManualOutboxCheck(null, null);
        }
        else
        {
            OutboxService.startOutboxService(((AndroidAirMobilityForm)m_form).getActivity());
        }

        if (startInbox)
            InboxService.processManually(((AndroidAirMobilityForm)m_form).getActivity());

        // Make sure location service is running.
        MainActivity.startLocationService(((AndroidAirMobilityForm)m_form).getActivity());

        if (startInbox)
            HomeActivity.goHome();
    }

    // Clears stored field values and retrieves the forms again.
    public void doRefresh()
    {
        // Stored last-field values are removed before retrieval starts.
        LastFieldValueStore fieldValueStore = new
                LastFieldValueStore(CustomApplication.getAppContext());
        fieldValueStore.removeLocalValues();

        // The completion callback forwards the inbox flag and message to handleEndRetrieveForms;
        // this field and the handler are both handed to the runnable that does the retrieval.
        RetrieveFormsHandler retrieveFormsHandler = new RetrieveFormsHandler(((AndroidAirMobilityForm)this.m_form).getActivity(), new BackgroundHandlerCompletion()
        {
            @Override
            public void CompletionHandler(boolean b, String s)
            {
                handleEndRetrieveForms(b, s);
            }
        });
        retrieveFormsHandler.begin(new RetrieveFormsRunnable(CustomApplication.getAppContext(), CustomApplication.getAmApplication(), this, retrieveFormsHandler));
    }

    public void setContainsFilterText(final String filterText)
    {
        // Filters are refreshed right after the text is set, so the displayed items follow the new
        // filter text.
        m_dataSet.setContainsFilterText(filterText);
        m_dataSet.refreshFilters();
    };

    public void populateList()
    {
        // getView runs first so the spinner or list view exists before anything is bound.
        getView();
        final List<String> displayList = ((AndroidListFieldDataSet) m_dataSet).getArrayList();

        // m_ItemCount follows the filtered display list size on each population.
        m_ItemCount = displayList.size();

        if (m_isStacked)
        {
            // Once the adapter exists, later populations replace its contents on the UI thread,
            // then setValue(getValue()) reselects the current value among the new items.
            if (popupListAdapter != null)
            {
                ((AndroidAirMobilityForm)m_form).getActivity().runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        // reuse the popup instance
                        popupListAdapter.clear();
                        popupListAdapter.addAll(displayList);
                        popupListAdapter.notifyDataSetChanged();
                        setValue(getValue());
                    }
                });
            }
            else
            {
                // Action lists use a row layout without a checkbox.
                int resource = (m_IsActionList == true)?R.layout.variable_height_single_select_no_checkbox:R.layout.variable_height_single_select;
                popupListAdapter = new ArrayAdapter<String>(((AndroidAirMobilityForm)m_form).getContext(),
                                                        resource, displayList);
                popupListAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                m_spinner.setAdapter(popupListAdapter, new SingleSelectSpinner.SingleSelectSpinnerListener()
                {
                    // Plain items set the field value; items with an action leave the value
                    // unchanged. In every case all fields are updated after the item is handled,
                    // even when the data set or item is null.
                    public void onItemSelected(int index, String selectedValue)
                    {
                        if ( m_dataSet != null )
                        {
                            final ListItem selectedListItem = m_dataSet.getListItem(index);
                            if ( selectedListItem != null )
                            {
                                if ( StringUtils.isEmpty(selectedListItem.m_Action) )
                                {
                                    setValue(selectedListItem.getValue());
                                }
                                else
                                {
                                    // Ask before switching to another client identity
                                    if (selectedListItem.m_Action.equals("changeId")) {
                                        // Confirming sets the client identifier to the item's
                                        // action id and calls doRefresh; the negative button has
                                        // no listener and only closes the dialog.
                                        AlertDialog.Builder confirmation = new android.app.AlertDialog.Builder(((AndroidAirMobilityForm)m_form).getContext())
                                            .setMessage(CustomApplication.getAppContext().getString(R.string.switch_identity, selectedListItem.getDisplayText()))
                                            .setIcon(android.R.drawable.ic_dialog_alert)
                                            .setPositiveButton(R.string.yes, new android.content.DialogInterface.OnClickListener()
                                            {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which)
                                                {
                                                    CustomApplication.getAmApplication().setClientIdentifier(selectedListItem.m_ActionId);
                                                    doRefresh();
                                                }
                                            }).setNegativeButton(R.string.no, null);
                                        confirmation.show();
                                    }
                                    else
                                    {
                                        // Any other action is delegated to HomeActivity with the
                                        // item's action, action id and task id.
                                        HomeActivity.takeAction(((AndroidAirMobilityForm) m_form).getActivity(), selectedListItem.m_Action, selectedListItem.m_ActionId, selectedListItem.m_TaskId, selectedListItem.m_ActionId, null, "");
                                    }
                                }
                            }
                        }

                        ((AndroidAirMobilityForm)m_form).updateAllFields(AndroidListAirMobilityField.this);
                    }
                });

                // The first population selects the current value in the freshly bound spinner.
                setValue(getValue());
            }

        }
        else
        {
            // Non-stacked mode builds a new adapter on every population, and each row applies
            // m_textSizeFloat when it is set. The value is then reset to the default and a change
            // is reported.
            m_listView.setAdapter(new ArrayAdapter<String>(((AndroidAirMobilityForm) m_form).getContext(), android.R.layout.simple_list_item_checked, displayList) {
                public View getView(int position, View convertView, ViewGroup parent) {
                    View v = super.getView(position, convertView, parent);
                    TextView tv = (TextView) v;
                    if ( m_textSizeFloat != null )
                    {
                        tv.setTextSize(m_textSizeFloat.floatValue());
                    }
                    return v;
                }
            });

            setValueToDefault();
            fieldChanged();
        }
    }

    public void enterField()
    {
        super.enterField();

        // getCheckedItemPosition is negative when nothing is checked, so entering an unselected
        // list restores the default; stacked fields skip this because m_listView is null.
        if ( m_listView != null && m_listView.getCheckedItemPosition() < 0 )
        {
            setValueToDefault();
        }
    }

    /**
     * Filters, widget references, the popup adapter and the selection are all cleared so the next
     * getView and populateList rebuild from scratch.
     */
    public void exitForm()
    {
        super.exitForm();

        m_dataSet.clearFilters();

        m_layout = null;
        m_listView = null;
        m_spinner = null;
        m_dataSet.clearFilters();

        m_layout = null;
        m_listView = null;
        popupListAdapter = null;
        m_selectedListItem = null;
    }

    /**
     * Reads the map saved under field_data_<templateId>_<id>; if the read throws, the error goes
     * silently to ACRA and nothing is restored. Data-set values are restored only when their keys
     * are present, the current key last since it is set against the form's application, then the
     * list is repopulated. Appended commands are reapplied only when the stored table converts to
     * a non-null table.
     */
    public void restoreState(Bundle savedState)
    {
        HashMap hash = null;

        try
        {
            hash = (HashMap) savedState.getSerializable("field_data_" + getTemplateId() + "_" + getId());
        }
        catch (Throwable t)
        {
            ACRA.getErrorReporter().handleSilentException(t);
        }

        if (hash != null)
        {
            m_allowAdd = (Boolean) hash.get("allowAdd");

            if ( m_dataSet != null )
            {
                if ( hash.containsKey("dataSetDefaultKey") )
                {
                    m_dataSet.setDefaultKey((String) hash.get("dataSetDefaultKey"));
                }
                if ( hash.containsKey("dataSetCommandList") )
                {
                    m_dataSet.setCommandList(Utils.makeVector(hash.get("dataSetCommandList")));
                }
                if ( hash.containsKey("dataSetFilterList") )
                {
                    m_dataSet.setFilterList(Utils.makeVector(hash.get("dataSetFilterList")));
                }
                if ( hash.containsKey("dataSetCurrentKey") )
                {
                    m_dataSet.setCurrentKey(m_form.getApplication(), (String) hash.get("dataSetCurrentKey"));
                }

                populateList();
            }

            m_appendCommandTable = Utils.makeHashtable(hash.get("appendCommandTable"));

            if (m_appendCommandTable != null)
                applyAppendedCommands();
        }
    }

    public void saveState(Bundle outState)
    {
        // Keys match those read in restoreState; empty default and current keys and null lists are
        // left out, so restoring leaves those data-set values as they are.
        HashMap hash = new HashMap();

        hash.put("allowAdd", m_allowAdd);
        hash.put("appendCommandTable", m_appendCommandTable);

        if ( m_dataSet != null )
        {
            if (!StringUtils.isEmpty(m_dataSet.getDefaultKey()))
            {
                hash.put("dataSetDefaultKey", m_dataSet.getDefaultKey());
            }
            if ( m_dataSet.getCommandList() != null )
            {
                hash.put("dataSetCommandList", m_dataSet.getCommandList());
            }
            if ( m_dataSet.getFilterList() != null )
            {
                hash.put("dataSetFilterList", m_dataSet.getFilterList());
            }
            if ( StringUtils.isEmpty(m_dataSet.getCurrentKey()) == false )
            {
                hash.put("dataSetCurrentKey", m_dataSet.getCurrentKey());
            }
        }

        outState.putSerializable("field_data_" + getTemplateId() + "_" + getId(), hash);
    }

    public void initialize()
    {
        super.initialize();

        // When present, androidTextSize must parse as a float, since Float.valueOf throws
        // NumberFormatException otherwise.
        String value = getAttribute("androidTextSize");

        if (StringUtils.isEmpty(value) == false)
        {
            m_textSizeFloat = Float.valueOf(value);
        }

        // Show/hide and contains filters are added on every initialize; the completed-task filter
        // is added only when the field has tasks to complete.
        m_dataSet.addListFilter(CustomApplication.getAmApplication().getClientFactory().createShowHideListFilter());
        m_dataSet.addListFilter(CustomApplication.getAmApplication().getClientFactory().createContainsListFilter());

        if (m_hasTasksToComplete)
        {
            m_dataSet.addListFilter(CustomApplication.getAmApplication().getClientFactory().createCompletedTaskListFilter());
        }
    }

    /**
     * Selects by index in whichever widget the current mode built; before getView has run, nothing
     * happens.
     */
    public void setSelectedItem(int index)
    {
        if (m_isStacked)
        {
            if (m_spinner != null)
            {
                m_spinner.setSelectedItem(index);
            }
        }
        else
        {
            if (m_listView != null)
            {
                m_listView.setItemChecked(index, true);
            }
        }
    }
}
