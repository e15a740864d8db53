/*
 * Base class for Robolectric tests of the whole app. Before each test it copies stubs/data into a
 * new temporary folder, starts StandInServer on it, and points every server and event URL key at
 * it. After each test it stops the server and releases the outbox loop. signedIn runs
 * StartupActivity until it opens home, started builds the next activity, and waitFor pumps the
 * main looper while background threads work. textOf, listText, listIn and clickRow read and click
 * list rows.
 */
package com.lorvafen.airmobility.client.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvafen.airmobility.client.ConfigValues;
import com.lorvafen.airmobility.client.android.activity.StartupActivity;
import com.lorvafen.airmobility.client.android.service.OutboxService;

import java.io.File;
import java.util.HashMap;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import stubs.StandInServer;

/**
 * Starts the stand-in server on a free loopback port and points the app's server URLs at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase
{
	/**
	 * TemporaryFolder gives each test fresh folders and deletes them afterwards.
	 */
	@Rule
	public TemporaryFolder m_work = new TemporaryFolder();
	protected StandInServer m_server;
	protected String m_sServerUrl;
	protected File m_dataDir;

	@Before
	public void startServer() throws Exception
	{
		// FileProvider keeps the files folder of the first test that used it; each test has its own.
		ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
		m_dataDir = m_work.newFolder();
		// The relative path is resolved against the working directory of the test run.
		Path from = Paths.get("stubs/data");
		// Files.walk yields a folder before its contents, so each folder is created before its
		// files are copied into it. The root itself is skipped.
		for(Path p : (Iterable<Path>) Files.walk(from)::iterator)
			if(!p.equals(from))
				Files.copy(p, m_dataDir.toPath().resolve(from.relativize(p).toString()));
		// getPort reports the port actually bound, which is read next to build the URL.
		m_server = StandInServer.start(0, m_dataDir, m_work.newFolder());
		m_sServerUrl = "http://localhost:" + m_server.getPort() + "/am";
		ConfigValues config = app().getConfigValues();
		// All eight keys get the same URL, so requests reach this server whichever server entry
		// the app picks.
		for(String key : new String[] { "serverUrl", "testServerUrl", "demoServerUrl", "server0000000002",
				"serverEventUrl", "testServerEventUrl", "demoServerEventUrl", "event0000000002" })
			config.updateValue(key, m_sServerUrl);
	}


	/** As at a new process, the outbox loop of this test ends. */
	@After
	public void stopServer()
	{
		m_server.stop();
		// running is cleared before the notify, so the woken loop sees false and stops.
		ReflectionHelpers.setStaticField(OutboxService.class, "running", false);
		Object lock = ReflectionHelpers.getStaticField(OutboxService.class, "lock");
		synchronized(lock)
		{
			lock.notifyAll();
		}
	}

	protected static AndroidAirMobilityApplication app()
	{
		return CustomApplication.getAmApplication();
	}

	/**
	 * Runs the main looper until the condition holds; the app's background threads run meanwhile.
	 */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		// At most 4000 rounds of 10 ms, about 40 seconds plus looper work, run before it fails.
		for(int i = 0; i < 4000; i++)
		{
			// Idling runs queued main-thread work, such as runOnUiThread posts from background
			// threads.
			shadowOf(Looper.getMainLooper()).idle();
			if(condition.getAsBoolean())
				return;
			Thread.sleep(10);
		}
		throw new AssertionError("timed out");
	}

	/** The text of every TextView under v. */
	protected static String textOf(View v)
	{
		StringBuilder sb = new StringBuilder();
		// Traversal is depth-first, one line per TextView, with a parent before its children.
		if(v instanceof TextView)
			sb.append(((TextView) v).getText()).append('\n');
		if(v instanceof ViewGroup)
			for(int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				sb.append(textOf(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	/** Every row of the first list under v, laid out or not. */
	protected static String listText(View v)
	{
		if(v instanceof ListView)
		{
			StringBuilder sb = new StringBuilder();
			ListView list = (ListView) v;
			// getView with a null convert view builds every row, including those off screen.
			for(int i = 0; i < list.getAdapter().getCount(); i++)
				sb.append(textOf(list.getAdapter().getView(i, null, list)));
			return sb.toString();
		}
		if(v instanceof ViewGroup)
			for(int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
			{
				String s = listText(((ViewGroup) v).getChildAt(i));
				if(s != null)
					return s;
			}
		// Returns null when no ListView is found, so the parent goes on to its next child.
		return null;
	}

	/** Signs in as a known user and runs the start's refresh; the intent of the home screen it opens. */
	protected static Intent signedIn() throws Exception
	{
		app().setClientIdentifier("5550100001");
		app().saveClientIdentifier();
		app().getConfigValues().updateValue("showWholeIntro", Boolean.FALSE);
		StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
		final Intent[] home = new Intent[1];
		// getNextStartedActivity removes the intent it returns, so the one found is kept in the
		// array, which the lambda can write to.
		waitFor(() -> (home[0] = shadowOf(startup).getNextStartedActivity()) != null);
		return home[0];
	}

	/** The activity that a started next, built and shown; it must be of class c. */
	protected static <T extends Activity> T started(Activity a, Class<T> c)
	{
		Intent intent = shadowOf(a).getNextStartedActivity();
		// Fails with the intent, or null, when nothing or another class was started.
		if(intent == null || !intent.getComponent().getClassName().equals(c.getName()))
			throw new AssertionError("started " + intent);
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	/** The first list under v. */
	protected static ListView listIn(View v)
	{
		if(v instanceof ListView)
			return (ListView) v;
		for(int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if(listIn(((ViewGroup) v).getChildAt(i)) != null)
				return listIn(((ViewGroup) v).getChildAt(i));
		return null;
	}

	/** Clicks the first row, of the first list under v, whose text holds text. */
	protected static void clickRow(View v, String text)
	{
		ListView list = listIn(v);
		for(int i = 0; i < list.getAdapter().getCount(); i++)
		{
			View row = list.getAdapter().getView(i, null, list);
			if(textOf(row).contains(text))
			{
				// The click goes to the freshly built row view at index i, with the adapter's id
				// for that row.
				list.performItemClick(row, i, list.getAdapter().getItemId(i));
				return;
			}
		}
		throw new AssertionError("no row " + text + " in " + listText(list));
	}
}
