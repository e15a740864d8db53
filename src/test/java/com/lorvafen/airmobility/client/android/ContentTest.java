package com.lorvafen.airmobility.client.android;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.activity.*;
import com.lorvafen.airmobility.client.android.service.InboxService;
import com.lorvafen.airmobility.client.android.storage.ResourceStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Downloads, resources, news. */
public class ContentTest extends AppTestCase
{
	/** The system's part: the InboxService that a started runs. */
	private static void runInbox(Activity a)
	{
		// Services started earlier are skipped until the InboxService request is found.
		Intent service = shadowOf(a.getApplication()).getNextStartedService();
		while(!service.getComponent().getClassName().equals(InboxService.class.getName()))
			service = shadowOf(a.getApplication()).getNextStartedService();
		// The command is run with flags 0 and start id 1.
		Robolectric.buildService(InboxService.class, service).create().startCommand(0, 1);
	}

	private static HomeActivity iconHome() throws Exception
	{
		// The value is set before the activity is built, so the home screen reads it while it is
		// created.
		app().getConfigValues().updateValue("useTabbedHomeActivity", "false");
		return Robolectric.buildActivity(HomeActivity.class, signedIn()).setup().get();
	}

	@Test
	public void downloadsLandInTheFilesDirWithProgressAndAFailureIsMarked() throws Exception
	{
		// One more resource, on a server that takes the request and answers only when let go.
		ServerSocket held = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		// Resource 9 is added just before </Resources>, with its URL pointing at that socket.
		Path content = m_dataDir.toPath().resolve("content.xml");
		Files.write(content, new String(Files.readAllBytes(content), UTF_8).replace("</Resources>", "<Resource id=\"9\" title=\"Price list\" categoryId=\"2\" url=\"http://127.0.0.1:"
				+ held.getLocalPort() + "/prices.pdf\" extension=\"pdf\" length=\"1\" timestamp=\"0\"/></Resources>").getBytes(UTF_8));
		HomeActivity home = iconHome();
		View progress = home.findViewById(R.id.download_progress);
		assertEquals(View.GONE, progress.getVisibility());
		runInbox(home);
		// The download that hangs keeps the progress bar visible long enough to see it.
		waitFor(() -> progress.getVisibility() == View.VISIBLE);
		// Closing the socket makes the download of resource 9 fail, and the progress bar then
		// hides.
		held.close();
		waitFor(() -> progress.getVisibility() == View.GONE);

		File files = home.getFilesDir();
		// A resource is saved as resource_file_r plus its id and extension; here resource 7
		// becomes resource_file_r7.txt.
		assertArrayEquals(Files.readAllBytes(new File(m_dataDir, "files/guide.txt").toPath()), Files.readAllBytes(new File(files, "resource_file_r7.txt").toPath()));
		assertArrayEquals(Files.readAllBytes(new File(m_dataDir, "files/news1.png").toPath()), Files.readAllBytes(new File(files, "news_image_3.png").toPath()));
		// Exactly one header image file must exist.
		assertEquals(1, files.list((dir, name) -> name.startsWith("header_file_") && name.endsWith(".png")).length);
		ResourceStore store = new ResourceStore(home);
		assertFalse(store.getResourceCollection("r7").get(0).is_error);
		// The failed resource is flagged as an error, and no file is left behind for it.
		assertTrue(store.getResourceCollection("r9").get(0).is_error);
		assertFalse(new File(files, "resource_file_r9.pdf").exists());
	}

	@Test
	public void resourceCategoriesLeadToADocumentOpenedInAViewer() throws Exception
	{
		HomeActivity home = iconHome();
		runInbox(home);
		// Both conditions are needed: the file exists, and every counted resource has been
		// downloaded.
		waitFor(() -> new File(home.getFilesDir(), "resource_file_r7.txt").exists() && InboxService.downloadedResourceCount == InboxService.resourceCount);
		HomeActivity.takeAction(home, "resourceCategoryList", "1", "", "Guides", "3", "3");
		ResourceCategoryListActivity categories = started(home, ResourceCategoryListActivity.class);
		// Runs of blank lines are collapsed and the leading newline is dropped, so only the row
		// text is compared.
		assertEquals("Guides\nResource category\n", listText(categories.findViewById(android.R.id.content)).replaceAll("\n+", "\n").substring(1));
		clickRow(categories.findViewById(android.R.id.content), "Guides");
		ResourceCategoryActivity page = started(categories, ResourceCategoryActivity.class);
		assertEquals("Guides", page.getSupportActionBar().getTitle());
		String rows = listText(page.findViewById(android.R.id.content));
		// (?s) lets the whitespace between rows include line breaks.
		assertTrue(rows, rows.matches("(?s)\\s*Merchandising\\s*Visit guide\\s*How a store visit goes\\s*"));

		clickRow(page.findViewById(android.R.id.content), "Visit guide");
		Intent viewer = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals("text/plain", viewer.getType());
		// The viewer is granted read access to the URI, since the file is private to the app.
		assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		Uri uri = viewer.getData();
		// The URI's authority is the app's package name.
		assertEquals("content://" + page.getPackageName(), uri.getScheme() + "://" + uri.getAuthority());
		// Reading through the content resolver returns the exact bytes of the source file.
		assertArrayEquals(Files.readAllBytes(new File(m_dataDir, "files/guide.txt").toPath()), readAll(page.getContentResolver().openInputStream(uri)));
	}

	/** The stream's bytes; it stays open (closing a provider's stream here needs java.io opened to Robolectric). */
	private static byte[] readAll(InputStream in) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Reads one byte at a time until read() returns -1.
		for(int c = in.read(); c >= 0; c = in.read())
			out.write(c);
		return out.toByteArray();
	}

	@Test
	public void newsListAndItemShowImageTextAndDate() throws Exception
	{
		HomeActivity home = iconHome();
		runInbox(home);
		waitFor(() -> new File(home.getFilesDir(), "news_image_3.png").exists() && InboxService.downloadedResourceCount == InboxService.resourceCount);
		HomeActivity.takeAction(home, "newsList", "", "", "News", "4", "4");
		NewsListActivity list = started(home, NewsListActivity.class);
		String rows = listText(list.findViewById(android.R.id.content));
		// News items are shown in this order, each with its sender and a short date and time.
		assertTrue(rows, rows.matches("(?s).*New season.*Head office\\s*5/1/24 8:00 AM.*Route changes.*Dispatch\\s*5/2/24 12:00 PM.*"));
		clickRow(list.findViewById(android.R.id.content), "New season");
		NewsItemActivity item = started(list, NewsItemActivity.class);
		assertEquals("New season", item.getSupportActionBar().getTitle());
		assertEquals("5/1/24 8:00 AM", ((TextView) item.findViewById(R.id.Date)).getText().toString());
		assertTrue(((TextView) item.findViewById(R.id.Content)).getText().toString().startsWith("The new season displays go up on Monday."));
		ImageView image = (ImageView) item.findViewById(R.id.image_resource_viewView);
		assertEquals(View.VISIBLE, image.getVisibility());
		// The picture is the downloaded news image, checked through the path the bitmap was
		// created from.
		assertTrue(shadowOf(((android.graphics.drawable.BitmapDrawable) image.getDrawable()).getBitmap()).getCreatedFromPath().endsWith("news_image_3.png"));
	}
}
