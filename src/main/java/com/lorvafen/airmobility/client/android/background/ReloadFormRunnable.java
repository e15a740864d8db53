/*
 * Downloads a form's XML on a worker thread, stores it in the in-memory index and in FormStore
 * under the index's id, and reports the outcome through the handler. On success the full XML is
 * passed as the reason to end. On failure the error's display text is passed instead, and the flag
 * distinguishes the two.
 */
package com.lorvafen.airmobility.client.android.background;

import android.content.Context;
import android.util.Log;

import com.lorvafen.airmobility.client.android.AndroidAirMobilityApplication;
import com.lorvafen.airmobility.client.android.storage.FormStore;
import com.lorvafen.airmobility.client.android.utils.AndroidServerUtils;
import com.lorvafen.airmobility.client.utils.StringUtils;
import com.lorvafen.airmobility.client.form.AirMobilityFormIndex;

public class ReloadFormRunnable implements Runnable
{
  private Context m_context;
  private AirMobilityFormIndex m_index;
  private AndroidAirMobilityApplication m_application;
  private String m_sUrl;
  private BackgroundHandler m_handler;
  
  public ReloadFormRunnable( Context context, AirMobilityFormIndex index, AndroidAirMobilityApplication application, String sUrl, BackgroundHandler handler )
  {
    m_context = context;
    m_index = index;
    m_application = application;
    m_sUrl = sUrl;
    m_handler = handler;
  }
  
  @Override
  public void run()
  {
    String xml;
    boolean bSuccessful;
    
    try
    {
      Log.d( "ReloadFormRunnable", m_sUrl );
      m_application.getServerUtils();
      xml = AndroidServerUtils.retrieveServerString( m_handler, m_sUrl );
      Log.d( "ReloadFormRunnalbe", "Response Length: " + xml.length() );
      
      FormStore dao = new FormStore( m_context );
      
      // The in-memory index is updated first, then the same XML is written to the store keyed by
      // that index's id.
      m_index.setFormXml( xml );
      dao.setFormXml( m_index.getId(), xml );
      
      bSuccessful = true;
    }
    catch ( Throwable e ) 
    {
      bSuccessful = false;
      xml = StringUtils.getErrorDisplay( e );
    }
    
    // Called once per run on either path; handlers that show the reason would display the whole
    // XML on success.
    m_handler.end( bSuccessful, xml );
  }
}
