package com.lorvafen.airmobility.client.android.field;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.media.ExifInterface;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.AndroidAirMobilityApplication;
import com.lorvafen.airmobility.client.android.AndroidAirMobilityForm;
import com.lorvafen.airmobility.client.android.CustomApplication;
import com.lorvafen.airmobility.client.android.activity.MainActivity;
import com.lorvafen.airmobility.client.android.activity.ViewImageActivity;
import com.lorvafen.airmobility.client.android.storage.PhotoStore;
import com.lorvafen.airmobility.client.android.ui.AmControlContainer;
import com.lorvafen.airmobility.client.android.ui.AmImageListAdapter;
import com.lorvafen.airmobility.client.android.ui.ExpandableHeightGridView;
import com.lorvafen.airmobility.client.android.utils.Utils;
import com.lorvafen.airmobility.client.field.PhotoAirMobilityField;
import com.lorvafen.airmobility.client.utils.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.acra.ACRA;

/**
 * Extends the Photo mobility field for the Android platform.
 *
 */
public class AndroidPhotoAirMobilityField extends PhotoAirMobilityField implements AndroidAirMobilityField
{

//////////////////////////////////////////////////////////////////////
// Custom UI working member variables
//////////////////////////////////////////////////////////////////////

    protected List<String[]> m_photoList = new ArrayList<String[]>();

    /**
     * View references are filled once by getView and cleared by exitForm, so they are null between
     * leaving a form and the next getView call.
     */
    protected View             m_layout;
    protected ExpandableHeightGridView m_gridView;
    protected TextView         m_statusText;
    protected Button           m_addPhotoButton;
    protected Button           m_pickPhotoButton;


//////////////////////////////////////////////////////////////////////
// Temporary member variables
//////////////////////////////////////////////////////////////////////

    protected File m_tempImageFile;
    /**
     * The value -1 marks "no id recorded"; addExternalPhoto resets it to -1 when it finishes, and
     * saveState/restoreState carry it across a Bundle.
     */
    protected int  m_iLastImageId = -1;

    /**
     * Non-null only while processPickedImageUri runs; addExternalPhoto uses it to choose reading
     * from a content URI instead of from a captured file.
     */
    protected Uri  m_PickedImageUri = null;


//////////////////////////////////////////////////////////////////////
// Create/Destroy methods
//////////////////////////////////////////////////////////////////////

    public AndroidPhotoAirMobilityField(long iId, long iTemplateId, String sId, boolean isNew)
    {
        // getValue returns XML elements rather than plain text, which is why the field is flagged
        // as holding an XML-formatted value.
        super(iId, iTemplateId, sId, isNew);
        setXmlFormattedValue(true);
    }


//////////////////////////////////////////////////////////////////////
// Add/remove photos to/from the list of photos
//////////////////////////////////////////////////////////////////////

    public void addPhoto(String[] photoInfo)
    {
        // Each entry is {record id, file name}; index 0 is the key that removePhoto,
        // markPhotosSaved and getValue rely on.
        m_photoList.add(photoInfo);

        ((AndroidAirMobilityForm) m_form).updateAllFields(null);
        // populateGrid rebuilds the adapter from the full list, so the thumbnails and the "N
        // photos added." text always reflect the list after the change.
        populateGrid();
    }

    /**
     * Matches by record id (index 0) only, so a caller can pass a new array holding just the same
     * id; the file name is not compared.
     */
    public void removePhoto(String[] photoInfo)
    {
        for (int i=0; i<m_photoList.size(); i++)
        {
            String[] savedPhotoInfo = (String[]) m_photoList.get(i);
            // Only the first entry with that id is removed, and the loop stops there; an id that
            // is not in the list leaves it unchanged but still refreshes the form and grid.
            if (savedPhotoInfo[0].equals(photoInfo[0]))
            {
                m_photoList.remove(i);
                break;
            }
        }

        ((AndroidAirMobilityForm) m_form).updateAllFields(null);
        populateGrid();
    }

    /**
     * Registering the field on entry means later camera or picker results handled by the activity
     * can find this field; exitField clears it again.
     */
    public void enterField()
    {
        super.enterField();
        ((AndroidAirMobilityForm) m_form).getActivity().setCurrentPhotoField(this);
    }

    public void exitField()
    {
        super.exitField();

        ((AndroidAirMobilityForm) m_form).getActivity().setCurrentPhotoField(null);
    }

//////////////////////////////////////////////////////////////////////
// Mark all photos as saved
//////////////////////////////////////////////////////////////////////

    public void markPhotosSaved(Integer iStatus)
    {
        // With an empty list, PhotoStore is never opened and nothing is marked.
        if (m_photoList != null && !m_photoList.isEmpty())
        {
            List<Integer> photoRecordIds = new ArrayList<Integer>();
            for (int i=0; i<m_photoList.size(); i++)
            {
                String[] photoInfo = (String[]) m_photoList.get(i);
                // Record ids are stored as strings; a non-numeric id throws NumberFormatException
                // here, before any record is marked saved.
                int iRecordId = Integer.valueOf(photoInfo[0]);
                photoRecordIds.add(iRecordId);
            }
            // All ids are collected first so PhotoStore receives them in one markSaved call with
            // the same status.
            PhotoStore photoStore = new PhotoStore(((AndroidAirMobilityForm) m_form).getContext());
            photoStore.markSaved(photoRecordIds, iStatus);
        }
    }


//////////////////////////////////////////////////////////////////////
// Populate the grid of images
//////////////////////////////////////////////////////////////////////

    private synchronized void populateGrid()
    {
        // getView builds m_layout, m_gridView and m_statusText on first use; without this call the
        // setAdapter below would hit a null grid when the list is restored before the view exists.
        getView(); // need an instance of the view to populate

        // Put the image adapter into the GridView
        AmImageListAdapter adapter = new AmImageListAdapter((AndroidAirMobilityForm) m_form, m_photoList);
        m_gridView.setAdapter(adapter);

        // In stacked layout an empty grid is hidden entirely, so there is no blank space where
        // thumbnails would be.
        if (m_isStacked)
        {
            // Show the grid only if there are photos to show.
            int iVisibility = (m_photoList != null && !m_photoList.isEmpty())?View.VISIBLE:View.GONE;
            m_layout.findViewById(R.id.grid).setVisibility(iVisibility);
        }

        // Make sure that the layout is recalculated.
        m_gridView.requestLayout();
        // The grid is told to expand to its content height, so after a count change it and the
        // container must be measured and drawn again or the old height would remain.
        m_layout.invalidate();

        // Determine the status text to set.
        String sStatusText = m_photoList.isEmpty()?CustomApplication.getAppContext().getString(R.string.no_photos):
                Integer.toString(m_photoList.size()) + " photo" +
                        (m_photoList.size() == 1?"":"s") +
                        " added.";

        // The text is built as "1 photo added." for one entry, or for three entries as "3 photos
        // added."; an empty list uses the no_photos string resource instead.
        if (m_statusText != null) m_statusText.setText(sStatusText);
    }

   /**
    * Creates the output file before launching the camera and stores it on the field, so
    * addExternalPhoto can find the capture through getTempImageFile once the camera returns.
    */
   public static void startCameraIntent(final Activity activity, final AndroidAirMobilityForm form, AndroidPhotoAirMobilityField currentPhotoField)
    {
        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Find a directory where images can be saved.
        File albumF = CustomApplication.getAppContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        // Create an image file name
        String imageFileName = getNewPhotoFilePrefix();
        try
        {
            // The temp file lives in the app-specific external Pictures directory, and its prefix
            // is the timestamped name from getNewPhotoFilePrefix.
            File f = File.createTempFile(imageFileName, "jpg", albumF);
            // The camera app receives a content URI from FileProvider rather than a raw file path;
            // the authority string must match a provider declared by the app, or getUriForFile
            // throws.
            Uri fileUri = FileProvider.getUriForFile(
                    CustomApplication.getAppContext(),
                    "com.lorvafen.am.playvolleyball",
                    f);
            i.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
            i.putExtra(MediaStore.EXTRA_VIDEO_QUALITY,1);
            currentPhotoField.setTempImageFile(f);
            // Any failure up to here, such as no writable directory or no matching provider, is
            // reported silently through ACRA and the camera is never started.
            activity.startActivityForResult(i, MainActivity.EXTERNAL_CAMERA_REQUEST_CODE);
        }
        catch (Throwable tExc)
        {
            ACRA.getErrorReporter().handleSilentException(tExc);
        }
    }

    public synchronized View getView()
    {
        // The attribute defaults to true, and it is applied only when the layout is first built; a
        // later change has no effect until exitForm clears the layout.
        boolean bAllowPick = getBooleanAttribute("allowPhotoPick", true);

        // The view hierarchy is built only once per form launch; later calls return the same
        // instance so listeners and references stay consistent.
        if (m_layout == null)
        {
            m_layout = ((AndroidAirMobilityForm) m_form).createControlContainer();
            ((AmControlContainer) m_layout).setInnerView(
                    ((AndroidAirMobilityForm) m_form).getLayoutInflater(),
                    R.layout.am_stacked_photo);

            // Configure the prompt
            ((TextView) m_layout.findViewById(R.id.label)).setText(Utils.configurePrompt(m_sPrompt));

            // Status text
            m_statusText = ((TextView) m_layout.findViewById(R.id.status_text));

            // Configure the grid
            m_gridView = (ExpandableHeightGridView) m_layout.findViewById(R.id.grid);
            // Expanded mode lets the grid size to all its items instead of scrolling inside the
            // form.
            m_gridView.setExpanded(true);

            // Add a listener for clicking a grid item
            m_gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                // The position indexes m_photoList directly, since populateGrid builds the adapter
                // from that same list.
                public void onItemClick(AdapterView<?> parent, View v, int position, long id)
                {
                    // Set the current photo field
                    ((AndroidAirMobilityForm) m_form).getActivity().setCurrentPhotoField(AndroidPhotoAirMobilityField.this);

                    // Get the photo
                    String[] photo = m_photoList.get(position);

                    // Launch an activity to view the image
                    Intent i = new Intent(Intent.ACTION_MAIN);
                    i.setComponent(new ComponentName(((AndroidAirMobilityForm) m_form).getActivity().getPackageName(),
                            ViewImageActivity.class.getName()));
                    i.setData(Uri.parse("image://view/" + photo[0] + "_" + photo[1]));
                    ((AndroidAirMobilityForm) m_form).getActivity().startActivityForResult(i, MainActivity.VIEW_IMAGE_REQUEST_CODE);
                }
            });

            // Configure the Add button
            m_addPhotoButton = (Button) m_layout.findViewById(R.id.add_photo_button);
            m_addPhotoButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    try
                    {
                        // Make sure the external directory is writable.
                        File externalDirectory = AndroidAirMobilityApplication.getAmFileDirectory(true, 2000);
                        // A null directory means external storage could not be used, so an alert
                        // is shown instead of starting the camera.
                        if (externalDirectory != null)
                        {
                            // Set the current photo field
                            ((AndroidAirMobilityForm) m_form).getActivity().setCurrentPhotoField(AndroidPhotoAirMobilityField.this);

                            // The last image id is recorded before the camera runs, so this field
                            // carries it across a Bundle round trip.
                            m_iLastImageId = findLastImageId();

                            // When the camera permission is missing, only the permission request
                            // (request code 1) is made and the camera is not started here; when
                            // permission is already granted, the camera intent starts at once.
                            if (ContextCompat.checkSelfPermission(CustomApplication.getAppContext(),
                                    Manifest.permission.CAMERA)
                                    != PackageManager.PERMISSION_GRANTED)
                            {
                                // Storage write permission is asked for in the same request as the
                                // camera.
                                ActivityCompat.requestPermissions(((AndroidAirMobilityForm) m_form).getActivity(),
                                        new String[]{Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        1);
                            }
                            else
                                startCameraIntent(((AndroidAirMobilityForm) m_form).getActivity(), (AndroidAirMobilityForm) m_form, AndroidPhotoAirMobilityField.this);
                        }
                        else
                        {
                            // Alert the user.
                            new AlertDialog.Builder(((AndroidAirMobilityForm) m_form).getActivity())
                                    .setTitle(R.string.camera_error)
                                    .setMessage(R.string.unable_open_camera)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setPositiveButton(R.string.okay, null)
                                    .show();
                        }
                    }
                    catch (Throwable tExc)
                    {
                        // Alert the user.
                        new AlertDialog.Builder(((AndroidAirMobilityForm) m_form).getActivity())
                                .setTitle(R.string.camera_access_error)
                                .setMessage(StringUtils.getErrorDisplay(tExc))
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setPositiveButton(R.string.okay, null)
                                .show();
                    }
                }
            });

            // Configure the Pick button
            m_pickPhotoButton = (Button) m_layout.findViewById(R.id.pick_photo_button);
            // Hides the pick button when the form disallows choosing existing photos.
            m_pickPhotoButton.setVisibility(bAllowPick?View.VISIBLE:View.GONE);
            m_pickPhotoButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    // Set the current photo field
                    ((AndroidAirMobilityForm) m_form).getActivity().setCurrentPhotoField(AndroidPhotoAirMobilityField.this);

                    try
                    {
                        // Same pattern as the camera button, with request code 2 and read plus
                        // write storage permissions; the picker only starts when read access is
                        // already granted.
                        if (ContextCompat.checkSelfPermission(CustomApplication.getAppContext(),
                                Manifest.permission.READ_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED)
                        {
                            ActivityCompat.requestPermissions(((AndroidAirMobilityForm) m_form).getActivity(),
                                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    2);
                        }
                        else
                            startPhotoPickerIntent(((AndroidAirMobilityForm) m_form).getActivity(), (AndroidAirMobilityForm) m_form, AndroidPhotoAirMobilityField.this);
                    }
                    catch (Throwable tExc)
                    {
                    }
                }
            });
        }

        return m_layout;
    }

    /**
     * Asks the system gallery for one or more images; the result comes back to the activity under
     * IMAGE_PICKER_REQUEST_CODE, and addPickedPhoto reads it from the returned Intent.
     */
    public static void startPhotoPickerIntent(final Activity activity, final AndroidAirMobilityForm form, AndroidPhotoAirMobilityField currentPhotoField)
    {
        try
        {
            Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            i.setType("image/*");
            // With multiple selection allowed, the result may carry ClipData instead of a single
            // data URI, which addPickedPhoto handles.
            i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            activity.startActivityForResult(i, MainActivity.IMAGE_PICKER_REQUEST_CODE);
        }
        catch (Throwable tExc)
        {
        }
    }

    /**
     * Turns one captured or picked image into a stored photo, then always deletes the capture
     * files and clears the capture state in the outer finally; any failure is shown to the user as
     * a photo processing error dialog instead of being thrown.
     */
    public void addExternalPhoto()
    {
        // Declared outside the try so the outer finally can delete these files even when
        // processing fails midway.
        List<String[]> readPhotoList = null;
        List<File> photosToRemove = null;
        try
        {
            // Retrieve the photo preferences
            String sPhotoSize           = m_form.getApplication().getConfigValues().getValue("photoSize");
            String sPhotoRequiredWidth  = null;

            // Set the maximum size in pixels (we compare the width and assume maintaining aspect ratios)
            int iMaxPhotoWidth = -1;

            // Determine the maximum resolution.
            if (StringUtils.isEmpty(sPhotoSize))
            {
                // No configured size means Medium; any value other than Small, Medium or Large
                // leaves the required width null, so the photo keeps its full resolution.
                sPhotoSize = "Medium";
            }
            if (sPhotoSize.equals("Small"))
            {
                sPhotoRequiredWidth = m_form.getApplication().getConfigValues().getValue("photoSmallWidth");
            }
            else if (sPhotoSize.equals("Medium"))
            {
                sPhotoRequiredWidth = m_form.getApplication().getConfigValues().getValue("photoMediumWidth");
            }
            else if (sPhotoSize.equals("Large"))
            {
                sPhotoRequiredWidth = m_form.getApplication().getConfigValues().getValue("photoLargeWidth");
            }

            if (!StringUtils.isEmpty(sPhotoRequiredWidth))
            {
                try
                {
                    // A width that does not parse leaves iMaxPhotoWidth at -1, which the scaling
                    // code below treats as "no limit".
                    iMaxPhotoWidth = Integer.parseInt(sPhotoRequiredWidth);
                }
                catch (Throwable tExc)
                {
                }
            }

            // Get the lists of photos to remove.
            List[] listOfPhotolists = getCreatedPhotoLists();

            // Get the lists.
            List<String[]> photosFromCamera = listOfPhotolists[0];
            // Index 1 holds the camera's temp file if it exists; index 0 holds camera records to
            // remove from the media store.
            List<File>     photoFiles       = listOfPhotolists[1];
            readPhotoList  = photosFromCamera;
            photosToRemove = photoFiles;

            // Make sure we have a file to read from.
            if (m_PickedImageUri == null && photosFromCamera.isEmpty() && photoFiles.isEmpty())
            {
                // With neither a picked URI nor any capture file there is nothing to read, so
                // processing stops with the read error before any stream is opened.
                throw new Exception(CustomApplication.getAppContext().getString(R.string.photo_read_error));
            }

            // Find the largest file (if we picked from the intent we won't have a file).
            File imageFile = null;

            // For a camera capture, the largest existing candidate file by byte length is read.
            if (m_PickedImageUri == null) {
                for (int i = 0; i < photoFiles.size(); i++) {
                    File f = photoFiles.get(i);
                    if ((f.exists() && imageFile == null) || imageFile.length() < f.length())
                        imageFile = f;
                }
                // Make sure we have an image file to read.
                if (imageFile == null) {
                    throw new Exception(CustomApplication.getAppContext().getString(R.string.photo_read_error));
                }
            }

            // Read the EXIF data.
            int                  iNumberOfDegreesToRotate = 0;
            int                  maxHeight;
            BufferedInputStream  iStream       = null;
            BufferedInputStream  iStream2      = null;
            ExifInterface        exif          = null;
            FileInputStream      fileIStream   = null;
            InputStream          fileIStream1  = null;
            try
            {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The first pass decodes only the header, filling outWidth and outHeight without
                // allocating pixels.
                options.inJustDecodeBounds = true;
                if (imageFile != null)
                {
                    fileIStream = new FileInputStream(imageFile);
                    iStream = new BufferedInputStream(fileIStream);
                    iStream2 = new BufferedInputStream(fileIStream);
                }
                else {
                    try
                    {
                        fileIStream1 = CustomApplication.getAppContext().getContentResolver().openInputStream(m_PickedImageUri);
                    }
                    catch (Exception ex)   {  } // An unreadable image is reported by the size check below.
                    iStream = new BufferedInputStream(fileIStream1);
                    iStream2 = new BufferedInputStream(fileIStream1);
                }
                BitmapFactory.decodeStream(iStream,null,options);
                // Despite its name this is the longer side of the image; a failed bounds decode
                // leaves both dimensions at -1, which the next check turns into a read error.
                maxHeight = Math.max(options.outWidth,options.outHeight);
                if (maxHeight < 0)
                {
                    throw new Exception(CustomApplication.getAppContext().getString(R.string.photo_read_error));
                }
                // A content stream has already been consumed by the bounds decode, so it is closed
                // and opened again for ExifInterface; a file is simply read again by path.
                if (imageFile == null)
                {
                    fileIStream1.close();
                    fileIStream1 = CustomApplication.getAppContext().getContentResolver().openInputStream(m_PickedImageUri);
                    exif = new ExifInterface(fileIStream1);
                }
                else
                    exif = new ExifInterface(imageFile.getPath());
                // A missing orientation tag is treated as normal, giving no rotation; only the
                // three rotation values are handled, so mirrored orientations also leave the image
                // unrotated.
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        iNumberOfDegreesToRotate = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        iNumberOfDegreesToRotate = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        iNumberOfDegreesToRotate = 270;
                        break;
                    case ExifInterface.ORIENTATION_NORMAL:
                    default:
                        break;
                }
            }
            catch (IOException ioExc)
            {
                // An I/O failure while reading bounds or EXIF becomes the same user-facing read
                // error.
                throw new Exception(CustomApplication.getAppContext().getString(R.string.photo_read_error));
            }
            finally
            {
                // Close the streams used to read the image bounds
                try
                {
                    if (iStream != null)
                        iStream.close();
                }
                catch (IOException ex)   {  } // Intentionally empty.
                try
                {
                    if (iStream2 != null)
                        iStream2.close();
                }
                catch (IOException ex)   {  } // Intentionally empty.
                try
                {
                    if (fileIStream != null)
                        fileIStream.close();
                }
                catch (IOException ex)   {  } // Intentionally empty.
                try
                {
                    if (fileIStream1 != null)
                        fileIStream1.close();
                }
                catch (Exception ex)   {  } // Intentionally empty.
            }

            // Find a sample scale that keeps the larger side above the maximum width
            int scale = 1;
            // Finds the smallest sample size at which the longer side is no longer above the
            // limit, then steps back one so the decoded image stays at least as large as the
            // limit. Example: limit 1000 and longer side 4000 give 4000/4 = 1000, so the loop
            // stops at 4 and scale becomes 3; the exact size is set afterwards by the scaling
            // step.
            while (iMaxPhotoWidth > 0 && maxHeight/(scale) > iMaxPhotoWidth)
                scale++;
            if (scale > 1)
                scale--;

            FileInputStream decodeFileStream  = null;
            InputStream     pickedImageStream = null;
            BufferedInputStream  decodeBufferedStream = null;
            FileOutputStream out          = null;
            try
            {
                Bitmap              bmp       = null;
                if (imageFile != null)
                {
                    decodeFileStream = new FileInputStream(imageFile);
                    decodeBufferedStream = new BufferedInputStream(decodeFileStream);
                    BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
                    // inSampleSize lowers memory use during the decode; the decoder may round it
                    // down to a power of two, which is why the size is corrected exactly below.
                    decodeOptions.inSampleSize = scale;
                    bmp = BitmapFactory.decodeStream(decodeBufferedStream, null, decodeOptions);
                }
                else
                {
                    try
                    {
                        pickedImageStream = CustomApplication.getAppContext().getContentResolver().openInputStream(m_PickedImageUri);
                        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
                        decodeOptions.inSampleSize = scale;
                        bmp = BitmapFactory.decodeStream(pickedImageStream, null, decodeOptions);
                    }
                    catch (Exception ex)   {  } // A missing bitmap fails below.
                    decodeBufferedStream = new BufferedInputStream(pickedImageStream);
                }

                int i1 = bmp.getWidth();
                int i2 = bmp.getHeight();

                // Only shrinks, never enlarges: the factor is the limit over the longer side.
                // Example: decoded 2000x1500 with limit 1000 gives 0.5, so the result is 1000x750.
                if (iMaxPhotoWidth > 0 && iMaxPhotoWidth < Math.max(i1,i2))
                {
                    float fScaleFactor = (float)iMaxPhotoWidth/(float)Math.max(i1,i2);
                    Bitmap bmp2 = null;
                    // When a rotation is needed, scaling and rotation are done in one filtered
                    // createBitmap through a matrix; without rotation a plain scaled copy is made.
                    if (iNumberOfDegreesToRotate != 0)
                    {
                        Matrix matrix = new Matrix();
                        matrix.postScale(fScaleFactor,fScaleFactor);
                        matrix.postRotate(iNumberOfDegreesToRotate);
                        bmp2 = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
                    }
                    else
                    {
                        bmp2 = Bitmap.createScaledBitmap(bmp,
                                Math.round((i1 * fScaleFactor)),
                                Math.round((i2 * fScaleFactor)),
                                false);
                    }

                    i1 = bmp2.getWidth();
                    i2 = bmp2.getHeight();

                    // Dispose of the old bitmap.
                    bmp.recycle();
                    bmp = bmp2;
                }
                else if (iNumberOfDegreesToRotate != 0)
                {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(iNumberOfDegreesToRotate);
                    Bitmap bmp2 = Bitmap.createBitmap(bmp, 0, 0, i1, i2, matrix, true);
                    bmp.recycle();
                    bmp = bmp2;
                }

                // Open a new file output stream
                String imageFileName = getNewPhotoFileName();
                // The file is written by bare name into the app's private files directory, and
                // that name is what the photo entry stores.
                out  = ((AndroidAirMobilityForm) m_form).getActivity().openFileOutput(imageFileName, Context.MODE_PRIVATE);

                // Compress the bitmap
                BufferedOutputStream bufferedOut = new BufferedOutputStream(out);
                // JPEG quality 90 is used for every stored photo.
                bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
                bufferedOut.flush();
                bufferedOut.close();

                // Dispose of the bitmap.
                bmp.recycle();

                // Get the record and add the image to it.
                String               sRecordId = new PhotoStore(((AndroidAirMobilityForm) m_form).getActivity()).addPhoto(imageFileName, Long.toString(m_form.getId())).toString();
                String[]             photo     = new String[]{sRecordId, imageFileName};
                // addPhoto appends the entry and refreshes the form and grid.
                addPhoto(photo);

                ((AndroidAirMobilityForm) m_form).updateAllFields(null);
            }
            finally
            {
                // Close the streams used to read and write the image
                try
                {
                    if (decodeBufferedStream != null)
                        decodeBufferedStream.close();
                }
                catch (IOException ex)   {  } // Intentionally empty.
                try
                {
                    if (decodeFileStream != null)
                        decodeFileStream.close();
                }
                catch (IOException ex)   {  } // Intentionally empty.
                try
                {
                    if (out != null)
                        out.close();
                }
                catch (IOException ex)   {  } // Intentionally empty.
            }
        }
        catch (Throwable tExc)
        {
            // Report the exception to user
            new AlertDialog.Builder(((AndroidAirMobilityForm) m_form).getActivity())
                    .setTitle(R.string.photo_processing_error)
                    .setMessage(StringUtils.getErrorDisplay(tExc))
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(R.string.okay, null)
                    .show();
        }
        finally
        {
            // Remove the associated files.
            removeAllPhotoFiles(readPhotoList, photosToRemove);
            // Runs on success and on failure alike, so the camera's temp file is deleted exactly
            // once and the next capture starts from a clean state.
            m_iLastImageId = -1;
            m_tempImageFile = null;
        }
    }

    /**
     * Used when a capture is abandoned: the temp file is deleted without being processed, and null
     * is passed for camera records, so no media store entries are touched.
     */
    public void cancelExternalPhoto()
    {
        List[] photoLists = getCreatedPhotoLists();
        // Get the lists.
         // [0] - photosFromCamera - unused.
        List<File> photoFilesToRemove = photoLists[1];
         // [2] - uriFiles         - unused.

         // Remove all files.
        removeAllPhotoFiles(null, photoFilesToRemove);
    }

    /**
     * Returns three lists in fixed positions: [0] camera records as {media id, path}, [1] existing
     * files to read and then delete, [2] URI entries. Only the temp file from startCameraIntent is
     * added, and only if it still exists on disk.
     */
    public List[] getCreatedPhotoLists()
    {
        List<String[]> photosFromCamera = new ArrayList<String[]>();
        List<File>     photoFiles       = new ArrayList<File>();
        List<String[]> uriFiles         = new ArrayList<String[]>();

        // Assume a temporary image file was created, so look for it in an additional place
        if (m_tempImageFile != null && m_tempImageFile.exists())
            photoFiles.add(m_tempImageFile);

        // Go through all the photos and collect the files that exist.
        for (int i=0; i<photosFromCamera.size(); i++) {
            String[] photoRecord = photosFromCamera.get(i);
            File f = new File(photoRecord[1]);
            if (f.exists())
                photoFiles.add(f);
        }

        // A raw List array is returned, so callers must cast each position to its element type
        // themselves.
        List[] returnArray = new List[3];
        returnArray[0] = photosFromCamera;
        returnArray[1] = photoFiles;
        returnArray[2] = uriFiles;

        return returnArray;
    }

    /**
     * The URI is set only for the duration of one addExternalPhoto call and then cleared, so a
     * later camera capture is not mistaken for a picked image.
     */
    private void processPickedImageUri(Uri imageUri)
    {
        m_PickedImageUri = imageUri;
        addExternalPhoto();
        m_PickedImageUri = null;
    }

    /**
     * Multi-select results arrive as ClipData and each URI is processed in turn, creating one
     * stored photo and one record per image; a single selection arrives as the Intent's data URI.
     */
    public void addPickedPhoto(Intent intent)
    {
        try
        {
            ClipData clipData = intent.getClipData();
            if (clipData != null) {
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    ClipData.Item item = clipData.getItemAt(i);
                    Uri uri = item.getUri();
                    processPickedImageUri(uri);
                }
            } else {
                Uri uri = intent.getData();
                processPickedImageUri(uri);
            }
        }
        catch (Exception ex) { ex.printStackTrace(); }
    }

    /**
     * Returns {media id, file path} pairs for external images whose id is greater than iId, newest
     * first; rows with an empty id or path are skipped.
     */
    public List<String[]> getNewGalleryImages(int iId)
    {
        // Try to get the latest from the system.
        List<String[]> imageList = new ArrayList<String[]>();

        // The column for image ids.
        String imageNumberColumn = MediaStore.Images.Media._ID;

        // Setup projection and where clause
        String[] projection = {imageNumberColumn,
                MediaStore.Images.Media.DATA};
        // Builds a selection such as "_id > 40" for iId 40; the number is concatenated into the
        // SQL text, not passed as an argument.
        String selectionStmt = imageNumberColumn + " > " + Integer.toString(iId);

        Cursor c = null;
        try
        {
            // Execute the query
            c = ((AndroidAirMobilityForm) m_form).getActivity().managedQuery(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projection,
                    selectionStmt,
                    null,
                    imageNumberColumn +  " DESC");

            // Each row yields its id and file path; the DATA column holds the image's path on
            // disk.
            while (c.moveToNext())
            {
                // Retrieve the image ID
                String sImageId = c.getString(
                        c.getColumnIndex(MediaStore.Images.Media._ID));
                String sImagePath = c.getString(
                        c.getColumnIndex(MediaStore.Images.Media.DATA));
                if (!StringUtils.isEmpty(sImageId) && !StringUtils.isEmpty(sImagePath))
                    imageList.add(new String[] {sImageId,sImagePath});
            }
        }
        finally
        {
            // Clean up.
            if (c != null && !c.isClosed())
            {
                ((AndroidAirMobilityForm) m_form).getActivity().stopManagingCursor(c);
                // A managed cursor must be released from the activity before being closed, so the
                // activity does not try to manage a closed cursor.
                c.close();
            }
        }

        return imageList;
    }

    /**
     * Deletes camera records first, removing both the media store row matched by id and the file
     * at its path, and then the plain files; either list may be null to skip that step.
     */
    public void removeAllPhotoFiles(List<String[]> photosFromCamera, List<File> photoFiles)
    {
        for (int i=0; photosFromCamera != null && i<photosFromCamera.size(); i++)
        {
            // Each record is handled in its own try so one failed deletion does not stop the rest.
            try
            {
                String[] photoRecord = photosFromCamera.get(i);
                ((AndroidAirMobilityForm) m_form).getActivity().getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        MediaStore.Images.Media._ID + " = " + photoRecord[0],
                        null);
                File f = new File(photoRecord[1]);
                if (f.exists()) f.delete();
            }
            catch (Throwable tExc)
            {
            }
        }

        for (int i=0; photoFiles != null && i<photoFiles.size(); i++)
        {
            File f = photoFiles.get(i);
            if (f.exists())
            {
                try
                {
                    // Only files that still exist are deleted; a failure is logged with the file's
                    // absolute path and the loop continues.
                    f.delete();
                }
                catch (Throwable tExc)
                {
                    Log.e(getClass().getName(), CustomApplication.getAppContext().getString(R.string.no_file_delete) + f.getAbsolutePath(), tExc);
                }
            }
        }
    }

    /**
     * The same prefix as the camera temp file, plus ".jpg".
     */
    public static  String getNewPhotoFileName()
    {
        return new StringBuffer(getNewPhotoFilePrefix()).append(".jpg").toString();
    }

    public static String getNewPhotoFilePrefix()
    {
        // Builds "photo_", then the current time as yyyyMMdd_HHmmssSSS_, then a random number from
        // 0 to 9999 without zero padding; the millisecond time and the random suffix make a clash
        // between two names very unlikely.
        StringBuffer photoFileName = new StringBuffer("photo");
        photoFileName.append("_");
        Calendar dateTimeCalendar = Calendar.getInstance();
        SimpleDateFormat photoTimeFormat = new SimpleDateFormat("yyyyMMdd_HHmmssSSS_");
        photoFileName.append(photoTimeFormat.format(dateTimeCalendar.getTime()));
        photoFileName.append(Integer.toString((int) Math.floor(10000*Math.random())));
        return photoFileName.toString();
    }

    ////////////////////////////////////////////////////////////////////////////
    // Custom Reset method
    ////////////////////////////////////////////////////////////////////////////

    public void reset()
    {
        // The list is cleared in place, so any adapter built from it sees an empty list until
        // populateGrid runs again.
        super.reset();
        m_photoList.clear();
    }

    ////////////////////////////////////////////////////////////////////////////
    // Activity/Form lifecycle methods.
    ////////////////////////////////////////////////////////////////////////////

    public void exitForm()
    {
        super.exitForm();

        // Dropping the view references makes the next getView build a fresh layout for the new
        // activity instead of reusing views from the old one.
        m_layout = null;
        m_gridView = null;
        m_statusText = null;
        m_addPhotoButton = null;
    }

    public void launchForm()
    {
        // Restore the UI data
        super.launchForm();

        // getView rebuilds the layout that exitForm discarded; populateGrid then fills it from the
        // current list.
        getView();
        populateGrid();
    }

    public void saveState(Bundle state)
    {
        // Save the UI data
        Map<String, Serializable> mapOfState = new HashMap<String, Serializable>();

        // The list is stored as-is under the cast, and the same key format is used in
        // restoreState: template 3 and id 7 give "field_data_3_7".
        mapOfState.put("photoList", (Serializable) m_photoList);
        mapOfState.put("lastImageId", m_iLastImageId);
        // The temp file is saved only as a path, so an in-progress camera capture can still be
        // found after the activity is recreated.
        if (m_tempImageFile != null)
            mapOfState.put("tempFilePath", m_tempImageFile.getAbsolutePath());

        state.putSerializable("field_data_" + getTemplateId() + "_" + getId(), (Serializable) mapOfState);
    }

    public void restoreState(Bundle state)
    {
        // Restore the UI data
        HashMap<String, Serializable> mapOfState = null;
        try
        {
            // A failed lookup or cast is reported silently and leaves mapOfState null, so no field
            // state is changed.
            mapOfState = (HashMap<String, Serializable>) state.getSerializable("field_data_" + getTemplateId() + "_" + getId());
        }
        catch (Throwable tExc)
        {
            ACRA.getErrorReporter().handleSilentException(tExc);
        }
        if (mapOfState != null)
        {
            // Restore the values.
            m_photoList = (List<String[]>) mapOfState.get("photoList");
            // The list is replaced by the stored one, not merged, and populateGrid then builds the
            // view if needed and shows the restored photos.
            m_iLastImageId = (Integer) mapOfState.get("lastImageId");
            String sTempFilePath = (String) mapOfState.get("tempFilePath");
            // No stored path leaves m_tempImageFile at its current value instead of clearing it.
            if (!StringUtils.isEmpty(sTempFilePath))
                m_tempImageFile = new File(sTempFilePath);

            populateGrid();
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // Form data methods - these methods provide a form a "data bucket" view
    // of the fields.
    ////////////////////////////////////////////////////////////////////////////

    public String getValue()
    {
        // One self-closing element per photo with a 1-based order. Example: ids 12 and 15 give
        // <Photo recordId="12" order="1"/><Photo recordId="15" order="2"/>; an empty list gives
        // "".
        StringBuffer sbReturn = new StringBuffer();

        if (m_photoList != null && !m_photoList.isEmpty())
        {
            for (int i=0; i<m_photoList.size(); i++)
            {
                String[] photoInfo = (String[]) m_photoList.get(i);
                sbReturn.append("<Photo recordId=\"");
                sbReturn.append(photoInfo[0]);
                sbReturn.append("\" order=\"");
                sbReturn.append(i + 1);
                sbReturn.append("\"/>");
            }
        }

        return sbReturn.toString();
    }

    public void setValue(String sData) {
        // Intentionally empty
    }
    public String getReviewValue()
    {
        StringBuffer sbReturn = new StringBuffer();

        if (m_photoList != null && !m_photoList.isEmpty())
        {
            // One photo uses the single-photo string, more use the formatted count string with the
            // list size, and none uses the no-photo string.
            if (m_photoList.size() == 1)
                sbReturn.append(CustomApplication.getAppContext().getString(R.string.one_photo_taken));
            else
                sbReturn.append(
                        String.format(
                            CustomApplication.getAppContext().getString(R.string.x_photos_taken),
                        	m_photoList.size()));
        }
        else
            sbReturn.append(CustomApplication.getAppContext().getString(R.string.no_photo_taken));

        return sbReturn.toString();
    }

    public File getTempImageFile()
    {
        return m_tempImageFile;
    }

    /**
     * startCameraIntent sets this before launching the camera; addExternalPhoto clears it once the
     * capture has been handled.
     */
    public void setTempImageFile(File m_tempImageFile) {
        this.m_tempImageFile = m_tempImageFile;
    }

    public int getLastImageId() {
        return m_iLastImageId;
    }


    public void setLastImageId(int m_iLastImageId) {
        this.m_iLastImageId = m_iLastImageId;
    }

    public List<String[]> getPhotoList() {
        return m_photoList;
    }

    /**
     * The given list replaces the working list; the grid is not refreshed here.
     */
    public void setPhotoList(List<String[]> m_fileList) {
        this.m_photoList = m_fileList;
    }

    private int findLastImageId() {
        return -1;
    }
}
