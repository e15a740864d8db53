package com.lorvafen.airmobility.client.android.background;

/**
 * Callback told whether a background run succeeded, and why.
 */
public interface BackgroundHandlerCompletion
{
  public void CompletionHandler(boolean bSuccessful, String sReason);
}
