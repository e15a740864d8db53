/*
 * List field contract that takes contains-filter text and can repopulate its list.
 */
package com.lorvafen.airmobility.client.list;

public interface PopulatableList extends ListField
{
	public void setContainsFilterText(String text);
	public void populateList();
}
