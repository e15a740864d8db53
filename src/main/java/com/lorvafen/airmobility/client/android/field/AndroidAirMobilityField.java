/*
 * Gives a field the Android view that shows it and hooks to save and restore its state in a
 * Bundle.
 */
package com.lorvafen.airmobility.client.android.field;

import android.os.Bundle;
import android.view.View;

public interface AndroidAirMobilityField {
	public View getView();
	public void saveState(Bundle bundle);
	public void restoreState(Bundle bundle);
}
