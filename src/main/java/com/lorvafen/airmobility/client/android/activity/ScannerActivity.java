package com.lorvafen.airmobility.client.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.background.TakePhotoHandler;
import com.lorvafen.airmobility.client.android.ui.CircleImageButton;
import com.lorvafen.airmobility.client.utils.StringUtils;

import java.util.Hashtable;
import java.util.List;

public class ScannerActivity extends Activity {
		
	private Camera mCamera;
	/**
	 * Static and starting as true, so the torch is on the first time the preview starts.
	 */
	private static boolean lightOn = true;
	private CameraPreview m_preview;
	private View m_Layout;
	private TakePhotoHandler m_handler;
	private SeekBar m_seekBar;
	private String m_sFormId;
	
	public void clickCancelButton(View v) {
		finish();
	}
	
	/**
	 * Flips the torch state and dims the button to 0.8 alpha when the torch is off. The camera is
	 * touched only while it is open, because surfaceDestroyed sets mCamera to null.
	 */
	public void clickLightButton(View v) {
		
		lightOn = !lightOn;
		CircleImageButton lightButton = (CircleImageButton)(m_Layout.findViewById(R.id.light_button));
		lightButton.setAlpha(lightOn ? 1.0f : 0.8f);
	    if (mCamera != null) {
            Camera.Parameters param = mCamera.getParameters();
            param.setFlashMode(lightOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            mCamera.setParameters(param);
	    }
	     
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
	    // requestFeature has to come before any content is set, so it runs first.
	    getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// Backing out without a decode returns a cancelled result.
		setResult(RESULT_CANCELED);
		
        String s = getIntent().getStringExtra("formId");
        m_sFormId = ((StringUtils.isEmpty(s) ? null : s));
		
		m_Layout = getLayoutInflater().inflate(R.layout.scan_page, null);
		
	    // Create our Preview view and set it as the content of our activity.

		FrameLayout preview = (FrameLayout) m_Layout.findViewById(R.id.scan_container);
		
		preview.removeAllViews();
		
		FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		fl.gravity = Gravity.CENTER;
		FocusView focusView = new FocusView(this);
		// The overlay is added at index 0 first.
		preview.addView(focusView, 0, fl);
		
	    mCamera = Camera.open();
	    m_preview = new CameraPreview(ScannerActivity.this, mCamera);
	    m_preview.setId(ViewCompat.generateViewId()); 
		
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)m_preview.getLayoutParams();
		if (lp == null)
		{
			lp = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);
		}
		lp.gravity = Gravity.CENTER;
		m_preview.setLayoutParams(lp);
		// Inserting the preview at index 0 pushes the overlay to index 1. FrameLayout draws
		// children in index order, so the dimming overlay is painted over the camera image.
		preview.addView(m_preview, 0, fl);
		setContentView(m_Layout);
		
		LinearLayout horizontalPanel = (LinearLayout)(m_Layout.findViewById(R.id.horizontal_button_panel));
		LinearLayout verticalPanel = (LinearLayout)(m_Layout.findViewById(R.id.vertical_button_panel));

		// Portrait shows the vertical button panel, and any other orientation shows the horizontal
		// one.
		boolean portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		verticalPanel.setVisibility(portrait ? View.VISIBLE : View.GONE);
		horizontalPanel.setVisibility(portrait ? View.GONE : View.VISIBLE);
		
	}
	
	/**
	 * Rotates the preview to match the screen and returns the sensor's own mounting angle, not the
	 * rotation it applied. For a back camera at 90° with the screen at ROTATION_0, it sets (90 - 0
	 * + 360) % 360 = 90. At ROTATION_90 it sets 0.
	 */
	public int setCameraDisplayOrientation(Activity activity,
	         int cameraId, Camera camera) {
		int result;
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		int degrees = 0;
         switch (rotation) {
             case Surface.ROTATION_0: degrees = 0; break;
             case Surface.ROTATION_90: degrees = 90; break;
             case Surface.ROTATION_180: degrees = 180; break;
             case Surface.ROTATION_270: degrees = 270; break;
         }

         if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
             // A front camera mirrors its image, so the summed angle is negated. For a sensor at
             // 270° and rotation 0: 270, then (360 - 270) % 360 = 90.
             result = (info.orientation + degrees) % 360;
             result = (360 - result) % 360;  // compensate the mirror
         } else {  // back-facing
             result = (info.orientation - degrees + 360) % 360;
         }
         camera.setDisplayOrientation(result);
         return info.orientation;
	}

	/** A basic Camera preview class */
	private class CameraPreview extends SurfaceView 
	implements SurfaceHolder.Callback, PreviewCallback {
		private static final String TAG = "CameraPreview";
		private SurfaceHolder mHolder;
		private Camera mCamera;
		/**
		 * Chosen in onMeasure and read by surfaceChanged. It stays null until a measure pass finds
		 * a size that fits.
		 */
		private Size mPreviewSize = null;
		private List<Size> mSupportedPreviewSizes;
		private Context mContext;
		private MultiFormatReader mMultiFormatReader;
		private int CameraOrientation = 0;

		public CameraPreview(final Context context, Camera camera) {
			super(context);
			mContext = context;
			mCamera = camera;
			CameraOrientation = setCameraDisplayOrientation((Activity)context, Camera.CameraInfo.CAMERA_FACING_BACK, camera);
			mMultiFormatReader = new MultiFormatReader();

			// Logs each supported preview size, width/height, at error level.
			mSupportedPreviewSizes = mCamera.getParameters().getSupportedPreviewSizes();
			for (Size size : mSupportedPreviewSizes) {
				Log.e(TAG, size.width + "/" + size.height);
			}
			// Install a SurfaceHolder.Callback so we get notified when the
			// underlying surface is created and destroyed.
			mHolder = getHolder();
			mHolder.addCallback(this);
			// deprecated setting, but required on Android versions prior to 3.0
			mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}

		/**
		 * A camera is opened here only if surfaceDestroyed released it earlier. The activity field
		 * is updated as well so the light button can reach the new instance.
		 */
		public void surfaceCreated(SurfaceHolder holder) {
			if (mCamera == null) {
				mCamera = Camera.open();
				ScannerActivity.this.mCamera = mCamera;
				CameraOrientation = setCameraDisplayOrientation((Activity)mContext, Camera.CameraInfo.CAMERA_FACING_BACK, mCamera);
			}
		}

		/**
		 * Removing the preview callback stops frames from reaching onPreviewFrame. Both references
		 * are cleared so nothing uses the released camera, and any exception, for instance from an
		 * already-null camera, is swallowed.
		 */
		public void surfaceDestroyed(SurfaceHolder holder) {
			// Stop the preview and release the camera.
			try {
				mCamera.stopPreview();
				mCamera.setPreviewDisplay(null);
				mCamera.setPreviewCallback(null);
				mCamera.release();
				mCamera = null;
				ScannerActivity.this.mCamera = null;
				
			} catch (Exception e){}

		}

		/**
		 * When rotated is true, the Y plane is turned 90° clockwise: pixel (x, y) goes to row x,
		 * column height-1-y of an image height wide. With width 4 and height 2, (0,0) lands at
		 * index 1 and (0,1) at index 0. Only the first width*height bytes are copied, and the rest
		 * of the new buffer stays zero.
		 */
		public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height, boolean rotated) 
		{
			byte[] rotDataYUV;

			if(rotated)
			{
				rotDataYUV = new byte[data.length];
	            for (int y = 0; y < height; y++) {
	                for (int x = 0; x < width; x++)
	                	rotDataYUV[x * height + height - y - 1] = data[x + y * width];
	            }

	            int tmp = width; // Here we are swapping
	            width = height;
	            height = tmp;
	        }
			else
				rotDataYUV = data;

        
			int centerX = width/2;
			int centerY = height/2;
			// The crop is a centred square whose side is 90% of the shorter side. For 1280x720
			// unrotated: dim = 324, giving left 316, top 36, and a 648x648 area. After rotation,
			// 720x1280 gives left 36 and top 316.
			int dim = (int) (Math.min(width, height) * 0.9 / 2);
			RectF rect = new RectF(centerX - dim, centerY - dim, centerX + dim, centerY + dim);
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(rotDataYUV, width, height,
					(int) rect.left, (int) rect.top, (int) rect.width(), (int) rect.height() , false);
			return source;
		}	

		/**
		 * Every frame is tried twice, first as delivered and then rotated, so a code can be read
		 * in either orientation. The frame size is read from the current camera parameters on each
		 * call.
		 */
		public void onPreviewFrame(byte[] data, Camera camera) {
			
			Camera.Parameters params = camera.getParameters();
			Camera.Size size = params.getPreviewSize();
			
			int width = size.width;
			int height = size.height;
			
			Result rawResult = null;
			
			// Try decoding once as-is and once rotated.
			for (int i = 0; i < 2; i++) {
				PlanarYUVLuminanceSource source = this.buildLuminanceSource(data, width, height, i == 1);
		        if (source != null)
		        {
		            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
		            
		            try
		            {
		            	// setHints has to run before decodeWithState, which reuses the readers
		            	// that setHints prepares. An empty table leaves the reader on its default
		            	// formats.
		            	Hashtable<DecodeHintType, Object> hints = new Hashtable<DecodeHintType, Object>();
		            	mMultiFormatReader.setHints(hints);
		                rawResult = mMultiFormatReader.decodeWithState(bitmap);
		            }
		            catch (NotFoundException e) {
		    			// Don't care
		            } catch (NullPointerException e) {
		    			Log.e("Derp", e.toString());
		            } catch (ArrayIndexOutOfBoundsException e) {
		    			Log.e("Derp", e.toString());
		            }
		            finally
		            {
		            	// Resetting after each attempt clears reader state before the next attempt
		            	// or the next frame.
		            	mMultiFormatReader.reset();
		            }
		        }
		
		        // A success on the first pass skips the rotated attempt.
		        if (rawResult != null) {
		        	// Stop after the first successful decode.
		        	mCamera.stopPreview();
		        	
		        	// The decoded text is appended to the scheme as is, and the caller reads it
		        	// from the intent's data URI.
		        	Uri imageUri = Uri.parse("barcode://" + rawResult.getText());
		        	ScannerActivity.this.setResult(Activity.RESULT_OK, (new Intent()).setData(imageUri));
		        	finish();
		        	return;
		        }
			}
		}

		/**
		 * Restarts the preview with the torch state, the size chosen in onMeasure and continuous
		 * focus when supported, then registers this object for frames so decoding begins. If
		 * mPreviewSize is still null, the exception is caught and logged and the preview is not
		 * started.
		 */
		public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
			Log.e(TAG, "surfaceChanged => w=" + w + ", h=" + h);
			// If your preview can change or rotate, take care of those events here.
			// Make sure to stop the preview before resizing or reformatting it.

			if (mHolder.getSurface() == null)
				// preview surface does not exist
				return;

			// stop preview before making changes
			try {
				// The preview has to be stopped before its parameters change.
				mCamera.stopPreview();
			} catch (Exception e) {
				// ignore: tried to stop a non-existent preview
			}

			try {
				Parameters params = mCamera.getParameters();
				params.setFlashMode(lightOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
				params.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
				// The focus mode is set only when listed, because setParameters rejects
				// unsupported values.
				if(params.getSupportedFocusModes().contains(
						Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
					params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
				}
				mCamera.setParameters(params);
				mCamera.setPreviewDisplay(holder);
				mCamera.setPreviewCallback(this);
				mCamera.startPreview();

			} catch (Exception e) {
				Log.d(TAG, "Error starting camera preview: " + e.getMessage());
			}
		}
		
		
		/**
		 * Keeps the view at the preview's aspect ratio by stretching one side. In portrait, a
		 * 1080-wide view with a 1280x720 preview gets a height of 1080*1280/720 = 1920. In
		 * landscape, the width is derived from the height in the same way. If no size was chosen,
		 * the resolved size is used unchanged.
		 */
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		    // Size the preview to the aspect ratio of the chosen camera preview size.
		    final int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		    final int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		    boolean isPortrait = ((mContext.getResources().getConfiguration().orientation) == Configuration.ORIENTATION_PORTRAIT);
		    if (mSupportedPreviewSizes != null) {
		        mPreviewSize = getOptimalPreviewSize(mSupportedPreviewSizes, width, height, isPortrait);
		    }
		    int newWidth = width, newHeight = height;
		    if (mPreviewSize != null) {
		            if(isPortrait) {
		                newHeight = (int) (width * ((float) (mPreviewSize.width) / (float) (mPreviewSize.height)));
		            } else {
		                newWidth = (int) (height * ((float) (mPreviewSize.width) / (float) (mPreviewSize.height)));
		            }
			    setMeasuredDimension(newWidth, newHeight);
		    }
		    super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY),
				            MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
		}

		/**
		 * Each candidate is first turned to the screen's orientation: tall in portrait, wide
		 * otherwise. Only sizes that fit inside the view are considered, and the closest ratio
		 * wins. minDiff tightens even when a candidate is not adopted. For a 1080x1920 portrait
		 * view, 1280x720 becomes 720x1280, a ratio of 0.5625 with a difference of 0. The method
		 * returns null when no size fits.
		 */
		private Size getOptimalPreviewSize(List<Size> sizes, int width, int height, boolean isPortrait) {
		    double targetRatio = (double) width / height;

		    Size optimalSize = null;
		    double minDiff = 99999.9;
		    int optimalWidth = Integer.MIN_VALUE;
		    int optimalHeight = Integer.MIN_VALUE;

		    // Try to find an size match aspect ratio and size
		    for (Size size : sizes) {
		    	boolean sizeType = (size.height > size.width);
		    	int cw = size.width;
		    	int ch = size.height;
		    	if (isPortrait) {
			    //Match between targetRatio and actualSense
			    if(!sizeType) {
			    	ch = size.width;
			    	cw = size.height;
			    }
		    	} else {
		    	//match between targetRatio and inverse actualSense
		    	    if(sizeType) {
		    	    	cw = size.height;
		    	    	ch = size.width;
		    	    }
		    	}
		    	if(cw <= width && ch <= height) {
		    		double ratio = (double) cw / ch;
		    		double ratioDiff = Math.abs(ratio - targetRatio);

		    		if (ratioDiff < minDiff) {
		    			if(cw > optimalWidth || ch > optimalHeight) {
		    				optimalSize = size;
		    				optimalWidth = cw;
		    				optimalHeight = ch;
		    			}
		    			minDiff = ratioDiff;
		    		}
		    	}		        
		    }
		    return optimalSize;
		}


	}
	
	/**
	 * Overlay that darkens everything except a centred square.
	 */
	public class FocusView extends View {

		private Path mPath = new Path();
		private Paint mTransparentPaint;
		private Paint mSemiBlackPaint;

		public FocusView(Context context) {
		    super(context);
		    initPaints();
		}

		public FocusView(Context context, AttributeSet attrs) {
		    super(context, attrs);
		    initPaints();
		}

		public FocusView(Context context, AttributeSet attrs, int defStyle) {
		    super(context, attrs, defStyle);
		    initPaints();
		}

		private void initPaints() {
		    mTransparentPaint = new Paint();
		    mTransparentPaint.setColor(Color.TRANSPARENT);
		    mTransparentPaint.setStrokeWidth(10.0f);
		    mSemiBlackPaint = new Paint();
		    mSemiBlackPaint.setColor(Color.TRANSPARENT);
		    mSemiBlackPaint.setStrokeWidth(10.0f);
		}

		@Override
		protected void onDraw(Canvas canvas) {
		    super.onDraw(canvas);

		    // Get the actual bounds of the focus square
		    mPath.reset();
		    
		    // Uses the same square formula as buildLuminanceSource, applied to the canvas size
		    // rather than the camera frame size.
		    int centerX = canvas.getWidth()/2;
		    int centerY = canvas.getHeight()/2;
		    int dim = (int) (Math.min(canvas.getWidth(), canvas.getHeight()) * 0.9 / 2);
		    
		    RectF rect = new RectF(centerX - dim, centerY - dim, centerX + dim, centerY + dim);
		    mPath.addRect(rect, android.graphics.Path.Direction.CW);
		    // The inverse fill makes the path cover everything outside the square, so clipping to
		    // it limits the fill below to the surround.
		    mPath.setFillType(android.graphics.Path.FillType.INVERSE_EVEN_ODD);

		    canvas.clipPath(mPath);
		    // Fills the clipped surround with semi-transparent black.
		    canvas.drawColor(Color.parseColor("#A6000000"));
		}

	}
	
}
