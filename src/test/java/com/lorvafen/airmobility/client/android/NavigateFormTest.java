package com.lorvafen.airmobility.client.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Menu;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ViewAnimator;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.ui.SingleSelectSpinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** Back/Next and the header popup move through Field Check; a wrong value is refused on its page; the review lists the values. */
public class NavigateFormTest extends FormTestCase
{
	@Test
	public void pagesAreWalkedCheckedAndReviewed() throws Exception
	{
		openForm(home(), "Field Check");
		Button back = m_activity.findViewById(R.id.form_screen_back_button);
		Button next = m_activity.findViewById(R.id.form_screen_next_button);
		assertEquals("Exit|Next|Contact", back.getText() + "|" + next.getText() + "|" + title());
		next();
		assertEquals("Back|Next|Counts", back.getText() + "|" + next.getText() + "|" + title());
		type(8, "75");
		tap(back);
		assertEquals(0, page());
		// the header popup lists the visible pages and Review
		PopupMenu popup = popup();
		assertEquals("Contact|Counts|Choices|Products|Time|Links|Review|", titles(popup.getMenu()));
		click(popup, "Time");
		assertEquals("Time", title());
		tap(view(27).findViewById(R.id.am_datetime_timer_image));
		next();
		assertEquals("Links|Review", title() + "|" + next.getText());

		// Review checks every page: the first failing one is shown with its message
		tap(next);
		assertEquals(0, page());
		assertEquals("Required Field|\"Name\" is required.", error());
		type(1, "Ann Lee");
		type(3, "555 0100");
		type(4, "Fuel & oil <van 3>");
		click(popup(), "Review");
		assertEquals(1, page());
		assertEquals("Error|\"Cases\" must be no more than 50.", error());
		type(8, "12");
		click(popup(), "Review");
		assertEquals(2, page());
		tap(firstOf(view(16), SingleSelectSpinner.class));
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list)).performItemClick(null, 0, 0);
		click(popup(), "Review");

		// the review screen lists the values; Back returns to the last page
		assertEquals("Verify Data|Back|Submit", title() + "|" + back.getText() + "|" + next.getText());
		String review = textOf(((ViewAnimator) m_activity.findViewById(R.id.form_view_container)).getCurrentView());
		assertTrue(review, review.contains("Name\nAnn Lee\n") && review.contains("Cases\nFull cases only\n12\n") && review.contains("Comments\nFuel & oil <van 3>\n") && review.contains("Condition\nGood\n")
				&& review.contains("Visited before\n--\n") && !review.contains("Last visit code"));
		tap(back);
		assertEquals("Links", title());
	}

	private PopupMenu popup()
	{
		tap(m_activity.findViewById(R.id.form_header_button));
		return ShadowPopupMenu.getLatestPopupMenu();
	}

	private static String titles(Menu menu)
	{
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < menu.size(); i++)
			sb.append(menu.getItem(i).getTitle()).append('|');
		return sb.toString();
	}

	private void click(PopupMenu popup, String title)
	{
		for(int i = 0; i < popup.getMenu().size(); i++)
			if(popup.getMenu().getItem(i).getTitle().toString().equals(title))
				shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(i));
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
	}

	/** Title and message of the error dialog on show, which is then closed. */
	private String error()
	{
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		String s = shadowOf(dialog).getTitle() + "|" + shadowOf(dialog).getMessage();
		tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
		return s;
	}
}
