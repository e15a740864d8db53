/*
 * Saves a completed form as a Runnable. It broadcasts the form id, stamps the form's task as
 * recently completed, runs the form's submission tasks, queues the form in the outbox with a
 * private backup of its submission XML, refreshes the main menu on the UI thread and reports the
 * result to a SaveRecordHandler. Any Throwable stops the remaining steps and ends the handler with
 * failure and a display string.
 */
package com.lorvafen.airmobility.client.android.background;

import android.content.Context;
import android.content.Intent;
import android.os.Message;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.AndroidAirMobilityForm;
import com.lorvafen.airmobility.client.android.CustomApplication;
import com.lorvafen.airmobility.client.android.activity.MainActivity;
import com.lorvafen.airmobility.client.android.service.OutboxService;
import com.lorvafen.airmobility.client.android.storage.CompletedTaskStore;
import com.lorvafen.airmobility.client.android.storage.DiagnosticsLogStore;
import com.lorvafen.airmobility.client.android.storage.OutboxItem;
import com.lorvafen.airmobility.client.android.storage.OutboxStore;
import com.lorvafen.airmobility.client.storage.CompletedTaskItemIndex;
import com.lorvafen.airmobility.client.utils.DateUtils;
import com.lorvafen.airmobility.client.utils.StringUtils;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Date;

public class SaveRecordRunnable implements Runnable {
	/**
	 * Form being saved; it supplies the id, task id, title and context, and is wrapped in an
	 * OutboxItem for queuing.
	 */
	private AndroidAirMobilityForm m_saveForm;
	private SaveRecordHandler m_handler;

	public SaveRecordRunnable(AndroidAirMobilityForm form, SaveRecordHandler handler) {
		m_saveForm = form;
		m_handler = handler;
	}

	@Override
	public void run() {
		try {
			// Notify listeners that the form has been submitted.
			Intent broadcast = new Intent("com.lorvafen.airmobility.FORM_SUBMITTED");
			broadcast.putExtra("formId", m_saveForm.getId());
			m_saveForm.getContext().sendBroadcast(broadcast);

			// Update the Recently Completed Task table if necessary.
			CompletedTaskItemIndex item = new CompletedTaskItemIndex();
			item.m_Id = m_saveForm.getTaskId();
			// Forms with no task id skip the completed-task store entirely.
			if (!StringUtils.isEmpty(item.m_Id)) {
				item.m_Timestamp = DateUtils.DateToLong(new Date());
				CompletedTaskStore store = new CompletedTaskStore(CustomApplication.getAppContext());
				store.set(item);
			}

			// Execute any pending submission tasks.
			m_saveForm.doSubmissionTasks();

			// Save the Outbox data to storage.
			OutboxItem outboxItem = new OutboxItem(m_saveForm);
			OutboxStore outboxStore = new OutboxStore(m_saveForm.getContext());
			String formName = "\"" + m_saveForm.getTitle() + "\"";
			DiagnosticsLogStore dstore = new DiagnosticsLogStore(m_saveForm.getContext());
			// Logged before addItem, so the queued entry is recorded even when addItem returns
			// null.
			dstore.update(formName, R.string.queued_to_putbox);
			Integer outboxItemId = outboxStore.addItem(outboxItem);
			// A null id leaves nothing to link to, so photos stay unmarked and no backup file is
			// written.
			if (outboxItemId != null) {
				m_saveForm.markPhotosSaved(outboxItemId);
				String backupFileName = OutboxService.createBackupFilename(Integer.toString(outboxItemId));
				// MODE_PRIVATE replaces any existing file of this name, so the backup holds the
				// latest XML written for that outbox id.
				FileOutputStream fileOutputStream = CustomApplication.getAppContext().openFileOutput(backupFileName, Context.MODE_PRIVATE);
				OutputStreamWriter streamWriter = new OutputStreamWriter(fileOutputStream);
				streamWriter.write(outboxItem.getSubmissionXml());
				streamWriter.close();
				fileOutputStream.close();
			}
			// With no main activity instance there is no menu to refresh; the update is posted
			// with runOnUiThread because Android views may only be touched on the UI thread.
			final MainActivity mainActivity = MainActivity.getLastInstance();
			if (mainActivity != null) {
				mainActivity.runOnUiThread(new Runnable() { public void run() {
						mainActivity.updateMainMenu();
					}
				});
			}

			// Handle completion.
			Message msg = Message.obtain(m_handler);
			// This message with arg1 of EXIT_FORM_MESSAGE reaches the handler before end(true) does.
			msg.arg1 = SaveRecordHandler.EXIT_FORM_MESSAGE;
			m_handler.sendMessage(msg);
			m_handler.end(true, null);
		} catch (Throwable ex) {
			// Catching Throwable rather than Exception means errors also end the handler with
			// success false.
			m_handler.end(false, StringUtils.getErrorDisplay(ex));
		}
	}
}
