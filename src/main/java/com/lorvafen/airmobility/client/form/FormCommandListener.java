/*
 * Callback given the form and two field groups, returning a boolean.
 */
package com.lorvafen.airmobility.client.form;

import com.lorvafen.airmobility.client.field.AirMobilityFieldGroup;

public interface FormCommandListener {
	public boolean handleNext(AirMobilityForm form, AirMobilityFieldGroup current, AirMobilityFieldGroup right);
}
