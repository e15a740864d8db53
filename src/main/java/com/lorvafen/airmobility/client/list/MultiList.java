/*
 * List field contract adding one boolean check on an index and selection flag.
 */
package com.lorvafen.airmobility.client.list;

public interface MultiList extends ListField
{
	public boolean doEitherOrCheck(int idx, boolean selected);
}
