/*
 * Exposes a list component's ListFieldDataSet through a getter and setter.
 */
package com.lorvafen.airmobility.client.list;

public interface ListField
{
	public ListFieldDataSet getDataSet();
	public void setDataSet(ListFieldDataSet dataSet);
}
