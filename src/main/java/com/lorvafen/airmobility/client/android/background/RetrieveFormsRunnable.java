/*
 * Refreshes the app's local data from the server on a background thread. It fetches one bundle
 * holding forms, resource categories, news items, resources, action icons and home page settings,
 * writes each into its store, and then rebuilds the application's form collection. Forms are first
 * staged as temporary indexes in FormStore and are kept or discarded in a finally block, depending
 * on whether the whole import finished. Progress and the final outcome go to the
 * RetrieveFormsHandler. Refresh times and home page settings are written through the application's
 * config values.
 */
package com.lorvafen.airmobility.client.android.background;

import android.content.Context;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.AndroidAirMobilityApplication;
import com.lorvafen.airmobility.client.android.ConnectException;
import com.lorvafen.airmobility.client.android.CustomApplication;
import com.lorvafen.airmobility.client.android.storage.ActionIconItemStore;
import com.lorvafen.airmobility.client.android.storage.FormStore;
import com.lorvafen.airmobility.client.android.storage.IdStore;
import com.lorvafen.airmobility.client.android.storage.NewsItemStore;
import com.lorvafen.airmobility.client.android.storage.RefreshDataStore;
import com.lorvafen.airmobility.client.android.storage.ResourceCategoryStore;
import com.lorvafen.airmobility.client.android.storage.ResourceStore;
import com.lorvafen.airmobility.client.android.utils.AndroidServerUtils;
import com.lorvafen.airmobility.client.android.utils.FileUtils;
import com.lorvafen.airmobility.client.form.AirMobilityForm;
import com.lorvafen.airmobility.client.form.AirMobilityFormCollection;
import com.lorvafen.airmobility.client.form.AirMobilityFormIndex;
import com.lorvafen.airmobility.client.form.FormInitListener;
import com.lorvafen.airmobility.client.storage.ActionIconItemIndex;
import com.lorvafen.airmobility.client.storage.AirMobilityNewsItemIndex;
import com.lorvafen.airmobility.client.storage.AirMobilityResourceCategoryIndex;
import com.lorvafen.airmobility.client.storage.AirMobilityResourceIndex;
import com.lorvafen.airmobility.client.utils.DateUtils;
import com.lorvafen.airmobility.client.utils.LongUtils;
import com.lorvafen.airmobility.client.utils.StringUtils;
import com.lorvafen.airmobility.client.xml.Document;
import com.lorvafen.airmobility.client.xml.Node;
import com.lorvafen.airmobility.client.xml.NodeList;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

/**
 * A single instance does one refresh per call to run; all collaborators are supplied by the caller
 * and are not created here.
 */
public class RetrieveFormsRunnable implements Runnable {
    private FormInitListener m_formInitListener;
    private RetrieveFormsHandler m_handler;
    private AndroidAirMobilityApplication m_application;
    private Context m_context;

    public RetrieveFormsRunnable(
            Context context,
                                 AndroidAirMobilityApplication application,
                                 FormInitListener formInitListener,
                                 RetrieveFormsHandler handler)
    {
        m_context = context;
        m_application = application;
        m_formInitListener = formInitListener;
        m_handler = handler;
    }

    /**
     * Every path through here calls m_handler.end exactly once: end(true, null) on success,
     * end(false, invalid_id) for an unrecognized id, or end(false, message) for any other failure.
     */
    public void run() {
        String command;
        String errorString = null;

        // The command chosen here is used only for forms whose XML did not arrive inline and must
        // be downloaded one by one; API version "1" asks for an application and any other version
        // asks for a form.
        if (AirMobilityForm.getApiVersion(m_application).equals("1")) {
        	command = "getIndividualApplication";
        }
        else {
        	command = "getIndividualForm";
        }

        // Only the first form flagged as an emergency alert is recorded; later flagged forms in
        // the same import are ignored.
        boolean bEmergencyAlertFormFound = false;

        try {
            AirMobilityNewsItemIndex newsItem;
            List<String[]> actionIcons;
            List<String[]> forms;
            String clientIdentifier;
            List<String[]> newsItems;
            FormStore formStore;
            ResourceCategoryStore  resourceCategoryStore;
            NewsItemStore newsItemStore;
            ResourceStore resourceStore;
            ActionIconItemStore actionIconItemStore;
            List<String[]> resourceCategories;
            List<String[]> resources;
            int newsOrder;
            String sFormId;
            String sAction;
            String sXml;
            String sXmlDocument;
            String sLastUpdate;
            String sUrl;
            AirMobilityFormIndex formIndex;
            int i;
            List<String> homePageAttributes;
            List<String> submissionConfirmationAttributes;
            IdStore idStore;
            String oldClientIdentifier;

            // The stored id is compared with the current client identifier, and if they differ the
            // refresh data is cleared before the server is asked, so nothing cached for the old
            // identity is sent with the request.
            idStore = new IdStore(CustomApplication.getAppContext());
            oldClientIdentifier = idStore.getId();
            clientIdentifier = CustomApplication.getAmApplication().getClientIdentifier();
            if (!clientIdentifier.equals(oldClientIdentifier)) {
                RefreshDataStore refreshDataStore = new RefreshDataStore(m_context);
                refreshDataStore.clear();
            }

            // Record the time of this refresh attempt
            CustomApplication.getAmApplication().getConfigValues().updateValue("lastRefreshAttemptDate", Long.toString(System.currentTimeMillis() / 1000L));

            // The storage update runs only after the fetch has returned, so a connection failure
            // leaves existing storage as it was; a changed identity gets the id-change update, and
            // an unchanged one gets the normal refresh update.
            Map<String, ?> data = m_application.getServerUtils().retrieveServerData(m_context, m_handler);
            if (!clientIdentifier.equals(oldClientIdentifier)) {
                AndroidAirMobilityApplication.updateStorageForIdChange();
            }
            else {
                AndroidAirMobilityApplication.updateStorageForRefresh();
            }

            // The casts are unchecked. Of these lists, only actionIcons is tested for null below;
            // the others are iterated or sized directly.
            forms = (List<String[]>)data.get("form");
            resourceCategories = (List<String[]>)data.get("resourceCategories");
            newsItems = (List<String[]>)data.get("newsItems");
            resources = (List<String[]>)data.get("resources");
            actionIcons = (List<String[]>)data.get("actionIcons");
            homePageAttributes = (List<String>)data.get("homePageAttributes");
            submissionConfirmationAttributes = (List<String>)data.get("submissionConfirmationAttributes");

            formStore = new FormStore(m_context);
            resourceCategoryStore = new ResourceCategoryStore(m_context);
            newsItemStore = new NewsItemStore(m_context);
            resourceStore = new ResourceStore(m_context);
            actionIconItemStore = new ActionIconItemStore(m_context);
            // Temporary import data is only kept when the whole import succeeded
            boolean bImportComplete = false;
            try {
                // Import forms
                AirMobilityFormIndex.m_AutoIdCounter = -1;
                // Each row holds id, action and XML. A row whose action is "remove" is not staged,
                // so that form does not come back from this import. A row with empty XML is
                // downloaded, and any other row is wrapped as it is.
                for (Iterator<String[]> it = forms.iterator(); it.hasNext();) {
                    String sXmlFooter = "";
                    String[] row = (String[])it.next();
                    sFormId = row[0];
                    sAction = row[1];
                    sXml = row[2];
                    if (sAction == null || !sAction.equals("remove")) {
                        if (StringUtils.isEmpty(sXml)) {
                            // Try to download form from web
                            sUrl = m_application.getServerUrl(true);
                            sUrl = StringUtils.addURLParameter(sUrl, "command", command);
                            // The name of the id parameter depends on the API version, just as the
                            // command does.
                            sUrl = StringUtils.addURLParameter(sUrl, AirMobilityForm.getIdAttributeName(m_application), sFormId);
                            // Current last update, if any
                            sLastUpdate = null;
                            if (m_application != null && m_application.getFormCollection() != null) {
                                // Long.valueOf throws for a non-numeric id, and that ends the
                                // whole import through the Throwable catch below.
                                formIndex = m_application.getFormCollection().getIndexById(Long.valueOf(sFormId));
                                if (formIndex != null) {
                                    sLastUpdate = formIndex.getLastUpdate();
                                }
                            }
                            // lastUpdate is sent only when the form is already known and has a
                            // value, so a new form is always requested in full.
                            if (!StringUtils.isEmpty(sLastUpdate)) {
                                sUrl = StringUtils.addURLParameter(sUrl, "lastUpdate", sLastUpdate);
                            }
                            // Each submission parameter pair is appended to the URL as a name and
                            // a value.
                            Vector<String[]> parms = m_application.getSubmissionParameters();
                            for (int parmIndex = 0; parmIndex < parms.size(); parmIndex++) {
                                String []parm = (String [])parms.elementAt(parmIndex);
                                sUrl = StringUtils.addURLParameter(sUrl, parm[0], parm[1]);
                            }
                            sXml = m_application.getServerUtils().retrieveServerString(null, sUrl);
                            Document document;
                            document = new Document();
                            document.initialize(sXml);
                            // Form should be at this node
                            NodeList formNodeList =
                                    document.getNodeList("/AirMobilityServerMessage/" + AirMobilityForm.getFormNodeName(m_application));
                            // If the reply has no form element at the expected path, nothing is
                            // staged for this id and the loop moves on.
                            if (formNodeList.size() > 0) {
                                Node formNode = formNodeList.getNode(0);
                                // See if this is an emergency alert form
                                if (!bEmergencyAlertFormFound) {
                                    String bAttributeValue;
                                    bAttributeValue = formNode.getAttribute("emergencyAlertForm");
                                    // The attribute is trimmed and compared without case, so "
                                    // TRUE " counts while "yes" does not.
                                    if (bAttributeValue != null &&
                                            bAttributeValue.trim().equalsIgnoreCase("true")) {
                                        bEmergencyAlertFormFound = true;
                                        m_application.setEmergencyAlertFormId(sFormId);
                                    }
                                }
                                sXmlDocument = "<?xml version=\"1.0\"?>" +
                                        sXmlFooter +
                                        formNode.getNodeAsString();
                                formIndex = new AirMobilityFormIndex(sXmlDocument, m_application);
                                formStore.addTempIndex(formIndex);
                            }
                        }
                        else {
                            // It's already here
                            sXmlDocument = "<?xml version=\"1.0\"?>" +
                                    sXmlFooter +
                                    sXml;
                            formIndex = new AirMobilityFormIndex(sXmlDocument, m_application);
                            formStore.addTempIndex(formIndex);
                        }
                    }
                }
                // This clears an id left over from an earlier refresh when no form in this import
                // carries the flag.
                if (!bEmergencyAlertFormFound) {
                    m_application.setEmergencyAlertFormId(null);
                }

                // Import resource categories
                AirMobilityResourceCategoryIndex resourceCategoryIndex;
                // row[0] is passed as it is, while row[1] and row[2] are parsed as longs that fall
                // back to 0 when they are missing or not numeric.
                for (Iterator<String[]> it = resourceCategories.iterator(); it.hasNext();) {
                    String[] row = (String[])it.next();
                    resourceCategoryIndex = new AirMobilityResourceCategoryIndex(
                            row[0],
                            LongUtils.tryParseLong(row[1], 0L),
                            LongUtils.tryParseLong(row[2], 0L),
                            m_application);
                    resourceCategoryStore.set(resourceCategoryIndex);
                }

                // Mark existing resources for deletion
                resourceStore.markAllForDeletion(new Date(DateUtils.DateToLong(new Date()) + 86400000));

                // Import news items and news item images
                AirMobilityResourceIndex resourceIndex;
                // newsOrder keeps the server's row order: the first item gets 0, the next 1, and
                // so on.
                newsOrder = 0;
                for (Iterator<String[]> it = newsItems.iterator(); it.hasNext();) {
                    String[] row = (String[])it.next();
                    newsItem = new AirMobilityNewsItemIndex();
                    newsItem.m_ItemId = LongUtils.tryParseLong(row[0], 0L);
                    newsItem.m_Title = row[1];
                    newsItem.m_Subtitle = row[2];
                    newsItem.m_ImagePath = row[3];
                    newsItem.m_ImageExtension = row[4];
                    newsItem.m_ImageFileSize = LongUtils.tryParseLong(row[5], 0L);
                    newsItem.m_Text = row[6];
                    newsItem.m_CategoryID = LongUtils.tryParseLong(row[7], 0L);
                    // The server sends seconds and the item keeps milliseconds, so a value of 60
                    // becomes 60000.
                    newsItem.m_Timestamp = LongUtils.tryParseLong(row[8], 0L) * 1000L;
                    // Any nonzero value marks the item as a category, so both "1" and "2" give
                    // true, while an unparseable value gives false.
                    newsItem.m_bCategory = (LongUtils.tryParseLong(row[9], 0L) != 0);
                    newsItem.m_Order = newsOrder++;
                    newsItem.m_IconId = LongUtils.tryParseLong(row[10], 0L);
                    newsItem.m_IconColor = row[11];
                    newsItem.m_Source = row[12];
                    newsItem.m_Subject = row[13];
                    newsItemStore.set(newsItem);

                    if (!StringUtils.isEmpty(newsItem.m_ImagePath)) {
                        resourceIndex = new AirMobilityResourceIndex();
                        resourceIndex.title = newsItem.m_Title;
                        resourceIndex.description = "";
                        resourceIndex.category_id = 0;
                        resourceIndex.url = newsItem.m_ImagePath;
                        // A news image becomes a hidden resource. For item 42 with extension
                        // "png", the id is "n42" and the file is "news_image_42.png". The
                        // timestamp arrived in seconds and is kept in milliseconds.
                        resourceIndex.id = "n" + newsItem.m_ItemId;
                        resourceIndex.local_filename = "news_image_" +
                                newsItem.m_ItemId + "." + newsItem.m_ImageExtension;
                        resourceIndex.file_length = (int)newsItem.m_ImageFileSize;
                        resourceIndex.timestamp = new Date(newsItem.m_Timestamp);
                        resourceIndex.is_hidden = true;
                        resourceStore.set(resourceIndex, true, true, true);
                    }
                }

                // The id gets an "r" prefix, and the prefixed id is part of the file name: row[4]
                // "7" with row[5] "pdf" gives id "r7" and file "resource_file_r7.pdf". Unlike the
                // other numeric fields, row[6] goes through Integer.parseInt, so a non-numeric
                // length throws and aborts the import.
                for (Iterator<String[]> it = resources.iterator(); it.hasNext();) {
                    String[] row = (String[])it.next();
                    resourceIndex = new AirMobilityResourceIndex();
                    resourceIndex.title = row[0];
                    resourceIndex.description = row[1];
                    resourceIndex.category_id = (int)LongUtils.tryParseLong(row[2], 0L);
                    resourceIndex.url = row[3];
                    resourceIndex.id = "r" + row[4];
                    resourceIndex.local_filename = "resource_file_" + resourceIndex.id + "." + row[5];
                    resourceIndex.file_length = Integer.parseInt(row[6]);
                    // As with news items, the timestamp arrives in seconds and is multiplied by
                    // 1000.
                    resourceIndex.timestamp = new Date(LongUtils.tryParseLong(row[7], 0L) * 1000);
                    // Any non-empty value in row[8] hides the resource, whatever its content.
                    resourceIndex.is_hidden = !StringUtils.isEmpty(row[8]);
                    resourceStore.set(resourceIndex, true, true, true);
                }

                // Import action icons and animated image resources
                ActionIconItemIndex actionIconItem;
                // The icon store is emptied first, so only the icons in this reply remain after
                // the import.
                actionIconItemStore.clear();
                StringBuilder tappedIconsBuilder = new StringBuilder();
                if (actionIcons != null) {
                    String sTappedIconIds = CustomApplication.getAmApplication().getConfigValues().getValue("actionIconTapped");
                    for (Iterator<String[]> it = actionIcons.iterator(); it.hasNext();) {
                        String[] row = (String[])it.next();

                        actionIconItem = new ActionIconItemIndex();
                        actionIconItem.m_ParentOrder = LongUtils.tryParseLong(row[0], 0L);
                        actionIconItem.m_Id = LongUtils.tryParseLong(row[1], 0L);
                        actionIconItem.m_Name = row[2];
                        actionIconItem.m_Action = row[3];
                        actionIconItem.m_ActionId = row[4];
                        actionIconItem.m_ImageId = LongUtils.tryParseLong(row[5], 0L);
                        actionIconItem.m_Color = row[6];
                        actionIconItem.m_Order = LongUtils.tryParseLong(row[7], 0L);
                        actionIconItem.m_HeaderImage = row[8];
                        actionIconItem.m_AnimationStyle = row[9];
                        actionIconItem.m_AnimationStopCondition = row[10];
                        actionIconItem.m_AnimateReset = row[11];
                        actionIconItem.m_AnimationColor1 = row[12];
                        actionIconItem.m_AnimationColor2 = row[13];
                        // An icon counts as tapped only when it has both an animation style and a
                        // stop condition and its uniqueId occurs in the stored "actionIconTapped"
                        // text; matched ids are joined with "|".
                        if (!StringUtils.isEmpty(actionIconItem.m_AnimationStyle) &&
                            !StringUtils.isEmpty(actionIconItem.m_AnimationStopCondition) &&
                            sTappedIconIds != null && sTappedIconIds.contains(actionIconItem.uniqueId())) {
                            if (tappedIconsBuilder.length() > 0) {
                                tappedIconsBuilder.append("|");
                            }
                            tappedIconsBuilder.append(actionIconItem.uniqueId());
                        }
                        if (!StringUtils.isEmpty(actionIconItem.m_HeaderImage)) {
                            // Retrieve image from web page if it is not already stored
                            String mappingKey = "f" + actionIconItem.m_HeaderImage;
                            List<AirMobilityResourceIndex> currentMapping =
                                    resourceStore.getResourceCollection(mappingKey);
                            AirMobilityResourceIndex mappedResourceIndex = null;

                            if (currentMapping != null && currentMapping.size() > 0) {
                                mappedResourceIndex = currentMapping.get(0);
                            }

                            if (mappedResourceIndex == null) {
                                resourceIndex = new AirMobilityResourceIndex();
                                resourceIndex.title = "headerImage";
                                resourceIndex.description = null;
                                resourceIndex.category_id = 0;
                                resourceIndex.url = actionIconItem.m_HeaderImage;
                                resourceIndex.id = mappingKey;
                                String fileExtension =  FileUtils.getExtension(actionIconItem.m_HeaderImage);
                                // A random UUID keeps header file names distinct; the file_length
                                // of 1000 is a fixed value and not the real size.
                                resourceIndex.local_filename = "header_file_" +
                                        UUID.randomUUID() + fileExtension;
                                resourceIndex.file_length = 1000;
                                resourceIndex.timestamp = new Date();
                                resourceIndex.is_hidden = true;
                                resourceStore.set(resourceIndex, true, false, true);
                            }
                        }
                        actionIconItemStore.set(actionIconItem);
                    }
                }
                else {
                    // When the reply has no action icons at all, the stored tapped-icon record is
                    // reset to empty.
                    CustomApplication.getAmApplication().getConfigValues().updateValue("actionIconTapped", "");
                }

                // Store home page attributes
                if ((homePageAttributes.size() >= 4)) {
                    CustomApplication.getAmApplication().getConfigValues().updateValue(
                            "userAppTitle", homePageAttributes.get(0));
                    CustomApplication.getAmApplication().getConfigValues().updateValue(
                            "userAppColor", homePageAttributes.get(1));
                    CustomApplication.getAmApplication().getConfigValues().updateValue(
                            "userHomeBarFormat", homePageAttributes.get(2));
                    CustomApplication.getAmApplication().getConfigValues().updateValue(
                            "userHomeNewsFormat", homePageAttributes.get(3));
                    // Background and text colors are only stored when the server sends them
                    if (homePageAttributes.size() >= 6) {
                        CustomApplication.getAmApplication().getConfigValues().updateValue(
                                "userAppBgColor", homePageAttributes.get(4));
                        CustomApplication.getAmApplication().getConfigValues().updateValue(
                                "userAppTextColor", homePageAttributes.get(5));
                    }
                }
                // An empty list stores false, so a server that sends no confirmation attribute
                // turns the feature off.
                if (submissionConfirmationAttributes.size() > 0) {
                    CustomApplication.getAmApplication().getConfigValues().updateValue(
                            "submissionConfirmationSupported", submissionConfirmationAttributes.get(0));
                }
                else {
                    CustomApplication.getAmApplication().getConfigValues().updateValue(
                            "submissionConfirmationSupported", false);
                }
                // This is reached only when every import step above has returned without throwing;
                // any exception leaves it false for the finally block.
                bImportComplete = true;
            }
            finally {
            	// The finally block runs on failure too, so the processing status is always shown
            	// and FormStore always finishes the staged import.
            	boolean cleanupTemporaryFiles = bImportComplete;
                m_handler.updateStatus(m_context.getString(R.string.processing_data));
                formStore.cleanUpAfterImport(cleanupTemporaryFiles);
            }

            // Instantiate formCollection with just the headers
            AirMobilityFormCollection formCollection;
            // The collection is built from the stored form headers only; expired forms are dropped
            // from it, and their ids are then removed from the store so that both stay in step.
            formCollection = formStore.getFormCollectionWithoutXml();
            // Remove all expired forms
            long expiredIds[] = formCollection.purgeExpiredForms();
            if (expiredIds != null && expiredIds.length > 0) {
                for (int expiredIndex = 0; expiredIndex < expiredIds.length; ++expiredIndex) {
                    formStore.removeForm(expiredIds[expiredIndex]);
                }
            }
            // The new collection is installed before front-loaded forms are loaded; a failure
            // while loading one form is printed and the loop goes on to the next.
            m_application.setFormCollection(formCollection);
            // Load any frontloaded forms
            for (i = 0; i < formCollection.size(); i++) {
                if (formCollection.getFormIndex(i).isFrontLoaded()) {
                    try {
                        formCollection.getForm(
                                m_application,
                                i,
                                m_formInitListener);
                    }
                    catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            }
            // This is written only after the whole refresh has succeeded, whereas
            // lastRefreshAttemptDate was written before the fetch; both hold seconds since the
            // epoch.
            CustomApplication.getAmApplication().getConfigValues().updateValue("lastRefreshDate", Long.toString(System.currentTimeMillis() / 1000L));
        }
        catch (ConnectException connectException) {
            errorString = m_context.getString(R.string.unable_to_connect);
            connectException.printStackTrace();
        }
        catch (AndroidServerUtils.UnrecognizedIdException exception) {
            String	sError;

            sError = m_context.getString(R.string.invalid_id);
            m_handler.end(false, sError);
            return;
        }
        catch (Throwable throwable) {
            errorString = m_context.getString(R.string.unable_to_connect);
            throwable.printStackTrace();
        }

        if (!StringUtils.isEmpty(errorString)) {
            String message = errorString + " ";

            // If a form collection from this run or an earlier one holds forms, the user is told
            // they may continue; otherwise they are asked to try again.
            if (m_application.getFormCollection() != null && !m_application.getFormCollection().isEmpty()) {
                message += m_context.getString(R.string.you_may_continue);
            }
            else {
                message += m_context.getString(R.string.try_again);
            }
            m_handler.end(false, message);
        }
        else {
            m_handler.end(true, null);
        }
    }
}
