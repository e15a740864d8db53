/*
 * Signs in, which includes a refresh, and checks what was stored: the last refresh date and the
 * custom query title, plus the forms and news lists that MainActivity shows. Then one form file is
 * deleted from m_dataDir and the refresh button is tapped. That form must leave the list while the
 * others stay.
 */
package com.lorvafen.airmobility.client.android;

import static org.junit.Assert.*;

import android.content.Intent;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.activity.MainActivity;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Refresh: what the server serves is stored and shown on the home screen, and a later refresh replaces it. */
public class RefreshTest extends AppTestCase
{
	@Test
	public void refreshStoresAndShowsTheServersContent() throws Exception
	{
		Intent home = signedIn();
		assertNotNull(app().getConfigValues().getValue("lastRefreshDate"));
		assertEquals("Earlier submissions", app().getConfigValues().getValue("customQueryTitle"));

		MainActivity main = Robolectric.buildActivity(MainActivity.class, home).setup().get();
		String forms = listText(main.findViewById(R.id.main_layout_formcontainer));
		assertTrue(forms, forms.contains("Expense Note"));
		assertTrue(forms, forms.contains("Store Visit"));
		main.findViewById(R.id.navigation_news).performClick();
		String news = listText(main.findViewById(R.id.main_layout_newscontainer));
		// News rows show each item's title together with its date.
		assertTrue(news, news.contains("Route changes") && news.contains("New season") && news.contains("5/1/24"));

		// Without this file the next refresh no longer serves Expense Note.
		new File(m_dataDir, "forms/15_expense_note.xml").delete();
		main.findViewById(R.id.navigation_refresh).performClick();
		// The refresh finishes asynchronously, so the list is polled until the form is gone.
		waitFor(() -> !listText(main.findViewById(R.id.main_layout_formcontainer)).contains("Expense Note"));
		assertTrue(listText(main.findViewById(R.id.main_layout_formcontainer)).contains("Store Visit"));
	}
}
