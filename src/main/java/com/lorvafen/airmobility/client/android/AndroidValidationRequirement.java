/*
 * Android-side ValidationRequirement that adds Serializable, passing the options, id and error
 * message straight to the base class.
 */
package com.lorvafen.airmobility.client.android;

import com.lorvafen.airmobility.client.ValidationRequirement;

import java.io.Serializable;

public class AndroidValidationRequirement extends ValidationRequirement implements Serializable {
	public AndroidValidationRequirement(String[] options, String id, String errorMessage) {
		super(options, id, errorMessage);
	}
}
