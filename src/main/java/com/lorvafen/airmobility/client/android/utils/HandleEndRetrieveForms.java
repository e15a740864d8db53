/*
 * Callback contract with one method reporting a success flag and a message.
 */
package com.lorvafen.airmobility.client.android.utils;

public interface HandleEndRetrieveForms {

    public void handleEndRetrieveForms(boolean success, String message);

}
