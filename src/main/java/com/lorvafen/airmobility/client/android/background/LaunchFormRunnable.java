/*
 * Prepares a FormActivity's form on a worker thread and reports the result through
 * LaunchFormHandler. A saved bundle that carries reload parameters first has its form refetched
 * from the server and replaced in the form collection. The form is created off the UI thread, but
 * entering it, tagging it with the task id and initializing it run on the UI thread. Each path
 * ends with exactly one handler.end call: success with the bundle attached, or failure with a
 * localized error and the activity's form cleared.
 */
package com.lorvafen.airmobility.client.android.background;

import android.os.Bundle;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.AndroidAirMobilityApplication;
import com.lorvafen.airmobility.client.android.AndroidAirMobilityForm;
import com.lorvafen.airmobility.client.android.CustomApplication;
import com.lorvafen.airmobility.client.android.FormsManager;
import com.lorvafen.airmobility.client.android.activity.FormActivity;
import com.lorvafen.airmobility.client.android.utils.AndroidServerUtils;

import org.acra.ACRA;

public class LaunchFormRunnable implements Runnable
{
  private FormActivity m_formActivity;
  private AndroidAirMobilityApplication m_application;
  private long m_iFormId;
  private String m_TaskId;
  private Bundle m_savedFormBundle;
  private LaunchFormHandler m_handler;
  
  public LaunchFormRunnable( FormActivity formActivity, AndroidAirMobilityApplication application, long iFormId,
      String TaskId, Bundle savedFormBundle, LaunchFormHandler handler )
  {
    m_formActivity = formActivity;
    m_application = application;
    m_iFormId = iFormId;
    m_TaskId = TaskId;
    m_savedFormBundle = savedFormBundle;
    m_handler = handler;
  }
  
  public void run()
  {
    try
    {
      if ( m_savedFormBundle != null )
      {
        String[] ssaReloadParams = m_savedFormBundle.getStringArray("reloadParameters");
        
        // Reload runs only when the array holds exactly three entries: URL, fields to preserve,
        // and last reload values. Any other length launches from the stored form unchanged.
        if ((ssaReloadParams != null) && (ssaReloadParams.length == 3))
        {
          String sReloadUrl = ssaReloadParams[0]; 
          String sFieldsToPreserve = ssaReloadParams[1]; 
          String sLastReloadValues = ssaReloadParams[2];
          
          m_application.getServerUtils();
          // Blocking network call, allowed here because run executes on the worker thread started
          // by handleBegin; the handler is passed along with the URL.
          String sResult = AndroidServerUtils.retrieveServerString( m_handler, sReloadUrl );
          
          // These keys match the extra names ReloadFormHandler puts on its launch Intent, and the
          // bundle later reaches launchForm through setLaunchBundle.
          m_savedFormBundle.putString("reloadUrl", sReloadUrl);
          m_savedFormBundle.putString("fieldsToPreserve", sFieldsToPreserve);
          m_savedFormBundle.putString("setLastReloadValues", sLastReloadValues);
  
          // The server's response replaces the collection's copy before createForm runs below, so
          // the new form reflects the reloaded definition.
          m_application.getFormCollection().replaceForm(sResult);
        }
      }
      
      final AndroidAirMobilityForm form = m_formActivity.createForm( m_iFormId );
      
      // The remaining steps touch the form and the handler's launch bundle on the UI thread. end
      // is called from there so the outcome message follows them.
      m_formActivity.runOnUiThread( new Runnable() 
      {
        public void run() 
        {
          try
          {
            // EnterForm runs before initialize; if a later step throws, LeaveForm in the catch
            // undoes the entry before the failure is reported.
            FormsManager.EnterForm( form );
            
            form.setTaskId( m_TaskId );
            form.initialize();
            m_handler.setLaunchBundle( m_savedFormBundle );
            m_handler.end( true, null );
          }
          catch ( Exception e )
          {  
            FormsManager.LeaveForm( form, 0, true );
            ACRA.getErrorReporter().handleSilentException( e );
            e.printStackTrace();
            
            m_formActivity.setForm( null );
            m_handler.end( false, CustomApplication.getAppContext().getString( R.string.error_loading_form ) );
          }
        }
      } );
    }
    catch ( Throwable t )
    {
      // Catches failures in the reload and in createForm, which run before anything is entered;
      // these are reported silently and end the launch as a failure.
      ACRA.getErrorReporter().handleSilentException( t );
      t.printStackTrace();
      
      m_formActivity.setForm( null );
      m_handler.end( false, CustomApplication.getAppContext().getString( R.string.error_loading_form ) );
    }
  }
}
