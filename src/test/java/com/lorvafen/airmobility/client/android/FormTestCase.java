/*
 * Opens forms the way the tests need them: home() builds the signed-in MainActivity, startForm
 * clicks the form's row there and builds FormActivity from the intent that click started, and
 * every other helper works on that activity through m_activity. field() and view(int) read
 * template 20 only; other forms use the overloads taking an AirMobilityField. Each user action
 * idles the main looper so posted work is done before the next assertion.
 */
package com.lorvafen.airmobility.client.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.activity.FormActivity;
import com.lorvafen.airmobility.client.android.activity.MainActivity;
import com.lorvafen.airmobility.client.android.field.AndroidAirMobilityField;
import com.lorvafen.airmobility.client.field.AirMobilityField;
import com.lorvafen.airmobility.client.form.AirMobilityFormCommands;


import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Signs in, refreshes from the stand-in server and opens a form from its row on the home screen.
 */
public abstract class FormTestCase extends AppTestCase
{
	/**
	 * Set by startForm; the helpers assume a form was started first.
	 */
	protected FormActivity m_activity;

	protected MainActivity home() throws Exception
	{
		return Robolectric.buildActivity(MainActivity.class, signedIn()).setup().get();
	}

	/** Taps the form's row on the forms tab and waits until FormActivity shows its first page. */
	protected FormActivity openForm(MainActivity main, String title) throws Exception
	{
		startForm(main, title);
		// getForm() can be null and the page index below 0 while the form loads, so both are
		// polled.
		waitFor(() -> m_activity.getForm() != null && m_activity.getForm().getCurrentGroupIndex() >= 0);
		return m_activity;
	}

	/** Taps the form's row on the forms tab and starts the FormActivity it asks for. */
	protected void startForm(MainActivity main, String title)
	{
		ListView list = (ListView) firstOf(main.findViewById(R.id.main_layout_formcontainer), ListView.class);
		int row = -1;
		// Matches by containment and stops at the first row, so a title contained in an earlier
		// row's text picks that row.
		for(int i = 0; i < list.getAdapter().getCount() && row < 0; i++)
			if(textOf(list.getAdapter().getView(i, null, list)).contains(title))
				row = i;
		assertTrue(title + " is not listed", row >= 0);
		list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
		// Robolectric only records the intent, so the test builds FormActivity from it itself.
		Intent intent = shadowOf(main).getNextStartedActivity();
		m_activity = Robolectric.buildActivity(FormActivity.class, intent).setup().get();
	}

	protected AirMobilityField field(int id)
	{
		// Template 20 is the Field Check form's, as its submission carries formId 20.
		return m_activity.getForm().getFieldByIds(20, id);
	}

	protected View view(int id)
	{
		return view(field(id));
	}

	protected static View view(AirMobilityField field)
	{
		return ((AndroidAirMobilityField) field).getView();
	}

	protected void type(int id, String text)
	{
		type(field(id), text);
	}

	/** Types into the field's edit box and leaves it, as a user moving on does. */
	protected void type(AirMobilityField field, String text)
	{
		EditText edit = (EditText) firstOf(view(field), EditText.class);
		edit.requestFocus();
		edit.setText(text);
		// Requesting focus first means clearing it afterwards is a real loss of focus.
		edit.clearFocus();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected void tap(View v)
	{
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected void next()
	{
		tap(m_activity.findViewById(R.id.form_screen_next_button));
	}

	/** The title over the page or screen on show. */
	protected String title()
	{
		return ((TextView) m_activity.findViewById(R.id.group_title_text)).getText().toString();
	}

	/** Leaves the form without keeping a draft. */
	protected void leave()
	{
		m_activity.getForm().executeCommand(AirMobilityFormCommands.FORM_COMMAND_EXIT);
		tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE));
		assertTrue(m_activity.isFinishing());
	}

	protected int page()
	{
		return m_activity.getForm().getCurrentGroupIndex();
	}

	/** Whether v and every parent of it are visible. */
	protected static boolean shown(View v)
	{
		// Climbs while the parent is a View, so the walk ends at the window root.
		for(; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null)
			if(v.getVisibility() != View.VISIBLE)
				return false;
		return true;
	}

	/** The first view of the class under v. */
	protected static View firstOf(View v, Class<?> type)
	{
		// v itself counts; children are searched depth first in order, and null means none
		// matched.
		if(type.isInstance(v))
			return v;
		if(v instanceof ViewGroup)
			for(int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
			{
				View found = firstOf(((ViewGroup) v).getChildAt(i), type);
				if(found != null)
					return found;
			}
		return null;
	}
}
