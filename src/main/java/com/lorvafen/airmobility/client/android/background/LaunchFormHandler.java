/*
 * Finishes a form launch on the handler's thread. The base handleEnd first dismisses the progress
 * dialog. On success the FormActivity builds its UI and then launches the form with the bundle the
 * worker stored. On failure the reason goes to the activity's launch error display.
 */
package com.lorvafen.airmobility.client.android.background;

import android.os.Bundle;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.CustomApplication;
import com.lorvafen.airmobility.client.android.activity.FormActivity;

public class LaunchFormHandler extends BackgroundHandler
{
  private Bundle m_launchBundle;
  private FormActivity m_formActivity;
  
  public LaunchFormHandler( FormActivity formActivity, String sProgressTitle )
  {
    super( formActivity, sProgressTitle, CustomApplication.getAppContext().getString( R.string.initializing ) );
    m_formActivity = formActivity;
  }
  
  @Override
  protected void handleEnd( boolean bSuccessful, String sReason )
  {
    super.handleEnd( bSuccessful, sReason );

    if ( bSuccessful )
    {
      // The UI is created before launchForm, which receives the bundle that LaunchFormRunnable set
      // before it called end(true).
      m_formActivity.createUi();
      m_formActivity.launchForm( m_launchBundle );
    }
    else
    {
      m_formActivity.showLaunchError( sReason );
    }
  }

  public Bundle getLaunchBundle() 
  {
    return m_launchBundle;
  }

  public void setLaunchBundle( Bundle launchBundle ) 
  {
    m_launchBundle = launchBundle;
  }
}
