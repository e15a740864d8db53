/*
 * Background handler for camera capture. Its title and message come from string resources, and on
 * completion the CameraActivity receives the result before the base class's end handling runs.
 */
package com.lorvafen.airmobility.client.android.background;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.activity.CameraActivity;

public class TakePhotoHandler extends BackgroundHandler {

	private CameraActivity m_cameraActivity;

	public TakePhotoHandler(CameraActivity cameraActivity) {
		super(cameraActivity,
					cameraActivity.getString(R.string.camera),
					cameraActivity.getString(R.string.capturing_image));
		m_cameraActivity = cameraActivity;
	}

	@Override
	protected void handleEnd(boolean success, String error) {
		m_cameraActivity.handlePictureTaken(success, error);
		super.handleEnd(success, error);
	}
}
