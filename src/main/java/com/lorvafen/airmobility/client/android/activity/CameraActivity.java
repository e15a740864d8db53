package com.lorvafen.airmobility.client.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.background.TakePhotoHandler;
import com.lorvafen.airmobility.client.android.field.AndroidPhotoAirMobilityField;
import com.lorvafen.airmobility.client.android.storage.PhotoStore;
import com.lorvafen.airmobility.client.utils.StringUtils;

import java.io.FileOutputStream;

/**
 * Camera preview with a capture button. The picture is stored as a photo of the form given in the
 * formId extra, and returned as image://saved/<recordId>_<fileName>.
 */
public class CameraActivity extends Activity implements SurfaceHolder.Callback
{
	private Camera m_camera;
	private SurfaceView m_preview;
	private boolean m_bSurfaceReady = false;
	private String m_sFormId;
	private TakePhotoHandler m_handler;
	private boolean m_bTakingPicture = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// Any exit without a stored picture reports RESULT_CANCELED.
		setResult(RESULT_CANCELED);

		String s = getIntent().getStringExtra("formId");
		m_sFormId = ((StringUtils.isEmpty(s) ? null : s));

		FrameLayout layout = new FrameLayout(this);
		m_preview = new SurfaceView(this);
		m_preview.getHolder().addCallback(this);
		layout.addView(m_preview, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		Button captureButton = new Button(this);
		captureButton.setText(R.string.camera);
		captureButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				takePicture();
			}
		});
		layout.addView(captureButton, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));

		setContentView(layout);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		m_camera = Camera.open();
		startPreview();
	}

	@Override
	protected void onPause()
	{
		// The camera is shared with other apps, so it is released whenever this screen is not in front.
		if (m_camera != null)
		{
			m_camera.stopPreview();
			m_camera.release();
			m_camera = null;
		}
		super.onPause();
	}

	public void surfaceCreated(SurfaceHolder holder)
	{
		m_bSurfaceReady = true;
		startPreview();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
	}

	public void surfaceDestroyed(SurfaceHolder holder)
	{
		m_bSurfaceReady = false;
	}

	/**
	 * Starts the preview once both the camera and the surface are there, turned to match the
	 * display; the picture is turned the same way.
	 */
	private void startPreview()
	{
		if (m_camera == null || !m_bSurfaceReady)
			return;

		try
		{
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, info);
			int[] degrees = { 0, 90, 180, 270 };
			int rotation = getWindowManager().getDefaultDisplay().getRotation();
			int result = (info.orientation - degrees[rotation % 4] + 360) % 360;
			m_camera.setDisplayOrientation(result);
			Camera.Parameters params = m_camera.getParameters();
			params.setRotation(result);
			m_camera.setParameters(params);

			m_camera.setPreviewDisplay(m_preview.getHolder());
			m_camera.startPreview();
			m_bTakingPicture = false;
		}
		catch (Exception e)
		{
			Log.d("CameraActivity", "Error starting camera preview: " + e.getMessage());
		}
	}

	private void takePicture()
	{
		if (m_camera == null || m_bTakingPicture)
			return;

		m_bTakingPicture = true;
		m_camera.takePicture(null, null, new Camera.PictureCallback()
		{
			@Override
			public void onPictureTaken(byte[] data, Camera camera)
			{
				savePicture(data);
			}
		});
	}

	/**
	 * Writes the JPEG to the app's files and records it in the photo store, through TakePhotoHandler.
	 */
	private void savePicture(final byte[] data)
	{
		m_handler = new TakePhotoHandler(this);
		m_handler.begin(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					String fileName = AndroidPhotoAirMobilityField.getNewPhotoFileName();
					FileOutputStream fs = openFileOutput(fileName, Context.MODE_PRIVATE);
					fs.write(data);
					fs.close();
					Integer id = (new PhotoStore(CameraActivity.this)).addPhoto(fileName, m_sFormId);

					Uri imageUri = Uri.parse("image://saved/" + id.toString() + "_" + fileName);
					// The result is set before end() so it is in place when the activity finishes.
					CameraActivity.this.setResult(RESULT_OK, (new Intent()).setData(imageUri));

					m_handler.end(true, null);
				}
				catch (Throwable e)
				{
					m_handler.end(false, StringUtils.getErrorDisplay(e));
				}
			}
		});
	}

	/**
	 * On failure the preview starts again after the alert, so the user can try again.
	 */
	public void handlePictureTaken(boolean success, String errorMessage)
	{
		if (success)
		{
			finish();
		}
		else
		{
			(new AlertDialog.Builder(this))
				.setTitle(R.string.camera_error)
				.setMessage(errorMessage)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(R.string.okay, null)
				.show();
			m_bTakingPicture = false;
			if (m_camera != null)
				m_camera.startPreview();
		}
	}
}
