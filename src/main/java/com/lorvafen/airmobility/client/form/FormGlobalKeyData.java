/*
 * Plain holder of four public string fields with no behaviour.
 */
package com.lorvafen.airmobility.client.form;

public class FormGlobalKeyData {
	public String key;
	public String value;
	public String sValue;
	public String prompt;

}
