/*
 * Drives a signature capture from start to finish. It opens a form, starts the signature screen
 * from the form's add button, sends a zigzag stroke to the pad as touch events, saves, and then
 * hands the signature activity's result back to the form by hand. It then checks three things: the
 * form's status text, the Photo reference stored in the field, and the pixels of the saved
 * picture. Native graphics mode makes the pad's drawing land as real pixels in the bitmap read
 * back at the end.
 */
package com.lorvafen.airmobility.client.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.activity.FormActivity;
import com.lorvafen.airmobility.client.android.activity.SignatureActivity;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/** Signature: strokes drawn on the pad are saved as a picture in the field. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignatureTest extends DeviceTestCase
{
	@Test
	public void aDrawnSignatureIsSavedInTheField() throws Exception
	{
		FormActivity form = openForm("Manager Sign-Off");
		form.findViewById(R.id.add_photo_button).performClick();
		SignatureActivity signature = start(form, SignatureActivity.class).get();
		View pad = signature.findViewById(R.id.signature_surface_view);
		// Five points that alternate between y 60 and y 100 from x 40 to x 200, so the ink crosses
		// the whole box scanned below.
		int[][] stroke = { { 40, 60 }, { 80, 100 }, { 120, 60 }, { 160, 100 }, { 200, 60 } };
		// The first point is sent as ACTION_DOWN and the rest as ACTION_MOVE, with event times 0
		// to 4; the UP at time 9 ends the stroke on the last point.
		for(int i = 0; i < stroke.length; i++)
			pad.dispatchTouchEvent(MotionEvent.obtain(0, i, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, stroke[i][0], stroke[i][1], 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 9, MotionEvent.ACTION_UP, 200, 60, 0));
		// Runs the queued main-looper work so the pad has handled the stroke before Save is
		// pressed.
		shadowOf(Looper.getMainLooper()).idle();
		signature.findViewById(R.id.signature_save_button).performClick();
		waitFor(() -> signature.isFinishing());

		// Robolectric does not deliver results between activities by itself, so the form's pending
		// request is answered with the signature screen's result code and intent.
		shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent, shadowOf(signature).getResultCode(), shadowOf(signature).getResultIntent());
		assertEquals(form.getString(R.string.one_signature), textOf(form.findViewById(R.id.status_text)).trim());
		String uri = shadowOf(signature).getResultIntent().getDataString();
		// The last segment of the data URI is split at its first underscore into the record id and
		// the file name; for example, a segment "12_sig.png" gives "12" and "sig.png".
		String[] idFile = uri.substring(uri.lastIndexOf('/') + 1).split("_", 2);
		assertEquals("<Photo recordId=\"" + idFile[0] + "\" order=\"1\"/>", form.getForm().getFieldByIds(541, 5401).getValue());

		// The picture holds the ink on a white ground.
		Bitmap picture = BitmapFactory.decodeStream(form.openFileInput(idFile[1]));
		int dark = 0, light = 0;
		// Scans the 180 by 60 box from x 30 to 209 and y 50 to 109 and tests the low byte of each
		// pixel. Under 80 counts as ink, over 200 counts as ground, and values in between count as
		// neither.
		for(int x = 30; x < 210; x++)
			for(int y = 50; y < 110; y++)
				if((picture.getPixel(x, y) & 0xFF) < 80)
					dark++;
				else if((picture.getPixel(x, y) & 0xFF) > 200)
					light++;
		// Out of 10800 scanned pixels, more than 300 dark and 3000 light ones show a drawn line on
		// a mostly white picture.
		assertTrue(dark + " dark, " + light + " light", dark > 300 && light > 3000);
	}
}
