/*
 * Background handler for signature capture. It takes its progress title and message from string
 * resources, and on completion tells the SignatureActivity the outcome before the base class runs
 * its own end handling.
 */
package com.lorvafen.airmobility.client.android.background;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.activity.SignatureActivity;

public class SignatureHandler extends BackgroundHandler {

	private SignatureActivity m_signatureActivity;

	public SignatureHandler(SignatureActivity signatureActivity) {
		super(signatureActivity,
					signatureActivity.getString(R.string.signature),
					signatureActivity.getString(R.string.capturing_signature));
		m_signatureActivity = signatureActivity;
	}

	@Override
	protected void handleEnd(boolean success, String error) {
		m_signatureActivity.handleCapture(success, error);
		super.handleEnd(success, error);
	}
}
