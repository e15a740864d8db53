/*
 * Base class for tests that use the app as a user would. signInAndRefresh() builds MainActivity
 * and stores it in m_main, which openForm() reuses. serverConfig() edits content.xml, so it only
 * takes effect if called before the refresh. Robolectric only records started activities and
 * services, so start() and startService() build them from those intents. busy() and answer()
 * handle the app's dialogs.
 */
package com.lorvafen.airmobility.client.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.activity.FormActivity;
import com.lorvafen.airmobility.client.android.activity.MainActivity;

import java.io.File;
import java.nio.file.Files;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Device tests: sign in, refresh, open a form from the forms tab as a user does, and do the system's part.
 */
public abstract class DeviceTestCase extends AppTestCase
{
	/**
	 * This is null until signInAndRefresh() runs; after that, openForm() and the tests share it.
	 */
	protected MainActivity m_main;

	protected MainActivity signInAndRefresh() throws Exception
	{
		return m_main = Robolectric.buildActivity(MainActivity.class, signedIn()).setup().get();
	}

	/** A configuration value the server sends with the next refresh. */
	protected void serverConfig(String key, String value) throws Exception
	{
		File content = new File(m_dataDir, "content.xml");
		String xml = new String(Files.readAllBytes(content.toPath()), "UTF-8");
		// The entry is inserted before the closing tag; if content.xml has no
		// </ConfigurationValues>, the file is written back unchanged.
		xml = xml.replace("</ConfigurationValues>", "\t<ConfigurationValue key=\"" + key + "\" value=\"" + value + "\"/>\n\t</ConfigurationValues>");
		Files.write(content.toPath(), xml.getBytes("UTF-8"));
	}

	/** Taps the form's row on the forms tab (signing in and refreshing first) and waits for the form to load. */
	protected FormActivity openForm(String title) throws Exception
	{
		// A form opened later in the same test reuses the main screen that is already signed in.
		if(m_main == null)
			signInAndRefresh();
		tap(listIn(m_main.findViewById(R.id.main_layout_formcontainer)), title);
		FormActivity form = start(m_main, FormActivity.class).get();
		// Returns only once the form is loaded and no progress dialog is showing.
		waitFor(() -> form.getForm() != null && !busy());
		return form;
	}

	/** Taps the list row that has this line. */
	protected static void tap(ListView list, String line)
	{
		// Wrapping both sides in newlines matches whole lines only; for example, "Ann" does not
		// match a row whose line is "Ann Lee".
		for(int i = 0; i < list.getAdapter().getCount(); i++)
			if(("\n" + textOf(list.getAdapter().getView(i, null, list))).contains("\n" + line + "\n"))
			{
				list.performItemClick(list.getChildAt(i), i, list.getAdapter().getItemId(i));
				return;
			}
		// The failure message lists every row, so the missing line can be seen.
		throw new AssertionError(line + " not in " + listText(list));
	}

	/** Creates and starts the service of this class that the app asked for, as the system does. */
	protected static <T extends Service> ServiceController<T> startService(Class<T> c)
	{
		// Intents for other services are taken off the queue and discarded, so a later call cannot
		// find them.
		for(Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
			if(i.getComponent() != null && i.getComponent().getClassName().equals(c.getName()))
				return Robolectric.buildService(c, i).create().startCommand(0, 1);
		throw new AssertionError("not started: " + c.getSimpleName());
	}

	/** True while a progress dialog shows: the app's background work runs. */
	protected static boolean busy()
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only the most recent dialog is checked; an older progress dialog behind it is not seen.
		return dialog instanceof ProgressDialog && dialog.isShowing();
	}

	/** Builds and starts the activity that from started last, which must be of this class. */
	protected static <T extends Activity> ActivityController<T> start(Activity from, Class<T> c)
	{
		// Only the next recorded intent is used; if it is for another class the test fails, with
		// no search further down the queue.
		Intent intent = shadowOf(from).getNextStartedActivity();
		if(intent == null || !intent.getComponent().getClassName().equals(c.getName()))
			throw new AssertionError("not started: " + c.getSimpleName() + ", but " + intent);
		// setup() takes the activity through create, start and resume.
		return Robolectric.buildActivity(c, intent).setup();
	}

	/** Presses a button of the alert dialog shown last. */
	protected static void answer(int button)
	{
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		// The reset stops later lookups from finding this dialog again. Idling the main looper
		// runs the work the button posted.
		ShadowAlertDialog.reset();
		shadowOf(Looper.getMainLooper()).idle();
	}

}
