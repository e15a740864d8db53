/*
 * Once a reload fetch finishes, relaunches the FormActivity for the same form with the parameters
 * needed to reload it. The form id, URL, preserved fields and the reloaded field's key and value
 * are all captured in the constructor. On success handleEnd starts the launch Intent and finishes
 * the ReloadFormActivity. On failure it shows the message through that activity's error display.
 * In both cases the progress dialog is dismissed last.
 */
package com.lorvafen.airmobility.client.android.background;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.AndroidAirMobilityApplication;
import com.lorvafen.airmobility.client.android.CustomApplication;
import com.lorvafen.airmobility.client.android.FormsManager;
import com.lorvafen.airmobility.client.android.activity.FormActivity;
import com.lorvafen.airmobility.client.android.activity.ReloadFormActivity;
import com.lorvafen.airmobility.client.utils.StringUtils;

import org.acra.ACRA;

public class ReloadFormHandler extends BackgroundHandler
{
  private String m_sUrl;
  private AndroidAirMobilityApplication m_application;
  private String m_sFormId;
  private ReloadFormActivity m_reloadFormActivity;
  private String m_sPreserve;
  
  private String m_sDisplayGroupKey;
  private String m_sReloadFieldKey;
  private String m_sReloadValue;
  
  public ReloadFormHandler( Activity activity, AndroidAirMobilityApplication application, String sFormId, ReloadFormActivity reloadFormActivity, 
      String sUrl, String sPreserve, String sDisplayGroupKey, String sReloadFieldKey, String sReloadValue )
  {
    super( activity, 
        activity.getString( R.string.retrieving_store_list ), 
        activity.getString( R.string.initializing ) );
    m_sUrl = sUrl;
    m_application = application;
    m_sFormId = sFormId;
    m_reloadFormActivity = reloadFormActivity;
    m_sPreserve = sPreserve;
    
    m_sDisplayGroupKey = sDisplayGroupKey;
    m_sReloadFieldKey = sReloadFieldKey;
    m_sReloadValue = sReloadValue;
  }
  
  @Override
  protected void handleEnd( final boolean success, final String sMessage )
  {
    // The work is posted instead of done inline, so it runs after the current end message is
    // handled. The base dismiss is deferred into the posted block rather than called here.
    post( new Runnable()
    {
      public void run() 
      {
        if ( success )
        {
          try
          {
            Intent intent = new Intent( Intent.ACTION_MAIN );
            // Explicit component in this app's package, so FormActivity is the target regardless
            // of intent filters.
            intent.setComponent( new ComponentName( m_reloadFormActivity.getPackageName(), FormActivity.class.getName() ) );
            // Only the form id is taken from the success path; the fetched text in sMessage is not
            // used when success is true.
            intent.setData( Uri.parse( "form://launch/" + m_sFormId ) );
            // The same draft key as every other launch of the form.
            intent.putExtra( "uniqueId", FormsManager.getFormUniquifier() + m_sFormId );
            
            intent.putExtra( "reloadUrl", m_sUrl );
            intent.putExtra( "fieldsToPreserve", m_sPreserve );
    
            intent.putExtra( "displayGroupKey", m_sDisplayGroupKey );
            // Key and value are joined with a semicolon: field key "store" and value "42" give
            // "store;42".
            intent.putExtra( "setLastReloadValues", m_sReloadFieldKey + ";" + m_sReloadValue );
            
            // Started from the handler's base activity, while the separate reload activity is the
            // one finished after it.
            m_activity.startActivity( intent );
            m_reloadFormActivity.finish();
          }
          catch ( Exception e )
          {
            ACRA.getErrorReporter().handleSilentException( e );
            m_reloadFormActivity.displayError( m_reloadFormActivity, CustomApplication.getAppContext().getString( R.string.error ), StringUtils.getErrorDisplay( e ) );
          }
        }
        else
        {
          // A failed fetch shows the text passed to end, which can be null when the reason was
          // empty.
          m_reloadFormActivity.displayError( m_reloadFormActivity, CustomApplication.getAppContext().getString( R.string.error ), sMessage );
        }
        
        // Dismissal happens after the launch or error display on both branches, including when
        // building the Intent throws.
        ReloadFormHandler.super.handleEnd( success, sMessage );
      }
    } );
  }
}
