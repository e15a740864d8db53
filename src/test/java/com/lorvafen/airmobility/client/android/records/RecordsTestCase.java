/*
 * Base class for the record tests. home signs in and builds MainActivity through a kept
 * controller. The tap helpers find list rows by their shown text, click them and return the intent
 * the click started, which openForm or buildActivity then turns into the next screen. Because
 * Robolectric neither runs started services nor returns activity results by itself,
 * runStartedServices and takePhoto do that work. The other helpers read app state directly: the
 * outbox size, saved drafts, backup files and what the server stored in its work folder.
 */
package com.lorvafen.airmobility.client.android.records;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.AppTestCase;
import com.lorvafen.airmobility.client.android.activity.FormActivity;
import com.lorvafen.airmobility.client.android.activity.MainActivity;
import com.lorvafen.airmobility.client.android.activity.SettingsActivity;
import com.lorvafen.airmobility.client.android.field.AndroidAirMobilityField;
import com.lorvafen.airmobility.client.android.field.AndroidPhotoAirMobilityField;
import com.lorvafen.airmobility.client.android.service.OutboxService;
import com.lorvafen.airmobility.client.android.storage.OutboxStore;
import com.lorvafen.airmobility.client.android.storage.SavedRecordStore;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.FileImageOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Signs in, opens forms from the forms tab and runs the services the app starts. */
public abstract class RecordsTestCase extends AppTestCase
{
	/**
	 * Set by home and null before it, so tapForm and settings need home to run first.
	 */
	protected MainActivity m_main;
	/**
	 * Kept so that resumeHome can pause and resume the same home screen.
	 */
	private ActivityController<MainActivity> m_mainController;

	/** Signs in as 5550100001 and reaches the home screen after the refresh. */
	protected MainActivity home() throws Exception
	{
		m_mainController = Robolectric.buildActivity(MainActivity.class, signedIn()).setup();
		return m_main = m_mainController.get();
	}

	/** Back on the home screen after another screen closed. */
	protected void resumeHome()
	{
		// A pause and resume cycle brings the home screen back to the foreground after another
		// screen has finished, so its forms tab reflects changes such as a new or removed draft.
		m_mainController.pause().resume();
	}

	/** Taps the row of the forms tab that shows the title; returns the activity it starts. */
	protected Intent tapForm(String title)
	{
		return tapForm(title, 0);
	}

	protected Intent tapForm(String title, int skip)
	{
		return tapRow(m_main, m_main.findViewById(R.id.main_layout_formcontainer), title, skip);
	}

	/** Taps the first row of the list under v that shows the text; returns what it starts. */
	protected static Intent tapRow(Activity activity, View v, String text)
	{
		return tapRow(activity, v, text, 0);
	}

	/** Taps the row after the first skip rows that show the text. */
	protected static Intent tapRow(Activity activity, View v, String text, int skip)
	{
		ListView list = listIn(v);
		for(int i = 0; i < list.getAdapter().getCount(); i++)
		{
			// Each row is built fresh from the adapter so its text can be read even if the list
			// has not laid it out.
			View row = list.getAdapter().getView(i, null, list);
			// skip only counts down on matching rows. With skip 1, the first match sees 1, fails
			// the test and drops skip to 0; the second match sees 0 and is tapped.
			if(textOf(row).contains(text) && skip-- == 0)
			{
				list.performItemClick(row, i, list.getAdapter().getItemId(i));
				// Returns null if the click started nothing, because the shadow's queue is then
				// empty.
				return shadowOf(activity).getNextStartedActivity();
			}
		}
		// The failure message includes the list's text to show which rows were there.
		throw new AssertionError(text + " not in " + listText(v));
	}

	/** The settings screen, from the home screen's menu. */
	protected SettingsActivity settings()
	{
		shadowOf(m_main).clickMenuItem(R.id.action_settings);
		// clickMenuItem fires the home menu's settings item, and the intent it started builds the
		// settings screen.
		return Robolectric.buildActivity(SettingsActivity.class, shadowOf(m_main).getNextStartedActivity()).setup().get();
	}

	/** Starts FormActivity for the intent and waits until its form is shown. */
	protected FormActivity openForm(Intent intent) throws Exception
	{
		FormActivity form = Robolectric.buildActivity(FormActivity.class, intent).setup().get();
		// Polling instead of a single check allows for the form being loaded after setup returns.
		waitFor(() -> form.getForm() != null && form.getForm().getCurrentGroupIndex() >= 0);
		return form;
	}

	/** Types into the EditText of the field with the key (templateId_id), then leaves it. */
	protected static void type(FormActivity form, String key, String text)
	{
		EditText edit = edit(((AndroidAirMobilityField) form.getForm().getFieldByKey(key)).getView());
		// Clearing the focus after setting the text acts as leaving the field, as a user would.
		edit.requestFocus();
		edit.setText(text);
		edit.clearFocus();
	}

	/**
	 * Searches v's tree depth-first, starting with v itself, for the first EditText; returns null
	 * if there is none.
	 */
	protected static EditText edit(View v)
	{
		if(v instanceof EditText)
			return (EditText) v;
		if(v instanceof ViewGroup)
			for(int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
			{
				EditText e = edit(((ViewGroup) v).getChildAt(i));
				if(e != null)
					return e;
			}
		return null;
	}

	/** Taps the photo field's Add button; the camera app writes a JPEG and answers OK. */
	protected static void takePhoto(FormActivity form, String key) throws Exception
	{
		// The permission and mounted external storage are set up before the tap, so the add button
		// goes on to start the camera.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AndroidPhotoAirMobilityField field = (AndroidPhotoAirMobilityField) form.getForm().getFieldByKey(key);
		field.getView().findViewById(R.id.add_photo_button).performClick();
		Intent camera = shadowOf(form).getNextStartedActivity();
		// A blank 64 by 48 RGB image is written as a JPEG to the temp file the field expects the
		// camera to fill.
		BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpg").next();
		try(FileImageOutputStream out = new FileImageOutputStream(field.getTempImageFile()))
		{
			writer.setOutput(out);
			writer.write(image);
		}
		// Delivers RESULT_OK with no data intent, as the camera app would, so the field takes its
		// picture from the temp file.
		shadowOf(form).receiveResult(camera, Activity.RESULT_OK, null);
	}

	protected static void next(Activity form)
	{
		form.findViewById(R.id.form_screen_next_button).performClick();
	}

	/** Fills and submits a Shelf Report from the forms tab; waits until it is queued. */
	protected void submitShelfReport(String store, boolean photo) throws Exception
	{
		// The queue size before submitting, so the wait looks for exactly one more item.
		int before = queued();
		FormActivity form = openForm(tapForm("Shelf Report"));
		type(form, "401_4001", store);
		next(form);
		if(photo)
			takePhoto(form, "403_4003");
		// Two more Next taps after the photo group bring up the confirmation dialog, whose
		// positive button sends the form.
		next(form);
		next(form);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The form finishing and the outbox gaining one item together mark the submit as done.
		waitFor(() -> form.isFinishing() && queued() == before + 1);
	}

	protected static int queued()
	{
		return new OutboxStore(RuntimeEnvironment.getApplication()).size();
	}

	/** Presses Back and answers the save question. */
	protected static void leave(FormActivity form, int button) throws Exception
	{
		// Only an ACTION_DOWN Back is sent, and the "Save Form?" dialog is expected to appear from
		// it.
		form.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog save = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Save Form?", shadowOf(save).getTitle());
		save.getButton(button).performClick();
		waitFor(form::isFinishing);
	}

	protected static int drafts()
	{
		try
		{
			// Wraps checked exceptions in AssertionError so the method can be called inside
			// waitFor lambdas.
			return new SavedRecordStore(RuntimeEnvironment.getApplication()).getRecordCollection().size();
		}
		catch(Exception e)
		{
			throw new AssertionError(e);
		}
	}

	/** Runs the services the app asked to start, as the system would. */
	protected static void runStartedServices()
	{
		Intent intent;
		// Drains every started service intent. Only OutboxService intents are built, created and
		// given one start command with startId 1; other services are dropped.
		while((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
			if(intent.getComponent().getClassName().equals(OutboxService.class.getName()))
				Robolectric.buildService(OutboxService.class, intent).create().startCommand(0, 1);
	}

	/** The stand-in's work folder. */
	protected File workDir()
	{
		// The work folder is the child of m_work's root that holds a submissions directory, or
		// null if none does.
		for(File f : m_work.getRoot().listFiles())
			if(new File(f, "submissions").isDirectory())
				return f;
		return null;
	}

	/** What the stand-in stored, oldest first: one XML text per submission. */
	protected List<String> stored() throws Exception
	{
		List<String> list = new ArrayList<String>();
		File[] files = new File(workDir(), "submissions").listFiles();
		// Sorts numerically by the part before the first underscore, so 10 comes after 9; a name
		// without a leading number throws.
		Arrays.sort(files, Comparator.comparingInt(f -> Integer.parseInt(f.getName().split("_")[0])));
		for(File f : files)
			list.add(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
		return list;
	}

	/** The outbox's backup files. */
	protected static File[] backups()
	{
		// Returns null if the app's files folder cannot be listed.
		return RuntimeEnvironment.getApplication().getFilesDir().listFiles((d, n) -> n.startsWith("outboxbackup_"));
	}
}
