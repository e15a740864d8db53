package com.lorvafen.airmobility.client.android.background;

import android.app.Activity;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.CustomApplication;

/**
 * Passes the query outcome to an optional listener on the handler's thread.
 */
public class QueryHandler extends BackgroundHandler 
{
  private QueryListener m_listener;
  
  public QueryHandler( Activity activity, String sProgressTitle, QueryListener listener )
  {
    super( activity, sProgressTitle, CustomApplication.getAppContext().getString( R.string.initializing ) );
    m_listener = listener;
  }
  
  @Override
  protected void handleEnd( final boolean success, final String sMessage )
  {
    // Make sure the handle response method of our listener is executed in the UI
    // thread, this will help manipulation of the UI elements. Users of this class
    // should still use defensive programming though.
    post( new Runnable()
    {
      public void run()
      {
        // A null listener only dismisses the dialog.
        if ( m_listener != null )
        {
          m_listener.handleQueryResponse( success, sMessage );
        }
        
        QueryHandler.super.handleEnd( success, sMessage ); 
      }
    } );
    
    // Runs before the posted block, which calls the listener after this method returns.
    super.handleEnd( success, sMessage );
  }
}
