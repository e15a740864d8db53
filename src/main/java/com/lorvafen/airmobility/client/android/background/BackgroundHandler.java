/*
 * Runs a Runnable on a new worker thread behind a modal progress dialog and passes the worker's
 * progress and outcome back to the thread that owns this Handler. begin shows the dialog and posts
 * a start message. The worker then calls updateStatus and end, and each of these posts a message
 * tagged in arg1. handleMessage sends each message on to handleBegin, handleUpdateStatus or
 * handleEnd. updateStatus and handleEnd use m_dialog, so begin has to come first. Subclasses
 * override handleEnd to act on the outcome and call the base version to dismiss the dialog.
 */
package com.lorvafen.airmobility.client.android.background;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;

import com.lorvafen.airmobility.client.utils.StringUtils;

public class BackgroundHandler extends Handler
{
  /**
   * Message kinds travel in arg1, not in what, and handleMessage checks them only against these
   * values.
   */
  protected static final int BEGIN_MESSAGE = 1;
  protected static final int UPDATE_STATUS_MESSAGE = 2;
  protected static final int END_MESSAGE = 3;

  protected static final int PROCESS_COMPLETE_MESSAGE = 4;
  
  protected Activity m_activity;
  
  protected String m_sProgressTitle;
  protected String m_sInitialStatus;
  
  protected ProgressDialog m_dialog;
  
  protected Runnable m_runnable;

  public BackgroundHandler( Activity activity, String sProgressTitle, String sInitialStatus )
  {
    m_activity = activity;
    m_sProgressTitle = sProgressTitle;
    m_sInitialStatus = sInitialStatus;
  }
  
  public void begin( Runnable runnable )
  {
    if ( m_dialog == null )
    {
      // Indeterminate and not cancelable by the user. It is created only once, and a later begin
      // reuses the stored dialog.
      m_dialog = ProgressDialog.show( m_activity, m_sProgressTitle, m_sInitialStatus, true, false );
    }
    
    m_runnable = runnable;
    
    Message msg = Message.obtain( this );
    msg.arg1 = BEGIN_MESSAGE;
    // The thread starts only when this message is handled on the handler's thread, after the
    // dialog has been shown.
    msg.sendToTarget();
  }
  
  public void end( boolean bSuccessful, String sReason )
  {
    Message msg = Message.obtain( this );
    msg.arg1 = END_MESSAGE;
    msg.arg2 = bSuccessful ? 1 : 0;
    
    // An empty reason is not attached, so handleEnd receives null rather than an empty string.
    if ( !StringUtils.isEmpty( sReason ) )
    {
      msg.obj = sReason;
    }
      
    msg.sendToTarget();
  }
  
  public void updateStatus( String sStatus )
  {
    Message msg = Message.obtain( this );
    msg.arg1 = UPDATE_STATUS_MESSAGE;
    msg.obj = sStatus;
    msg.sendToTarget();
  }

  @Override
  public void handleMessage( Message msg )
  {
    super.handleMessage(msg);
    
    if ( msg.arg1 == BEGIN_MESSAGE )
    {
      handleBegin();
    }
    else if ( msg.arg1 == UPDATE_STATUS_MESSAGE )
    {
      handleUpdateStatus( (String)msg.obj );
    }
    else if ( msg.arg1 == END_MESSAGE )
    {
      // The reason becomes null unless obj holds a String; the instanceof test alone already
      // rejects null.
      handleEnd( msg.arg2 == 1, msg.obj != null && msg.obj instanceof String ? (String)msg.obj : null );
    }
  }

  public ProgressDialog getDialog() 
  {
    return m_dialog;
  }

  public void setDialog( ProgressDialog dialog ) 
  {
    m_dialog = dialog;
  }

  protected void handleBegin()
  {
    // Each begin starts a new thread, and nothing waits for it; the thread signals completion only
    // through end.
    Thread thread = new Thread( m_runnable );
    thread.start();
  }
  
  protected void handleUpdateStatus( String sStatus )
  {
    m_dialog.setMessage( sStatus );
  }
  
  protected void handleEnd( boolean bSuccessful, String sReason )
  {
    try
    {
      // Exceptions from dismiss are swallowed, so subclass logic after super.handleEnd still runs.
      m_dialog.dismiss();
    }
    catch ( Exception e )
    {
      // Do nothing...
    }
  }
}
