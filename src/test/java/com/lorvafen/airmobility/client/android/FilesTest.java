package com.lorvafen.airmobility.client.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;
import android.widget.VideoView;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.activity.FormActivity;
import com.lorvafen.airmobility.client.android.activity.VideoActivity;
import com.lorvafen.airmobility.client.android.activity.ViewDocumentsActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowVideoView;

/** The file browser field lists folders and videos and picks one, the video plays with its controls, the documents folder is listed. */
public class FilesTest extends DeviceTestCase
{
	@Test
	public void aVideoIsBrowsedPickedAndPlayedAndDocumentsListed() throws Exception
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File documents = new File(Environment.getExternalStorageDirectory(), "airmobility");
		File video = new File(documents, "Training/intro.mp4");
		video.getParentFile().mkdirs();
		Files.write(video.toPath(), new byte[64]);
		Files.write(new File(documents, "planogram.txt").toPath(), "Shelf 1".getBytes());
		File form55 = new File(m_dataDir, "forms/55_training_video.xml");
		Files.write(form55.toPath(), new String(Files.readAllBytes(form55.toPath()), "UTF-8").replace("/sdcard/airmobility", documents.getPath()).getBytes("UTF-8"));

		serverConfig("DocAndGPS", "true");
		FormActivity form = openForm("Training Video");
		ListView list = (ListView) form.findViewById(R.id.file_list);
		assertEquals("..\nTraining\n", listText(list));
		tap(list, "Training");
		assertEquals(video.getParent(), textOf(form.findViewById(R.id.title)).trim());
		tap(list, "intro.mp4");
		assertEquals(video.getPath(), form.getForm().getFieldByIds(551, 5501).getValue());
		answer(DialogInterface.BUTTON_POSITIVE);

		ActivityController<VideoActivity> player = start(form, VideoActivity.class);
		ShadowVideoView screen = shadowOf((VideoView) player.get().findViewById(R.id.surface_view));
		assertEquals(Uri.fromFile(video).toString(), screen.getVideoURIString());
		assertEquals(ShadowVideoView.START, screen.getCurrentVideoState());
		player.get().findViewById(R.id.pause).performClick();
		assertEquals(ShadowVideoView.PAUSE, screen.getCurrentVideoState());
		player.get().findViewById(R.id.play).performClick();
		assertEquals(ShadowVideoView.START, screen.getCurrentVideoState());
		player.get().findViewById(R.id.stop).performClick();
		assertEquals(ShadowVideoView.STOP, screen.getCurrentVideoState());
		player.pause().stop().destroy();

		// The documents row of the settings tab lists the documents folder; a file opens in a viewer.
		m_main.findViewById(R.id.navigation_settings).performClick();
		tap(listIn(m_main.findViewById(R.id.main_layout_settingscontainer)), m_main.getString(R.string.documents_name));
		ViewDocumentsActivity docs = start(m_main, ViewDocumentsActivity.class).get();
		assertEquals("planogram.txt\n", listText(docs.getListView()));
		docs.getListView().performItemClick(null, 0, 0);
		Intent viewer = shadowOf(docs).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals("content://" + docs.getPackageName(), viewer.getData().getScheme() + "://" + viewer.getData().getAuthority());
		assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		assertEquals("Shelf 1", new BufferedReader(new InputStreamReader(docs.getContentResolver().openInputStream(viewer.getData()))).readLine());
		assertEquals("text/plain", viewer.getType());
	}
}
