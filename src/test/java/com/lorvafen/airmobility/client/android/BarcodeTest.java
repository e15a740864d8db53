/*
 * Checks that a QR code shown to the camera ends up in the form field, and that a code the field
 * rejects brings up a dialog to scan again. frame() draws the code into a preview frame of the
 * camera's own size. scan() starts the scanner the form launched, destroys and recreates its
 * preview surface, then passes that frame to the preview callback. Robolectric does not deliver
 * activity results on its own, so the test passes the scanner's result code and intent back to the
 * form itself.
 */
package com.lorvafen.airmobility.client.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.activity.FormActivity;
import com.lorvafen.airmobility.client.android.activity.ScannerActivity;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/** Barcode: a camera frame holding a code is decoded into the field; a code failing the field's regex asks to scan again. */
public class BarcodeTest extends DeviceTestCase
{
	// What the camera shows: the code drawn as the Y plane of a preview frame, the UV half grey.
	private static byte[] frame(String code, Camera.Size size) throws Exception
	{
		// The code is drawn at 300×300 pixels and placed in the centre of the frame, so the
		// preview size must be at least 300 pixels in each direction.
		BitMatrix matrix = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 300, 300);
		// A YUV 4:2:0 preview frame has width*height luma bytes followed by half as many chroma
		// bytes; for example, 640×480 gives 460800 bytes.
		byte[] data = new byte[size.width * size.height * 3 / 2];
		// Every byte starts at 255, which gives a white background; only dark modules are then set
		// to 0.
		Arrays.fill(data, (byte) 255);
		// The offsets centre the code: at 640×480 the x offset is 170 and the y offset is 90, so
		// module (0,0) lands at index 90*640+170.
		for(int y = 0; y < 300; y++)
			for(int x = 0; x < 300; x++)
				if(matrix.get(x, y))
					data[(y + (size.height - 300) / 2) * size.width + x + (size.width - 300) / 2] = 0;
		return data;
	}

	/**
	 * The scanner must be the form's most recent started activity. It is returned so the caller
	 * can read its finishing state, result code and result intent.
	 */
	private ScannerActivity scan(FormActivity form, String code) throws Exception
	{
		ScannerActivity scanner = start(form, ScannerActivity.class).get();
		// The screen goes to the background and back: its preview surface is destroyed and made again.
		SurfaceView surface = (SurfaceView) ((ViewGroup) scanner.findViewById(R.id.scan_container)).getChildAt(0);
		((SurfaceHolder.Callback) surface).surfaceDestroyed(surface.getHolder());
		((SurfaceHolder.Callback) surface).surfaceCreated(surface.getHolder());
		// The camera comes from the scanner's private field. Its parameters give the preview size
		// that the frame must match.
		Camera camera = ReflectionHelpers.getField(scanner, "mCamera");
		// The camera hands its frame to the preview, the scanner's preview callback.
		Camera.PreviewCallback preview = (Camera.PreviewCallback) ((ViewGroup) scanner.findViewById(R.id.scan_container)).getChildAt(0);
		// The frame is built at the reported preview size, so the decoder reads it with the same
		// dimensions as a real camera frame.
		preview.onPreviewFrame(frame(code, camera.getParameters().getPreviewSize()), camera);
		return scanner;
	}

	@Test
	public void aScannedCodeLandsInTheField() throws Exception
	{
		// Camera 0 is registered on the shadow camera with orientation 90, so the scanner has a
		// camera to open.
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.orientation = 90;
		ShadowCamera.addCameraInfo(0, info);
		FormActivity form = openForm("Shelf Scan");
		// The permission is granted before the scan button is clicked, so the scanner can open the
		// camera.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);

		form.findViewById(R.id.scan_button).performClick();
		ScannerActivity scanner = scan(form, "SKU-0042");
		// A successful decode finishes the scanner without any further input.
		assertTrue(scanner.isFinishing());
		// The scanner's result is handed to the form as the answer to the request the form
		// started.
		shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
		assertEquals("SKU-0042", textOf(form.findViewById(R.id.current_barcode_text)).trim());
		assertEquals("SKU-0042", form.getForm().getFieldByIds(511, 5101).getValue());

		// A code the field's regex refuses asks to scan again; Cancel leaves the scanner.
		form.findViewById(R.id.scan_button).performClick();
		scanner = scan(form, "SHELF-7");
		shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(form.getString(R.string.bad_scan)));
		// A rejected code is not stored, and the field stays empty.
		assertEquals("", form.getForm().getFieldByIds(511, 5101).getValue());
		// The positive button asks for another scan, which starts a new scanner that is then
		// picked up.
		answer(DialogInterface.BUTTON_POSITIVE);
		scanner = start(form, ScannerActivity.class).get();
		((ViewGroup) scanner.findViewById(R.id.vertical_button_panel)).getChildAt(0).performClick();
		// The first button of the panel cancels, so the scanner finishes with RESULT_CANCELED.
		assertTrue(scanner.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
	}
}
