/*
 * Background handler for form synchronization whose progress title names the configured server.
 * Each end reaches an optional completion callback before the base class dismisses the progress
 * dialog.
 */
package com.lorvafen.airmobility.client.android.background;

import android.app.Activity;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.CustomApplication;

public class RetrieveFormsHandler extends BackgroundHandler 
{
  BackgroundHandlerCompletion m_CompletionHandler;

  public RetrieveFormsHandler( Activity activity, BackgroundHandlerCompletion completionHandler )
  {
    super( activity, 
        activity.getString( R.string.sync_with ) + " " + CustomApplication.getAmApplication().getServerDescription(), // sProgressTitle
        activity.getString( R.string.initializing ) );
    
    m_CompletionHandler = completionHandler;
  }
  
  @Override
  protected void handleEnd( boolean bSuccessful, String sReason )
  {
    //Call the completion handler if it has been implemented.
    if ( null != m_CompletionHandler )
    {
        // Runs on the handler's thread while the dialog is still showing, because super.handleEnd
        // comes after; a null callback is skipped.
        m_CompletionHandler.CompletionHandler(bSuccessful, sReason);
    }
        
    super.handleEnd( bSuccessful, sReason ); 
  }
  
}
