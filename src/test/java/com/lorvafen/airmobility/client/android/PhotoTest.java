package com.lorvafen.airmobility.client.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.media.ExifInterface;
import android.widget.GridView;
import android.widget.ImageView;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.activity.FormActivity;
import com.lorvafen.airmobility.client.android.activity.ViewImageActivity;
import com.lorvafen.airmobility.client.android.field.AndroidPhotoAirMobilityField;
import com.lorvafen.airmobility.client.android.storage.PhotoStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/** Photo: the camera app's picture is resized and turned upright, stored and shown; a gallery pick; the viewer deletes one. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTest extends DeviceTestCase
{
	// A landscape JPEG, dark on its left half, as a camera held upright writes it: EXIF says turn it 90 degrees.
	private static void writePicture(OutputStream out) throws Exception
	{
		Bitmap bitmap = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		canvas.clipRect(0, 0, 800, 1200);
		canvas.drawColor(Color.BLACK);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
	}

	private static Bitmap stored(FormActivity form, int position) throws Exception
	{
		String[] photo = ((AndroidPhotoAirMobilityField) form.getForm().getFieldByIds(531, 5301)).getPhotoList().get(position);
		return BitmapFactory.decodeStream(form.openFileInput(photo[1]));
	}

	@Test
	public void photosAreResizedTurnedStoredAndDeleted() throws Exception
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
		app().getConfigValues().updateValue("photoSize", "Small");
		FormActivity form = openForm("Shelf Photo");

		// The camera app writes its picture to the file it was given.
		form.findViewById(R.id.add_photo_button).performClick();
		Intent camera = shadowOf(form).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		File file = new File(form.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment());
		writePicture(new FileOutputStream(file));
		ExifInterface exif = new ExifInterface(file.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		shadowOf(form).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals("1 photo added.", textOf(form.findViewById(R.id.status_text)).trim());
		assertFalse(file.exists());
		Bitmap photo = stored(form, 0);
		assertEquals(480, photo.getWidth());
		assertEquals(640, photo.getHeight());
		assertTrue(Color.red(photo.getPixel(240, 100)) < 60 && Color.red(photo.getPixel(240, 540)) > 200);

		// A picture picked from the gallery at a larger size, turned upright too.
		app().getConfigValues().updateValue("photoSize", "Medium");
		File picked = new File(Environment.getExternalStorageDirectory(), "DCIM/shelf.jpg");
		picked.getParentFile().mkdirs();
		writePicture(new FileOutputStream(picked));
		exif = new ExifInterface(picked.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		form.findViewById(R.id.pick_photo_button).performClick();
		Intent gallery = shadowOf(form).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		shadowOf(form).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		assertEquals("2 photos added.", textOf(form.findViewById(R.id.status_text)).trim());
		assertEquals(1024, stored(form, 1).getHeight());

		// A cell the grid recycles for another position shows that position's photo.
		GridView grid = (GridView) form.findViewById(R.id.grid);
		assertEquals(2, grid.getAdapter().getCount());
		ImageView cell = (ImageView) grid.getAdapter().getView(0, null, grid);
		grid.getAdapter().getView(1, cell, grid);
		assertEquals(stored(form, 1).getHeight() / 4, ((BitmapDrawable) cell.getDrawable()).getBitmap().getHeight());

		// The first photo opened in the viewer and deleted.
		int id = (int) grid.getAdapter().getItemId(0);
		grid.performItemClick(null, 0, id);
		ViewImageActivity viewer = start(form, ViewImageActivity.class).get();
		viewer.findViewById(R.id.delete_photo_button).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(viewer.isFinishing());
		shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
		assertEquals("1 photo added.", textOf(form.findViewById(R.id.status_text)).trim());
		assertNull(new PhotoStore(form).getPhoto(id));
		assertNotNull(new PhotoStore(form).getPhoto((int) grid.getAdapter().getItemId(0)));
	}
}
