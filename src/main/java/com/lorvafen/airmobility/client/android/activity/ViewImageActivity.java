/*
 * Shows one stored photo at reduced resolution and lets the user delete it. The photo's numeric id
 * and file name both come from the last segment of the intent's data URI. The file name is opened
 * from the app's private files, and the id is what PhotoStore removes. Delete can be reached from
 * an on-screen button or from an options menu item. Both paths confirm with the same dialog, then
 * return RESULT_FIRST_USER with a URI that carries the id and file name back to the caller. Every
 * other exit leaves the RESULT_CANCELED set at the start of onCreate.
 */
package com.lorvafen.airmobility.client.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.storage.PhotoStore;
import com.lorvafen.airmobility.client.utils.StringUtils;

import java.io.FileInputStream;
import java.io.IOException;

public class ViewImageActivity extends Activity
{
  /**
   * Second half of the URI segment, kept whole so it can be opened and echoed back in the deletion
   * URI.
   */
  private String m_sFileName;
  private int m_iPhotoId;
  
  private Button m_DeleteButton;
  
  @Override
  protected void onCreate( Bundle savedInstanceState )
  {
    super.onCreate( savedInstanceState );
    // Set first so that the cancel button, the return menu item, the back key and the error path
    // all report a cancel without doing anything more.
    setResult( RESULT_CANCELED );
    
    // Parse the photo id and file name ("<id>_<file>") from the last segment of the image URI
    String sFullUri = getIntent().getDataString();
    String sParam = sFullUri.substring( sFullUri.lastIndexOf( '/' ) + 1 );
    // The limit of 2 splits only at the first underscore, so for ".../12_photo_a.jpg" the id is
    // "12" and the file name stays "photo_a.jpg".
    String [] ssaParams = sParam.split( "_", 2 );
    

    // This parse and the index above run before the try, so a malformed URI is not caught by the
    // error dialog below.
    m_iPhotoId = Integer.parseInt( ssaParams[ 0 ] );
    m_sFileName = ssaParams[ 1 ];
    
    FileInputStream fisImageStream = null;
    
    try
    {
      LayoutInflater inflater = getLayoutInflater(); 
      // Inflated without a parent and only attached by setContentView at the end of the try, so a
      // decode failure leaves the activity without this layout.
      View view = inflater.inflate( R.layout.am_image_view, null );
      ImageView image = (ImageView)view.findViewById( R.id.image_view );
      
      // Set up the cancel button.
      Button btn = (Button)view.findViewById( R.id.cancel_button );
      btn.setOnClickListener( new View.OnClickListener()
      {
        public void onClick( View view )
        {
          finish();
        }
      });
      
      m_DeleteButton = (Button)view.findViewById( R.id.delete_photo_button );
      m_DeleteButton.setOnClickListener( new View.OnClickListener()
      {
        public void onClick( View view )
        {
          AlertDialog dialog = new AlertDialog.Builder( ViewImageActivity.this )
              .setTitle( R.string.delete_photo )
              .setIcon( android.R.drawable.ic_dialog_alert )
              .setMessage( R.string.delete_photo_description )
              .setPositiveButton( R.string.yes, new DialogInterface.OnClickListener()
              {
                public void onClick( DialogInterface dialog, int which )
                {
                  // The store row is removed as soon as the user confirms; the result Intent only
                  // reports the removal to the caller.
                  new PhotoStore( ViewImageActivity.this ).removePhoto( m_iPhotoId );
                  
                  Uri uri = Uri.parse( "image://deleted/" + m_iPhotoId + "_" + m_sFileName );
                  ViewImageActivity.this.setResult( RESULT_FIRST_USER, new Intent().setData( uri ) );
                  finish();
                }
              })
              .setNegativeButton( R.string.no, null )
              .show();
        }
      }); 
      
      // Read in the image, decrease size by half, and then set it.
      fisImageStream = openFileInput( m_sFileName );
      BitmapFactory.Options opts = new BitmapFactory.Options();
      // A sample size of 2 keeps every second pixel in each direction, so a 2000x1500 image
      // decodes as 1000x750 and uses a quarter of the memory.
      opts.inSampleSize = 2;
      Bitmap bitmap = BitmapFactory.decodeStream( fisImageStream, null, opts );
      image.setImageBitmap( bitmap );
      
      setContentView( view );
    }
    catch ( Throwable e )
    {
      try
      {
        // Any failure while building the view, opening the file or decoding it is shown with its
        // display text, and the activity then finishes with its cancel result.
        new AlertDialog.Builder( this )
        .setTitle( R.string.error )
        .setMessage( StringUtils.getErrorDisplay( e ) )
        .setIcon( android.R.drawable.ic_dialog_alert)
        .setPositiveButton( R.string.okay, null )
        .show();
        
        finish();
      }
      finally
      {
        if ( fisImageStream != null )
        {
          try { fisImageStream.close(); } catch ( IOException ex ) { }
        }
      }
    }
    finally
    {
      if ( fisImageStream != null )
      {
        try { fisImageStream.close(); } catch ( IOException ex ) { }
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu( Menu menu )
  {
    // Item ids 1 and 2 are the values that onOptionsItemSelected compares against, so the two
    // methods must change together.
    menu.add( Menu.FIRST, 1, 1, R.string.delete_photo );
    menu.add( Menu.FIRST, 2, 2, R.string.return_text );
    return true; 
  }
    
  @Override
  public boolean onOptionsItemSelected( MenuItem item )
  {
    // Menu deletion follows the same steps as the delete button: confirm, remove by id, return the
    // deletion URI, finish.
    if ( item.getItemId() == 1 )
    {
      // Confirm the delete/remove photo...
      new AlertDialog.Builder( ViewImageActivity.this )
      .setTitle( R.string.delete_photo )
      .setIcon( android.R.drawable.ic_dialog_alert )
      .setMessage( R.string.delete_photo_description )
      .setPositiveButton( R.string.yes, new DialogInterface.OnClickListener()
      {
        public void onClick( DialogInterface dialog, int which )
        {
          new PhotoStore( ViewImageActivity.this ).removePhoto( m_iPhotoId );
          
          Uri uri = Uri.parse( "image://deleted/" + m_iPhotoId + "_" + m_sFileName );
          ViewImageActivity.this.setResult( RESULT_FIRST_USER, new Intent().setData( uri ) );
          finish();
        }
      })
      .setNegativeButton( R.string.no, null )
      .show();
    }
    else if ( item.getItemId() == 2 )
    {
      finish();
    }

    // Returns true for every item, including unknown ids, so no item falls through to the default
    // handling.
    return true; 
  }
}
