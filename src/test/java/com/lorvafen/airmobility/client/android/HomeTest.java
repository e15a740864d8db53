/*
 * Exercises the tabbed MainActivity, the icon-grid HomeActivity that the useTabbedHomeActivity
 * setting switches to, the form list and the notifications screen. Settings are written to
 * app().getConfigValues() before an activity is built, so the screen sets itself up with them.
 * Each tap is followed at once by a check of the started intent, since getNextStartedActivity
 * removes it from the shadow's queue, or by started(...) for the activity it opened.
 */
package com.lorvafen.airmobility.client.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.activity.*;
import com.lorvafen.airmobility.client.android.storage.NotificationItemStore;
import com.lorvafen.airmobility.client.android.storage.OutboxItem;
import com.lorvafen.airmobility.client.android.storage.OutboxStore;
import com.lorvafen.airmobility.client.android.storage.SavedRecordStore;
import com.lorvafen.airmobility.client.android.utils.FileUtils;
import com.lorvafen.airmobility.client.storage.NotificationItemIndex;

import java.io.File;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Tabbed home, icon home, form list, notifications. */
public class HomeTest extends AppTestCase
{
	/** A draft of form 12 as FormActivity keeps it. */
	private static void saveDraft() throws Exception
	{
		Bundle draft = new Bundle();
		draft.putString("1001", "101");
		// Stored under unique id d12, which opening the draft passes as the uniqueId extra.
		new SavedRecordStore(CustomApplication.getAppContext()).saveFormData("d12", "12", "Store Visit draft", "Saved", false, "", draft);
	}

	private static HomeActivity iconHome() throws Exception
	{
		// Written before the activity is built, so it is in place during setup.
		app().getConfigValues().updateValue("useTabbedHomeActivity", "false");
		return Robolectric.buildActivity(HomeActivity.class, signedIn()).setup().get();
	}

	/** Taps the grid icon named name, once the grid is laid out again after the last tap. */
	private static void tap(Activity a, String name)
	{
		// Idling first lets the grid finish rebinding after the previous tap before its children
		// are searched.
		shadowOf(Looper.getMainLooper()).idle();
		RecyclerView grid = (RecyclerView) a.findViewById(R.id.recycler_view);
		for(int i = 0; i < grid.getChildCount(); i++)
			if(textOf(grid.getChildAt(i)).contains(name))
			{
				grid.getChildAt(i).findViewById(R.id.action_icon).performClick();
				return;
			}
		// The grid's whole text goes in the message, so a missing icon shows what was there.
		throw new AssertionError("no icon " + name + " in " + textOf(grid));
	}

	/** A finger drags the row to the left across the list, as ItemTouchHelper takes a swipe. */
	private static void swipeLeft(RecyclerView list, View row)
	{
		// All events share down time t and come 100 ms apart: down near the right edge, moves
		// leftward, and up at x 10.
		long t = SystemClock.uptimeMillis();
		// y is the row's middle, so every event stays on that row.
		float y = row.getTop() + row.getHeight() / 2f, w = list.getWidth();
		float[] xs = { w - 10, w - 40, w / 2, 10 };
		for(int i = 0; i < xs.length; i++)
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, xs[i], y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, 10, y, 0));
		// Two seconds of looper time let the posted swipe work and the row's removal finish.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
	}

	@Test
	public void tabbedHomeOpensTheRowsOfEachTab() throws Exception
	{
		Intent intent = signedIn();
		// The draft is saved before MainActivity is built, so it is in the form list at setup.
		saveDraft();
		app().getConfigValues().updateValue("DocAndGPS", "true");
		// The Videos row clicked below has the label set here.
		app().getConfigValues().updateValue("videoLibraryCommand", "Videos");
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

		View forms = main.findViewById(R.id.main_layout_formcontainer);
		// The draft follows a Saved Forms heading.
		assertTrue(listText(forms).matches("(?s).*Saved Forms\\s*Store Visit draft.*"));
		clickRow(forms, "Expense Note");
		// A form row starts its form through a form launch URI carrying the form's id.
		assertEquals("form://launch/15", shadowOf(main).getNextStartedActivity().getDataString());
		clickRow(forms, "Store Visit draft");
		// A draft row opens by its unique id instead.
		assertEquals("d12", shadowOf(main).getNextStartedActivity().getStringExtra("uniqueId"));

		main.findViewById(R.id.navigation_rcategories).performClick();
		clickRow(main.findViewById(R.id.main_layout_resourcescontainer), "Guides");
		// The Guides row opens its category by id.
		assertEquals("1", started(main, ResourceCategoryActivity.class).getIntent().getStringExtra("id"));
		main.findViewById(R.id.navigation_news).performClick();
		clickRow(main.findViewById(R.id.main_layout_newscontainer), "Route changes");
		assertEquals("4", started(main, NewsItemActivity.class).getIntent().getStringExtra("id"));

		main.findViewById(R.id.navigation_settings).performClick();
		View settings = main.findViewById(R.id.main_layout_settingscontainer);
		clickRow(settings, "Videos");
		// Videos asks for content to be picked.
		assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(main).getNextStartedActivity().getAction());
		clickRow(settings, "Outbox");
		// With nothing queued, the outbox answers with this message.
		assertEquals("The outbox is empty.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		clickRow(settings, "GPS");
		assertEquals("GPS Log", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		clickRow(settings, "Options");
		assertNotNull(ShadowAlertDialog.getLatestDialog().findViewById(R.id.options_photo_size_spinner));

		main.findViewById(R.id.navigation_forms).performClick();
		// With its file deleted, Expense Note must be gone from the list once the refresh ends.
		new File(m_dataDir, "forms/15_expense_note.xml").delete();
		// The pull ends in the layout's refresh listener (its spinner animation is not run here).
		((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(main.findViewById(R.id.swipe_refresh), "mListener")).onRefresh();
		// A short idle starts the refresh's posted work; the list is then polled, as it changes
		// later.
		ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
		waitFor(() -> !listText(main.findViewById(R.id.main_layout_formcontainer)).contains("Expense Note"));
	}

	@Test
	public void trainingAndLinksTabsAndBackWithAFullOutbox() throws Exception
	{
		Intent intent = signedIn();
		// With this false, the Training and Links tabs are opened below.
		app().getConfigValues().updateValue("noLinksAndTraining", "false");
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		main.findViewById(R.id.navigation_training).performClick();
		// The Training tab lists Store Visit first, and its row launches form 12.
		assertEquals("Store Visit", listText(main.findViewById(R.id.main_layout_trainingcontainer)).trim().split("\n")[0]);
		clickRow(main.findViewById(R.id.main_layout_trainingcontainer), "Store Visit");
		assertEquals("form://launch/12", shadowOf(main).getNextStartedActivity().getDataString());
		main.findViewById(R.id.navigation_links).performClick();
		assertEquals("Expense Note", listText(main.findViewById(R.id.main_layout_linkscontainer)).trim().split("\n")[0]);
		clickRow(main.findViewById(R.id.main_layout_linkscontainer), "Expense Note");
		assertEquals("form://launch/15", shadowOf(main).getNextStartedActivity().getDataString());

		// With an item in the outbox, Back asks whether to submit now.
		new OutboxStore(CustomApplication.getAppContext()).addItem(new OutboxItem());
		main.onBackPressed();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.submit_now_question), shadowOf(ask).getMessage().toString());
		// Shown on the activity (a dialog on the application context cannot be shown on a device).
		assertSame(main, FileUtils.getActivityFromView(ask.getWindow().getDecorView()));
		// Declining the question still leaves, so the activity finishes.
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
	}

	@Test
	public void iconHomeTakesEveryIconAction() throws Exception
	{
		app().getConfigValues().updateValue("useTabbedHomeActivity", "false");
		ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, signedIn()).setup();
		HomeActivity home = controller.get();
		// Icons are listed in grid order, one label per line.
		assertEquals("Store visit\nAll forms\nGuides\nWeb site\nMore\n", textOf(home.findViewById(R.id.recycler_view)));
		assertTrue(listText(home.findViewById(R.id.trailing_list)).contains("Route changes"));
		assertTrue(((TextView) home.findViewById(R.id.ticker_text_view)).getText().toString().contains("Submit visit reports the same day."));
		// Two background images and their wrap-around copies.
		ViewPager pager = (ViewPager) home.findViewById(R.id.image_pager);
		assertEquals(4, pager.getAdapter().getCount());
		// The first image leads to news item 3.
		((View) pager.getAdapter().instantiateItem(pager, 1)).performClick();
		assertEquals("3", started(home, NewsItemActivity.class).getIntent().getStringExtra("id"));

		tap(home, "Store visit");
		assertEquals("form://launch/12", shadowOf(home).getNextStartedActivity().getDataString());
		tap(home, "All forms");
		// All forms opens the form list in the main display context.
		assertEquals("main", started(home, FormListActivity.class).getIntent().getStringExtra("displayContext"));
		tap(home, "Guides");
		started(home, ResourceCategoryListActivity.class);
		tap(home, "Web site");
		assertEquals(m_sServerUrl + "/files/guide.txt", shadowOf(home).getNextStartedActivity().getDataString());
		// newsList has no icon in this grid, so its action is taken by calling takeAction
		// directly.
		HomeActivity.takeAction(home, "newsList", "", "", "News", "4", "4");
		started(home, NewsListActivity.class);
		home.findViewById(R.id.powered_by).performClick();
		started(home, AboutActivity.class);

		tap(home, "More");
		// More opens another HomeActivity with its own grid, titled More.
		HomeActivity more = started(home, HomeActivity.class);
		assertEquals("More", more.getSupportActionBar().getTitle());
		tap(more, "Merchandising");
		assertEquals("2", started(more, ResourceCategoryActivity.class).getIntent().getStringExtra("id"));
		tap(more, "Season news");
		assertEquals("3", started(more, NewsItemActivity.class).getIntent().getStringExtra("id"));
		tap(more, "Visit guide");
		// The resource is fetched before the viewer starts, so the queue is peeked until the
		// intent arrives, then taken.
		waitFor(() -> shadowOf(more).peekNextStartedActivity() != null);
		assertEquals(Intent.ACTION_VIEW, shadowOf(more).getNextStartedActivity().getAction());
		tap(more, "Second rep");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> more.isFinishing());
		// Confirming Second rep changes the app's client identifier and finishes the screen.
		assertEquals("5550100003", app().getClientIdentifier());

		// The forced refresh is due once its time has passed since the last attempt.
		app().getConfigValues().updateValue("forceRefreshAfterSeconds", "60");
		app().getConfigValues().updateValue("lastRefreshAttemptDate", "1");
		app().getConfigValues().updateValue("lastRefreshDate", "1");
		// Both times are set to 1, long before 60 seconds ago; pausing and resuming runs the
		// check, and a later lastRefreshDate proves the refresh ran.
		controller.pause().resume();
		waitFor(() -> app().getConfigValues().getLongValue("lastRefreshDate", 0L) > 1);
	}

	@Test
	public void formListShowsTheContextsFormsAndDrafts() throws Exception
	{
		HomeActivity home = iconHome();
		// The draft is saved after the home is built but before the list opens, and still shows.
		saveDraft();
		tap(home, "All forms");
		FormListActivity forms = started(home, FormListActivity.class);
		View list = forms.findViewById(android.R.id.content);
		assertTrue(listText(list).matches("(?s).*Store Visit.*Expense Note.*Saved Forms\\s*Store Visit draft.*"));
		// Not every form is listed: Safety Check is left out of the main context.
		assertFalse(listText(list).contains("Safety Check"));
		clickRow(list, "Expense Note");
		assertEquals("form://launch/15", shadowOf(forms).getNextStartedActivity().getDataString());
		clickRow(list, "Store Visit draft");
		assertEquals("d12", shadowOf(forms).getNextStartedActivity().getStringExtra("uniqueId"));
	}

	@Test
	public void notificationsNewestFirstSwipedAwayDeletedAndReadOnLeaving() throws Exception
	{
		HomeActivity home = iconHome();
		assertFalse(home.findViewById(R.id.action_mail).isEnabled());
		Context context = CustomApplication.getAppContext();
		NotificationItemStore store = new NotificationItemStore(context);
		// Stored and announced as MessagingService does with a pushed message.
		for(int i = 1; i <= 3; i++)
			store.set(new NotificationItemIndex("Message " + i, "Body " + i, "", null, new Date(1714550400000L + i * 60000L), true, (long) i));
		// Each stored message is one minute after the one before, so Message 3 is newest; the
		// broadcast announces them and the home screen then enables Mail.
		context.sendBroadcast(new Intent(CustomApplication.ACTION_PUSH_NOTIFICATION));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(home.findViewById(R.id.action_mail).isEnabled());

		shadowOf(home).clickMenuItem(R.id.action_mail);
		NotificationsActivity notifications = started(home, NotificationsActivity.class);
		RecyclerView list = (RecyclerView) notifications.findViewById(R.id.recycler_view);
		// The newest message comes first, with its body and time below its title.
		assertTrue(textOf(list).matches("(?s)Message 3\nBody 3\n5/1/24 8:03 AM.*Message 2.*Message 1.*"));
		// Swiping the first row away deletes Message 3 from the store as well, leaving two.
		swipeLeft(list, list.getChildAt(0));
		assertEquals("Message 2", textOf(list).split("\n")[0]);
		assertEquals(2, store.getCollection(false).size());
		notifications.onBackPressed();
		// Leaving the screen marks the remaining messages read, so none count as new.
		assertEquals(0, store.getNewCount());

		shadowOf(home).clickMenuItem(R.id.action_mail);
		notifications = started(home, NotificationsActivity.class);
		// The options menu is built and prepared by hand so its first item can be chosen.
		Menu menu = new MenuBuilder(notifications);
		notifications.onPrepareOptionsMenu(menu);
		notifications.onOptionsItemSelected(menu.getItem(0));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Confirming that item empties both the store and the shown list.
		assertEquals(0, store.size());
		assertEquals(0, ((RecyclerView) notifications.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
	}
}
