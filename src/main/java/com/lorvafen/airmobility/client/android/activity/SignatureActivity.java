package com.lorvafen.airmobility.client.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.AndroidAirMobilityApplication;
import com.lorvafen.airmobility.client.android.background.SignatureHandler;
import com.lorvafen.airmobility.client.android.storage.PhotoStore;
import com.lorvafen.airmobility.client.android.ui.SignatureSurfaceView;
import com.lorvafen.airmobility.client.utils.StringUtils;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class SignatureActivity extends Activity {

	private SignatureSurfaceView m_surfaceView;
	private RelativeLayout m_layout;
	private Button m_saveButton;
	private Button m_cancelButton;
	private String m_sFormId;
	private SignatureHandler m_handler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		
        String s = getIntent().getStringExtra("formId");
        // An empty or missing formId is stored as null.
        m_sFormId = ((StringUtils.isEmpty(s) ? null : s));
        
        int pageId = R.layout.am_signature;
        // Tablets get their own layout.
        if(AndroidAirMobilityApplication.isTablet(this))
        {
        	pageId = R.layout.am_tablet_signature;
        }
		m_layout = (RelativeLayout) getLayoutInflater().inflate(pageId, null);
		
		m_saveButton = (Button)m_layout.findViewById(R.id.signature_save_button);
		m_saveButton.setOnClickListener(new View.OnClickListener() {	
			
			@Override
			public void onClick(View v) {
				
				// With no strokes there is nothing to save, so the activity closes with the
				// cancelled result.
				if(m_surfaceView.m_hasDrawing)
				{
					captureSignature();
				}
				else
				{
					finish();
				}
			}
		});
		
		m_cancelButton = (Button)m_layout.findViewById(R.id.signature_cancel_button);
		m_cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		setContentView(m_layout);
		// The listeners read m_surfaceView only when clicked, so it can be assigned after they are
		// attached.
		m_surfaceView = (SignatureSurfaceView) m_layout.findViewById(R.id.signature_surface_view);
	}

    public void captureSignature() {
    	
		m_handler = new SignatureHandler(this);		
		Runnable backgroundTask = new Runnable () {
	
			@Override
			public void run() {
				try
				{
					m_handler.updateStatus(getString(R.string.capturing_signature));
					// The drawing cache has to be enabled before getDrawingCache returns the
					// view's bitmap.
					m_surfaceView.setDrawingCacheEnabled(true);
					Bitmap bitmap = m_surfaceView.getDrawingCache();
					String fileName = getNewSignatureFileName();
					// The photo record is created before the file is written, and its id becomes
					// part of the result URI.
					Integer id = (new PhotoStore(SignatureActivity.this)).addPhoto(fileName, m_sFormId);
					FileOutputStream fs = openFileOutput(fileName, Context.MODE_PRIVATE);
	
			        // compress to file & finalize file.
					BufferedOutputStream bs = new BufferedOutputStream(fs);
					// The JPEG at quality 95 goes straight to fs. Closing the buffered wrapper
					// also closes fs.
					bitmap.compress(Bitmap.CompressFormat.JPEG, 95, fs);
					bs.flush();
					bs.close();
					
					Uri imageUri = Uri.parse("image://saved/" + id.toString() + "_" + fileName);
		        	// The result is set before end(true) so that finishing the activity returns
		        	// it.
		        	SignatureActivity.this.setResult(RESULT_OK, (new Intent()).setData(imageUri));
	
					m_handler.end(true, null);
				}
				catch(Throwable e)
				{
					// Any failure is reported with a display string. If it happens before the
					// setResult call, the result stays cancelled.
					m_handler.end(false, StringUtils.getErrorDisplay(e));
				}
			}};
			m_handler.begin(backgroundTask);
	}
    
	/**
	 * Builds "signature_" plus the current time down to milliseconds, an underscore, a random
	 * number from 0 to 9999, and ".jpg". The random suffix separates names created within the same
	 * millisecond.
	 */
	public String getNewSignatureFileName() {
		StringBuffer sb = new StringBuffer("signature_");
		Calendar c = Calendar.getInstance();
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmssSSS_");
		sb.append(df.format(c.getTime()));
		sb.append(Integer.toString((int) Math.floor(Math.random() * 10000)));
		sb.append(".jpg");
		return sb.toString();
	 }
	
	/**
	 * Closes the screen on success. Otherwise it shows the message in an alert and leaves the
	 * screen open so the user can try again.
	 */
	public void handleCapture(boolean success, String errorMessage) {
		if(success == true) {
			finish();
		} else {
			(new AlertDialog.Builder(this))
			.setTitle(R.string.error)
			.setMessage(errorMessage)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setPositiveButton(R.string.okay, null)
		.show();
		}
	}
}
