package com.lorvafen.airmobility.client.list;

import com.lorvafen.airmobility.client.android.FormsManager;
import com.lorvafen.airmobility.client.field.AirMobilityField;
import com.lorvafen.airmobility.client.form.AirMobilityForm;

/**
 * A list filter that filters on showOn and hideOn fields.
 * <br><br>
 * <b>Filter Rules</b>
 * <ul>
 * 	<li>
 * 		Hide On - If valid then filter on it.
 *  </li>
 *  <li>
 *  	Show On - If valid then filter on it.
 *  </li>
 * </ul>
 *
 */
public class ShowHideListFilter extends ListFilter
{
	@Override
	public void refreshFilter()
	{
		
	}
	
	/**
	 * This filter always reports active, so the show/hide rules run on every pass.
	 */
	@Override
	public boolean isActive()
	{
		return true;
	}
	
	@Override
	public void clear()
	{
		super.clear();
		
		// Clearing must leave the filter active, to match isActive.
		this.m_isActive = true;
	}
	
	@Override
	protected boolean passesTypeFilter(ListItem item, int index)
	{
		return true;
	}
	
	@Override
	protected boolean passesFilter(ListItem item, int index)
	{
		// Show and hide conditions are checked against whichever form is active when each item is
		// tested.
		AirMobilityForm currentForm = FormsManager.getActiveForm();
		
		boolean bResult = true;
		
		// An item with no show-on fields passes this step.
		if (item.getShowOnFieldList() != null && !item.getShowOnFieldList().isEmpty()) {
			bResult = AirMobilityField.actOnField(currentForm, item.getShowOnFieldList(), true);
		}
		
		// Hide-on is checked only if show-on passed, and a match on hide-on removes the item.
		if (bResult == true) {
			if (item.getHideOnFieldList() != null && !item.getHideOnFieldList().isEmpty()) {
				bResult = !AirMobilityField.actOnField(currentForm, item.getHideOnFieldList(), true);
			}
		}
		
		return bResult;
	}
}
