/*
 * Receives the outcome of a background query on the handler's thread.
 */
package com.lorvafen.airmobility.client.android.background;

public interface QueryListener
{
  public void handleQueryResponse( boolean bSuccessful, String sReason );
}
