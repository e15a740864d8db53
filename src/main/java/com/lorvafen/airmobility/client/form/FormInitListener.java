/*
 * Callback taking a form; the collection passes it to getFormFromXml.
 */
package com.lorvafen.airmobility.client.form;

public interface FormInitListener 
{
	public void beforeInitialize(AirMobilityForm form);
}
