/*
 * Android implementation of the shared form model: it shows the form's dialogs and groups through
 * the hosting FormActivity, keeps field views in step with data, and saves form state to local
 * stores. Field edits reach updateAllFields, which marks the form dirty; the timer started by
 * afterLaunch then saves the record while auto-save is enabled and submission is allowed. Every
 * save goes through saveRecordSync under one lock, which serialises saves with the timer shutdown
 * in endSaveDataTimer and with clearSavedRecord. Form and group state pass through a Bundle via
 * saveState and restoreState. A context must be set, through beforeInitialize or setContext,
 * before dialogs, inflation or stores are used.
 */
package com.lorvafen.airmobility.client.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.lorvafen.airmobility.client.AirMobilityApplication;
import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.activity.FormActivity;
import com.lorvafen.airmobility.client.android.activity.MainActivity;
import com.lorvafen.airmobility.client.android.background.BackgroundHandlerCompletion;
import com.lorvafen.airmobility.client.android.background.RetrieveFormsHandler;
import com.lorvafen.airmobility.client.android.background.RetrieveFormsRunnable;
import com.lorvafen.airmobility.client.android.field.AndroidAirMobilityField;
import com.lorvafen.airmobility.client.android.field.AndroidAirMobilityFieldGroup;
import com.lorvafen.airmobility.client.android.field.AndroidPhotoAirMobilityField;
import com.lorvafen.airmobility.client.android.field.AndroidSignatureAirMobilityField;
import com.lorvafen.airmobility.client.android.storage.LastFieldValueStore;
import com.lorvafen.airmobility.client.android.storage.PhotoStore;
import com.lorvafen.airmobility.client.android.storage.ResourceUsageStore;
import com.lorvafen.airmobility.client.android.storage.SavedRecordStore;
import com.lorvafen.airmobility.client.android.storage.WhittledValuesStore;
import com.lorvafen.airmobility.client.android.ui.AmControlContainer;
import com.lorvafen.airmobility.client.android.utils.Timer;
import com.lorvafen.airmobility.client.field.AirMobilityField;
import com.lorvafen.airmobility.client.field.DisplayAirMobilityField;
import com.lorvafen.airmobility.client.field.IndexedMultiListAirMobilityField;
import com.lorvafen.airmobility.client.form.AirMobilityCommand;
import com.lorvafen.airmobility.client.form.AirMobilityForm;
import com.lorvafen.airmobility.client.form.FormGlobalKeyData;
import com.lorvafen.airmobility.client.form.FormInitListener;
import com.lorvafen.airmobility.client.storage.ResourceUsageIndex;
import com.lorvafen.airmobility.client.utils.StringUtils;
import com.lorvafen.airmobility.client.utils.XMLUtils;

import java.util.ArrayList;
import java.util.Map;
import java.util.Vector;

import org.acra.ACRA;
import org.acra.ErrorReporter;

public class AndroidAirMobilityForm extends AirMobilityForm implements FormInitListener
{
    /**
     * Hosting activity; displayGroup and getActivity cast it to FormActivity, so it must be one
     * when those run.
     */
    protected Activity      m_activity;
    /**
     * Context used for dialogs, the layout inflater and every local store; beforeInitialize sets
     * it to the application context.
     */
    protected Context       m_context;

    /**
     * Dirty flag: set by updateAllFields and cleared by the timer after a save attempt or by exit.
     * It is volatile because the timer callback reads it while field updates write it.
     */
    protected volatile boolean m_needsSaving = false;
    /**
     * Auto-save switch checked on each timer tick; it starts off, so nothing is saved until
     * enableAutoSave(true) is called.
     */
    protected volatile boolean m_enableAutoSave = false;
    protected Timer         m_saveDataTimer;

    /**
     * Lock held for the whole of each save. A call that takes it without saving simply waits until
     * any save in progress has finished.
     */
    private Object savingMutex = new Object(); 

    public AndroidAirMobilityForm(AirMobilityApplication majApp, long formId, String taskId)
    {
        super(majApp, formId, taskId);
    }

    @Override
    public void xxxlog(String sMsg)
    {
        Log.d("AirMobilityForm", sMsg);
    }

    /**
     * Builds a Bundle of form state and stores it only when bComplete is true; with false the call
     * only takes and releases the lock. Optional keys are added only when they carry data, so a
     * reader must check for them before use.
     */
    private void saveRecordSync(boolean bComplete, boolean bAutoLoad, String sStatusField, String sStatusValue,
        boolean bDeleteSaveItems) throws Exception
    {
        synchronized(savingMutex)
        {
            //do the save synchronously when a save occurs.  It should never have to occur at the same time
            if (bComplete)
            {
                Bundle b = new Bundle();

                if (bAutoLoad)
                {
                    b.putBoolean("autoLoad", true);
                }

                int iGroupIndex = this.getCurrentGroupIndex();
                // A negative index means no current group, so the key is left out rather than
                // stored as an invalid index.
                if (iGroupIndex >= 0)
                {
                    b.putInt("groupIndex", iGroupIndex);
                }

                if ((m_saReloadParameters != null) && (m_saReloadParameters.length > 0))
                {
                    b.putStringArray("reloadParameters", m_saReloadParameters);
                }

                String sGlobalKeyData = FormsManager.CreateGlobalKeyValueString();
                if (!StringUtils.isEmpty(sGlobalKeyData))
                {
                    b.putString("globalKeyValuePairs", sGlobalKeyData);
                }

                // Group and field state goes into the same bundle as the reload metadata, so one
                // stored record can rebuild the whole form.
                saveState(b);

                SavedRecordStore srs = new SavedRecordStore(getContext());
                // The record key is the form uniquifier followed by the form id; for a uniquifier
                // "A" and id 42 the key is "A42".
                srs.saveFormData(FormsManager.getFormUniquifier() + Long.toString(getId()),
                    Long.toString(getId()), sStatusField, sStatusValue, bDeleteSaveItems, sGlobalKeyData, b);
            }
        }
    }

    /**
     * Always writes the record, because the first argument is true. The caller's bComplete reaches
     * the second parameter, so it only decides whether the bundle carries autoLoad.
     */
    public void saveRecord(boolean bComplete, String sStatusField, String sStatusValue,
        boolean bDeleteSaveItems) throws Exception
    {
        //do the save synchronously when a save occurs.  It should never have to occur at the same time
        saveRecordSync(true,  bComplete, sStatusField, sStatusValue, bDeleteSaveItems);
    }

    /**
     * The save call passes false, so it only waits for any save in progress. This keeps a save
     * that finishes late from rewriting the record after it has been cleared. Failures there are
     * ignored so the clearing still runs.
     */
    public void clearSavedRecord()
    {
        try
        {
            saveRecordSync(false, false, null, null, false);
        } catch (Throwable e)
        {
            // just being defensive
        }

        SavedRecordStore srs = new SavedRecordStore(getContext());
        // The record and its photos are removed by m_UniqueId, not by the uniquifier-plus-id key
        // that saveRecordSync writes under.
        srs.clearRecord(this.m_UniqueId);

        PhotoStore ps = new PhotoStore(getContext());
        ps.removePhotosForForm(this.m_UniqueId);
    }

    @Override
    public void enableAutoSave(boolean bEnable)
    {
        m_enableAutoSave = bEnable;
    }

    public void startSaveDataTimer()
    {
        // Stops any earlier timer first, so this form never drives two save timers at once.
        endSaveDataTimer();
        m_saveDataTimer = new Timer(Timer.SECOND_UNIT, 2)
        {
            @Override
            protected void doProcess()
            {
                // A tick saves only when auto-save is on, the form has changed since the last
                // attempt, and isAllowSubmit agrees. Otherwise the tick does nothing and the dirty
                // flag stays as it is.
                if (m_enableAutoSave && m_needsSaving)
                {
                    if (isAllowSubmit())
                    {
                        try
                        {
                            String sStatusField = getTitle();                            
                            String sStatusValue = FormsManager.getFormUniquifierTitle();
                            // The title is stored as the status field and the uniquifier title as
                            // the status value. The final true is passed through as
                            // bDeleteSaveItems.
                            saveRecord(false, sStatusField, sStatusValue, true);

                            // Cleared only after saveRecord returns, so a change made during the
                            // save may be lost, since the flag is cleared after the write.
                            m_needsSaving = false;
                        } catch (Throwable e)
                        {
                            Exception ex = new Exception("Failed to save data.", e);
                            // The failure is reported silently through ACRA; the user sees no
                            // dialog.
                            ACRA.getErrorReporter().handleSilentException(ex);

                            //if it failed, don't try again until the data
                            //changes.  Endlessly trying and failing doesn't help any.
                            m_needsSaving = false;                            
                        }
                    }
                }
            }
        };
        m_saveDataTimer.start();
    }

    public void endSaveDataTimer()
    {
        // Runs only when a timer exists and is still alive. Taking the save lock first lets a
        // running save finish before the timer is terminated.
        if ((m_saveDataTimer != null) && m_saveDataTimer.isAlive())
        {
            //wait for any save in progress before stopping the timer
            try
            {
                saveRecordSync(false, false, null, null, false);
            } catch (Throwable e)
            {
            }
            m_saveDataTimer.terminate();
        }
    }

    /**
     * Writes the start and end times, then asks each group to write its own state into the same
     * bundle. Every group must be an AndroidAirMobilityFieldGroup or the cast fails.
     */
    public void saveState(Bundle b)
    {
        b.putLong("formStartTime", m_iStartTime);
        b.putLong("formEndTime", m_iEndTime);

        for (int iIndex = 0; iIndex < m_fieldGroups.length; iIndex++)
        {
            AndroidAirMobilityFieldGroup fgTemp = (AndroidAirMobilityFieldGroup)this.getGroup(iIndex);
            fgTemp.saveState(b);
        }
    }

    /**
     * Mirrors saveState. The times are read only when their keys exist, so a bundle without them
     * leaves the current values in place. Groups are restored in index order.
     */
    public void restoreState(Bundle b)
    {
        if (b.containsKey("formStartTime"))
        {
            m_iStartTime = b.getLong("formStartTime");
        }

        if (b.containsKey("formEndTime"))
        {
            m_iEndTime = b.getLong("formEndTime");
        }

        for (int iIndex = 0; iIndex < m_fieldGroups.length; iIndex++)
        {
            AndroidAirMobilityFieldGroup fgTemp = (AndroidAirMobilityFieldGroup)this.getGroup(iIndex);
            fgTemp.restoreState(b);
        }
    }

    @Override
    public void updateAllFields(AirMobilityField fieldExclude)
    {
        // Any field update marks the form dirty, even before the early returns below.
        m_needsSaving = true;

        // A grouping number of 0 means the field belongs to no numbered group. Otherwise the
        // group's members are refreshed together, with the changed field as the source.
        if ((fieldExclude != null) && (fieldExclude.fieldGroupingNumber != 0))
        {
            fieldExclude.updateFieldGroup(fieldExclude,
                numberedFieldGroups.get(fieldExclude.fieldGroupingNumber));
        }

        if (m_fieldGroups == null)
        {
            return;
        }

        updateFieldsForChangedData(fieldExclude);

        if (m_fields == null)
        {
            return;
        }

        // For each field with a view: the control container refreshes its display, and the view is
        // hidden with GONE when the field or its group is hidden, so it takes no layout space.
        // Otherwise it is made visible.
        for (int iIndex = 0; iIndex < this.size(); iIndex++)
        {
            AirMobilityField fTemp = (AirMobilityField)this.getField(iIndex);
            View v = ((AndroidAirMobilityField)fTemp).getView();
            fTemp.getAttribute("promptIcon");
            if (v != null)
            {
                AmControlContainer acc = (AmControlContainer)v.findViewById(R.id.am_control_container);
                if (acc != null)
                {
                    acc.updateDisplay(fTemp);
                }

                if (fTemp.getGroup().isHidden() || fTemp.isHidden())
                {
                    v.setVisibility(View.GONE);
                } else
                {
                    v.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void displayError(String sMessage)
    {
        // Text before the first '|' becomes the title and the next part the message:
        // "Upload|Server busy" shows title "Upload" and message "Server busy". "Oops" has no '|',
        // so it shows the generic error title with the whole text as the message.
        String[] sa = StringUtils.split(sMessage, '|');
        displayError((sa.length > 1) ? sa[0] : CustomApplication.getAppContext().getString(R.string.error),
            (sa.length > 1) ? sa[1] : sMessage);
    }

    @Override
    public void displayError(String sTitle, String sMessage)
    {
        new AlertDialog.Builder(m_context).setIcon(android.R.drawable.ic_dialog_alert).setTitle(sTitle).setMessage(sMessage)
            .setPositiveButton(R.string.okay, null).show();
    }

    /**
     * Passes the saved id to every photo and signature field so they can mark their captures as
     * saved; other field types are skipped.
     */
    public void markPhotosSaved(Integer iSavedId)
    {
        for (int iIndex = 0; iIndex < m_fields.length; iIndex++)
        {
            if (m_fields[iIndex] instanceof AndroidPhotoAirMobilityField)
            {
                AndroidPhotoAirMobilityField af = (AndroidPhotoAirMobilityField)m_fields[iIndex];
                af.markPhotosSaved(iSavedId);
            } else if (m_fields[iIndex] instanceof AndroidSignatureAirMobilityField)
            {
                AndroidSignatureAirMobilityField asf = (AndroidSignatureAirMobilityField)m_fields[iIndex];
                asf.markSignaturesSaved(iSavedId);
            }
        }
    }    

    @Override
    public void setCurrentMasterListKey(String s, AirMobilityField fieldSource)
    {
        // The key is stored as ACRA custom data, so later crash reports show which master list key
        // was current.
        ErrorReporter er = ACRA.getErrorReporter();
        er.putCustomData("currentMasterListKey", s);

        super.setCurrentMasterListKey(s, fieldSource);
    }

    @Override
    public void afterLaunch(boolean bReset)
    {
        // On reset every non-null field goes back to its default before the groups and views are
        // refreshed.
        if (bReset) //if the user asked for a reset, set all the default values on load
        {
            for (int iIndex = 0; iIndex < m_fields.length; iIndex++)
            {
                AirMobilityField f = m_fields[iIndex];
                if (f != null)
                {
                    f.setValueToDefault(); // default fields on reset
                }
            }
        }

        // Each numbered group with members is refreshed once, with its first field as the source,
        // so linked fields agree on launch.
        for (Map.Entry<Integer, ArrayList<AirMobilityField>> pairs : numberedFieldGroups.entrySet())
        {
            ArrayList<AirMobilityField> fields = pairs.getValue();

            if ((fields != null) && (fields.size() > 0))
            {
                fields.get(0).updateFieldGroup(fields.get(0), fields);
            }
        }
        
        // This refresh also sets the dirty flag. The timer started next can therefore save on its
        // first eligible tick.
        updateAllFields(null);

        startSaveDataTimer();
    }

    @Override
    public void exit(boolean bClose)
    {
        // Stops the timer, waiting for any save in progress. The flag is then cleared so that no
        // later save of this form is attempted.
        super.exit(bClose);
        endSaveDataTimer();

        //no need to keep trying to save this form
        m_needsSaving = false;

        if ((bClose) && (m_activity != null))
        {
            m_activity.finish();
        }
    }

    public void displayMessage(String sMessageToDisplay)
    {
        new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.ic_dialog_info).setMessage(sMessageToDisplay)
            .setPositiveButton(R.string.okay, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                }
            }).show();
    }

    /**
     * Completion handler for the reload fetch. A failure shows the error. A success with a message
     * only shows that message. A success with no message closes this form and launches it again,
     * with the same form id in both id arguments.
     */
    public void handleReloadEndRetrieveForms(boolean bSuccessful, String sMessage)
    {
        if (!bSuccessful)
        {
            displayError(sMessage);
        } else if (!StringUtils.isEmpty(sMessage))
        {
            displayMessage(sMessage);
        } else
        {
            this.exit();

            MainActivity.launchFormActivity(getActivity(), Long.toString(m_iId), m_sTaskId,
                Long.toString(m_iId), null);
        }
    }

    /*
     * This should be executed before initialization and the calling of fieldsInitialized.
     * So set the form context here. 
     */
    @Override
    public void beforeInitialize(AirMobilityForm form)
    {
        // The form being initialised is given the application context, which may be a different
        // instance from this one.
        AndroidAirMobilityForm aform = (AndroidAirMobilityForm)form;
        aform.setContext(CustomApplication.getAppContext());
    }

    public void retrieveFormsForReload()
    {
        // Local last-field values are removed before the fetch starts.
        LastFieldValueStore lfvs = new LastFieldValueStore(CustomApplication.getAppContext());
        lfvs.removeLocalValues();

        // The handler calls back into handleReloadEndRetrieveForms when the background retrieval
        // finishes, and begin starts the runnable.
        RetrieveFormsHandler rfh = new RetrieveFormsHandler(getActivity(), new BackgroundHandlerCompletion()
        {
            @Override
            public void CompletionHandler(boolean bSuccessful, String sMessage)
            {
                handleReloadEndRetrieveForms(bSuccessful, sMessage);
            }
        });

        RetrieveFormsRunnable rfr = new RetrieveFormsRunnable(CustomApplication.getAppContext(),
            CustomApplication.getAmApplication(), this, rfh);

        rfh.begin(rfr);
    }

    @Override
    public void simpleReload(boolean bClearAll)
    {
        // The base reload runs first, then the forms are fetched again from the server.
        super.simpleReload(bClearAll);
        retrieveFormsForReload();        
    }

    @Override
    public void displayGroup(int iIndex)
    {
        ((FormActivity)m_activity).setContainerView((AndroidAirMobilityFieldGroup)this.getGroup(iIndex));
    }

    /**
     * Returns null when no context has been set.
     */
    public LayoutInflater getLayoutInflater()
    {
        if (m_context != null)
        {
            return (LayoutInflater)m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        } else
        {
            return null;
        }
    }

    /**
     * Requires a context, because getLayoutInflater returns null without one. The container is
     * inflated with no parent, so the caller must attach it.
     */
    public AmControlContainer createControlContainer()
    {
        return (AmControlContainer)getLayoutInflater().inflate(R.layout.am_control_container, null);
    }

    @Override
    protected void displayGroupAfterMessage(final int iDestGroup, String sMessage)
    {
        // The destination group is shown only after the user taps OK, not when the dialog opens.
        new AlertDialog.Builder(m_context).setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.form_message)
            .setMessage(sMessage).setPositiveButton(R.string.okay, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    showGroup(iDestGroup);
                }
            }).show();
    }

    @Override
    public String getVerifyDataDisplay()
    {
        // Builds the XML that the verify screen shows. When submissionDisplayCategories is set,
        // the listed categories decide the layout. Otherwise the top global key values are listed
        // first, then every visible field in order.
        StringBuffer sb = new StringBuffer();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        sb.append("<Display>");
        String sCategories = this.getAttribute("submissionDisplayCategories");
        if (!StringUtils.isEmpty(sCategories))
        {
            // The two attributes are matched by position. For categories "Site~Crew" and fields
            // "a|b~c", the header Site lists a, a separator and b, then the header Crew lists c.
            String[] saCategories = StringUtils.split(sCategories, '~');
            String[] saCategoryFields = StringUtils.split(this.getAttribute("submissionDisplayCategoryFields"), '~');
            for (int iIndex = 0; iIndex < saCategories.length; iIndex++)
            {
                sb.append("<Item type=\"separator\" />");
                sb.append("<Item type=\"separator\" />");
                sb.append("<Item type=\"text\" style=\"bold\" alignment=\"center\">");
                sb.append(saCategories[iIndex]);
                sb.append("</Item>");
                sb.append("<Item type=\"separator\" />");
                sb.append("<Item type=\"separator\" />");
                String[] saFields = StringUtils.split(saCategoryFields[iIndex], '|');
                for (int iFieldIndex = 0; iFieldIndex < saFields.length; iFieldIndex++)
                {
                    // Unknown keys add no item, but the separator after them is still appended.
                    AirMobilityField af = this.getFieldByKey(saFields[iFieldIndex]);
                    if (af != null)
                    {
                        sb.append(this.getFieldDisplay(af));
                    }

                    if (iFieldIndex < saFields.length - 1)
                    {
                        sb.append("<Item type=\"separator\" />");
                    }
                }
            }
        } else
        {
            // Each global key prompt and value is escaped for XML, and one separator closes the
            // block.
            ArrayList<FormGlobalKeyData> aGlobalKeyData = FormsManager.GetTopGlobalKeyValues();
            if ((aGlobalKeyData != null) && (aGlobalKeyData.size() > 0))
            {
                for (FormGlobalKeyData fgkd : aGlobalKeyData)
                {
                    sb.append("<Item type=\"text\" style=\"bolditalic\">");
                    sb.append(XMLUtils.formatXmlString(fgkd.prompt));
                    sb.append("</Item>");

                    sb.append("<Item type=\"text\" style=\"italic\" indent=\"15\">");
                    sb.append(XMLUtils.formatXmlString(fgkd.sValue));
                    sb.append("</Item>");
                }

                sb.append("<Item type=\"separator\" />");
            }

            Vector<String> vFields = new Vector<String>();
            for (int iIndex = 0; iIndex < m_fields.length; iIndex++)
            {
                AirMobilityField af = m_fields[iIndex];

                // Display-only fields, fields in hidden groups, fields in repeating groups, hidden
                // fields and fields with noSubmissionDisplay set to "true" are left out of the
                // list.
                if (af instanceof DisplayAirMobilityField)
                {
                    //do not add any fields of this type to this list, these are display only
                    continue;
                }

                if (af.getGroup().isHidden())
                {
                    //do not display groups that are marked as hidden
                    continue;
                }

                if (af.getGroup().getRepeatingSequence() != null)
                {
                    //repeating groups are ignored here. This logic will not work.                    
                    continue;
                } else if (af.isHidden())
                {
                    continue;
                }

                String sNoSubmissionDisplay = af.getAttribute("noSubmissionDisplay");
                if ((sNoSubmissionDisplay != null) && sNoSubmissionDisplay.equals("true"))
                {
                    continue;
                }

                vFields.addElement(getFieldDisplay(af));
            }

            // Null or empty entries are skipped. A separator follows each non-empty entry unless
            // it is the last element of the vector.
            for (int iIndex = 0; iIndex < vFields.size(); iIndex++)
            {
                if (!StringUtils.isEmpty((String)vFields.elementAt(iIndex)))
                {
                    sb.append((String)vFields.elementAt(iIndex));
                    if (iIndex < vFields.size() - 1)
                    {
                        sb.append("<Item type=\"separator\" />"); //we are adding multiple questions
                                                                  //put separators between.
                    }
                }
            }
        }

        sb.append("</Display>");
        return sb.toString();
    }

    /**
     * Returns null when both the prompt and the review value are empty. Otherwise it returns a
     * bold prompt item followed by one or more indented value items.
     */
    protected String getFieldDisplay(AirMobilityField af)
    {
        StringBuffer sb = new StringBuffer();
        String sPrompt = af.getPrompt();
        String sValue = af.getReviewValue();
        if (StringUtils.isEmpty(sPrompt) && StringUtils.isEmpty(sValue))
        {
            return null;
        }

        // With prompt "Qty" and display message "See note", the shown prompt is "Qty\nSee note".
        // With no prompt it is just "See note".
        if (!StringUtils.isEmpty(af.m_sDisplayMessage) && !StringUtils.isEmpty(sPrompt))
        {
            sPrompt += "\n";
        }

        // A display message follows the prompt, on its own line.
        if (!StringUtils.isEmpty(af.m_sDisplayMessage))
        {
            sPrompt = StringUtils.isEmpty(sPrompt) ? af.m_sDisplayMessage : sPrompt + af.m_sDisplayMessage;
        }

        if (StringUtils.isEmpty(sPrompt))
        {
            sPrompt = "(no prompt)";
        }
        String sVerifyDisplayPrompt = sPrompt;
        // A single trailing colon is dropped, so "Name:" shows as "Name". It is only stripped when
        // the colon ends the combined prompt.
        if (sVerifyDisplayPrompt != null && sVerifyDisplayPrompt.endsWith(":"))
        {
            sVerifyDisplayPrompt = sVerifyDisplayPrompt.substring(0, sVerifyDisplayPrompt.length()-1);
        }

        sb.append("<Item type=\"text\" style=\"bold\">");
        sb.append(XMLUtils.formatXmlString(sVerifyDisplayPrompt));
        sb.append("</Item>");

        // An empty value is shown as "--", so a prompt never appears without a value line.
        if (StringUtils.isEmpty(sValue))
        {
            sValue = "--";
        }

        // For indexed multi-list fields each ';'-separated choice gets its own indented line:
        // "red;blue" becomes two items.
        if (af instanceof IndexedMultiListAirMobilityField)
        {
            String[] sa = StringUtils.split(sValue, ';');
            for (int iIndex = 0; iIndex < sa.length; iIndex++)
            {
                sb.append("<Item type=\"text\" indent=\"15\">");
                sb.append(XMLUtils.formatXmlString(sa[iIndex]));
                sb.append("</Item>");
            }
        } else
        {
            sb.append("<Item type=\"text\" indent=\"15\">");
            sb.append(XMLUtils.formatXmlString(sValue));
            sb.append("</Item>");
        }
                
        return sb.toString();
    }

    @Override
    public void displayMessage(String sTitle, String sMessage, AirMobilityCommand[] acCommands)
    {
        // No commands gives a plain OK dialog. One command puts it on the positive button. Two
        // commands put the first on the negative and the second on the positive button. Three or
        // more show no dialog.
        if ((acCommands == null) || (acCommands.length == 0))
        {
            new AlertDialog.Builder(m_context).setIcon(android.R.drawable.ic_dialog_info).setTitle(sTitle).setMessage(sMessage)
                .setPositiveButton(R.string.okay, null).show();
        } else if (acCommands.length == 1)
        {
            final AirMobilityCommand amc = acCommands[0];
            new AlertDialog.Builder(m_context).setIcon(android.R.drawable.ic_dialog_info).setTitle(sTitle).setMessage(sMessage)
                .setPositiveButton(amc.getDisplay(), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        executeCommand(amc);
                    }
                }).show();
        } else if (acCommands.length == 2)
        {
            final AirMobilityCommand amc0 = acCommands[0];
            final AirMobilityCommand amc1 = acCommands[1];
            new AlertDialog.Builder(m_context).setIcon(android.R.drawable.ic_dialog_info).setTitle(sTitle).setMessage(sMessage)
                .setNegativeButton(amc0.getDisplay(), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        executeCommand(amc0);
                    }
                }).setPositiveButton(amc1.getDisplay(), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        executeCommand(amc1);
                    }
                }).show();
        }
    }

    @Override
    public void displayVerifyMessage(String sTitle, String sMessage, AirMobilityCommand[] acCommands)
    {
        // Verify messages go to the activity rather than a dialog built here, so getActivity must
        // return a FormActivity.
        getActivity().displayFormMessage(sTitle, sMessage, acCommands);
    }

    @Override
    public String getLastFieldValue(AirMobilityField fieldSource)
    {
        // The key is form id, template id and field id joined by underscores: form 12, template 3,
        // field 45 gives "12_3_45".
        String sKey = Long.toString(fieldSource.getForm().getId()) + "_" + Long.toString(fieldSource.getTemplateId())
            + "_" + Long.toString(fieldSource.getId());

        LastFieldValueStore lfvs = new LastFieldValueStore(getContext());
        String sLastFieldValue = lfvs.getLastFieldValue(sKey);

        return sLastFieldValue;
    }

    @Override
    public void storeLocalMasterListFieldValue(String sKey, String sValue)
    {
        LastFieldValueStore lfvs = new LastFieldValueStore(getContext());
        // The "local_" prefix keeps local master list values apart from the keys used by
        // setLastFieldValue in the same store.
        lfvs.setLastFieldValue("local_" + sKey, sValue);
    }

    @Override
    public String getLocalMasterListFieldValue(String sKey)
    {
        LastFieldValueStore lfvs = new LastFieldValueStore(getContext());
        return lfvs.getLastFieldValue("local_" + sKey);
    }

    @Override
    public void setLastFieldValue(String sKey, String sValue)
    {
        LastFieldValueStore lfvs = new LastFieldValueStore(getContext());
        lfvs.setLastFieldValue(sKey, sValue);
    }

    public FormActivity getActivity()
    {
        return (FormActivity)m_activity;
    }

    public void setActivity(Activity m_activity)
    {
        this.m_activity = m_activity;
    }

    public Context getContext()
    {
        return m_context;
    }

    public void setContext(Context m_context)
    {
        this.m_context = m_context;
    }

    @Override
    public void removeStoredWhittledValues()
    {
        // Removes whittled values stored under this form's id.
        WhittledValuesStore wvs = new WhittledValuesStore(getContext());
        wvs.removeValuesForForm(this.getId());
    }

    @Override
    public ArrayList<ResourceUsageIndex> getResourceUsageList()
    {
        // A new store is made on each call, so the list reflects the current stored data rather
        // than anything cached here.
        ResourceUsageStore rus = new ResourceUsageStore(getContext());
        return rus.getCollection();
    }
}
