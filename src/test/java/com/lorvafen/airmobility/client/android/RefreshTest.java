package com.lorvafen.airmobility.client.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.activity.MainActivity;
import com.lorvafen.airmobility.client.android.activity.StartupActivity;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;

/** J3 refresh: what the server serves is stored and shown on the home screen, and a later refresh replaces it. */
public class RefreshTest extends AppTestCase
{
	@Test
	public void refreshStoresAndShowsTheServersContent() throws Exception
	{
		app().setClientIdentifier("5550100001");
		app().saveClientIdentifier();
		app().getConfigValues().updateValue("showWholeIntro", Boolean.FALSE);
		StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
		final Intent[] home = new Intent[1];
		waitFor(() -> (home[0] = shadowOf(startup).getNextStartedActivity()) != null);
		assertNotNull(app().getConfigValues().getValue("lastRefreshDate"));
		assertEquals("Earlier submissions", app().getConfigValues().getValue("customQueryTitle"));

		MainActivity main = Robolectric.buildActivity(MainActivity.class, home[0]).setup().get();
		String forms = listText(main.findViewById(R.id.main_layout_formcontainer));
		assertTrue(forms, forms.contains("Expense Note"));
		assertTrue(forms, forms.contains("Store Visit"));
		main.findViewById(R.id.navigation_news).performClick();
		String news = listText(main.findViewById(R.id.main_layout_newscontainer));
		assertTrue(news, news.contains("Route changes") && news.contains("New season") && news.contains("5/1/24"));

		new File(m_dataDir, "forms/15_expense_note.xml").delete();
		main.findViewById(R.id.navigation_refresh).performClick();
		waitFor(() -> !listText(main.findViewById(R.id.main_layout_formcontainer)).contains("Expense Note"));
		assertTrue(listText(main.findViewById(R.id.main_layout_formcontainer)).contains("Store Visit"));
	}
}
