/*
 * Fetches one URL on a worker thread and reports the result to the given handler. On success the
 * text passed to end is the server's response body. On failure it is the error's display text, so
 * the boolean flag is the only way to tell the two apart.
 */
package com.lorvafen.airmobility.client.android.background;

import android.util.Log;

import com.lorvafen.airmobility.client.android.AndroidAirMobilityApplication;
import com.lorvafen.airmobility.client.android.utils.AndroidServerUtils;
import com.lorvafen.airmobility.client.utils.StringUtils;

public class QueryRunnable implements Runnable
{
  private AndroidAirMobilityApplication m_application;
  private String m_sUrl;
  private BackgroundHandler m_handler;
  
  public QueryRunnable( AndroidAirMobilityApplication application, String sUrl, BackgroundHandler handler )
  {
    m_application = application;
    m_sUrl = sUrl;
    m_handler = handler;
  }
  
  public void run()
  {
    String sResult;
    boolean bSuccessful;
    
    try
    {
      Log.d( "QueryRunnable", m_sUrl );
      m_application.getServerUtils();
      sResult = AndroidServerUtils.retrieveServerString( m_handler, m_sUrl );
      Log.d( "QueryRunnable", sResult );
      bSuccessful = true;
    }
    catch ( Throwable e ) 
    {
      sResult = StringUtils.getErrorDisplay( e );
      bSuccessful = false;
    }
          
    // Exactly one end call per run, whether the fetch succeeded or not. An empty response body
    // arrives at handleEnd as null because end drops empty reasons.
    m_handler.end( bSuccessful, sResult );
  }
}
