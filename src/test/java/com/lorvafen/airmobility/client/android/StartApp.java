/*
 * Launches StartupActivity under Robolectric on a 360 by 640 dp screen, lets its main-looper work
 * finish, and renders the window's decor view to target/start.png. A non-empty server system
 * property replaces the app's serverUrl before the activity is built, so the app talks to that
 * address.
 */
package com.lorvafen.airmobility.client.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.lorvafen.airmobility.client.android.activity.StartupActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under its host: Robolectric launches StartupActivity with the manifest's
 * CustomApplication, the app runs, and the screen it shows is written to target/start.png.
 * -Dserver=http://localhost:8080/am points the app at a running stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		String server = System.getProperty("server");
		// The override has to happen before buildActivity so the startup code reads the new URL;
		// an empty or missing property keeps the configured one.
		if(server != null && server.length() > 0)
			CustomApplication.getAmApplication().getConfigValues().updateValue("serverUrl", server);
		Activity activity = Robolectric.buildActivity(StartupActivity.class).setup().get();
		// Drains pending main-thread tasks so the picture shows the state reached after the
		// startup work posted to the looper.
		shadowOf(Looper.getMainLooper()).idle();
		View v = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, and ARGB_8888 keeps full colour for the
		// PNG.
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		// The target folder must already exist, or FileOutputStream throws; the quality of 100 has
		// no effect on lossless PNG output.
		try(FileOutputStream out = new FileOutputStream(new File("target", "start.png")))
		{
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
