package com.lorvafen.airmobility.client.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListView;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.activity.*;
import com.lorvafen.airmobility.client.android.storage.OutboxItem;
import com.lorvafen.airmobility.client.android.storage.OutboxStore;
import com.lorvafen.airmobility.client.android.storage.SavedRecordStore;
import com.lorvafen.airmobility.client.android.utils.FileUtils;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** J4 tabbed home, J5 icon home, J9 form list, J20 notifications. */
public class HomeTest extends AppTestCase
{
	private static ListView list(MainActivity main, int container)
	{
		return (ListView) ((android.view.ViewGroup) ((android.view.ViewGroup) main.findViewById(container)).getChildAt(0)).getChildAt(0);
	}

	@Test
	public void tabbedHomeOpensTheRowsOfEachTab() throws Exception
	{
		Intent intent = signedIn();
		Bundle draft = new Bundle();
		draft.putString("1001", "101");
		new SavedRecordStore(CustomApplication.getAppContext()).saveFormData("d12", "12", "Store Visit draft", "Saved", false, "", draft);
		app().getConfigValues().updateValue("DocAndGPS", "true");
		app().getConfigValues().updateValue("videoLibraryCommand", "Videos");
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

		ListView forms = list(main, R.id.main_layout_formcontainer);
		assertTrue(listText(forms).matches("(?s).*Saved Forms\\s*Store Visit draft.*"));
		clickRow(forms, "Expense Note");
		assertEquals("form://launch/15", shadowOf(main).getNextStartedActivity().getDataString());
		clickRow(forms, "Store Visit draft");
		assertEquals("d12", shadowOf(main).getNextStartedActivity().getStringExtra("uniqueId"));

		main.findViewById(R.id.navigation_rcategories).performClick();
		clickRow(list(main, R.id.main_layout_resourcescontainer), "Guides");
		assertEquals("1", started(main, ResourceCategoryActivity.class).getIntent().getStringExtra("id"));
		main.findViewById(R.id.navigation_news).performClick();
		clickRow(list(main, R.id.main_layout_newscontainer), "Route changes");
		assertEquals("4", started(main, NewsItemActivity.class).getIntent().getStringExtra("id"));

		main.findViewById(R.id.navigation_settings).performClick();
		ListView settings = list(main, R.id.main_layout_settingscontainer);
		clickRow(settings, "About");
		started(main, AboutActivity.class);
		clickRow(settings, "Diagnostics");
		started(main, DiagnosticsActivity.class);
		clickRow(settings, "Privacy");
		started(main, PrivacyActivity.class);
		clickRow(settings, "Earlier submissions");
		assertEquals("getSubmittedValues", started(main, CustomQueryActivity.class).getIntent().getStringExtra("command"));
		clickRow(settings, "Videos");
		assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(main).getNextStartedActivity().getAction());
		clickRow(settings, "Outbox");
		assertEquals("The outbox is empty.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		clickRow(settings, "GPS");
		assertEquals("GPS Log", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		clickRow(settings, "Options");
		assertNotNull(ShadowAlertDialog.getLatestDialog().findViewById(R.id.options_photo_size_spinner));

		main.findViewById(R.id.navigation_forms).performClick();
		new File(m_dataDir, "forms/15_expense_note.xml").delete();
		// The pull ends in the layout's refresh listener (its spinner animation is not run here).
		((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(main.findViewById(R.id.swipe_refresh), "mListener")).onRefresh();
		waitFor(() -> !listText(list(main, R.id.main_layout_formcontainer)).contains("Expense Note"));
	}

	@Test
	public void trainingAndLinksTabsAndBackWithAFullOutbox() throws Exception
	{
		Intent intent = signedIn();
		app().getConfigValues().updateValue("noLinksAndTraining", "false");
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		main.findViewById(R.id.navigation_training).performClick();
		assertEquals("Store Visit", listText(list(main, R.id.main_layout_trainingcontainer)).trim().split("\n")[0]);
		main.findViewById(R.id.navigation_links).performClick();
		assertEquals("Expense Note", listText(list(main, R.id.main_layout_linkscontainer)).trim().split("\n")[0]);

		new OutboxStore(CustomApplication.getAppContext()).addItem(new OutboxItem());
		main.onBackPressed();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.submit_now_question), shadowOf(ask).getMessage().toString());
		// Shown on the activity (a dialog on the application context cannot be shown on a device).
		assertSame(main, FileUtils.getActivityFromView(ask.getWindow().getDecorView()));
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
	}
}
