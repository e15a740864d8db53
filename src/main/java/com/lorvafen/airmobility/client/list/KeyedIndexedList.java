/*
 * Extends KeyedList with an action-list flag, a whittled-value list, choice-set selection and a
 * tasks-to-complete flag.
 */
package com.lorvafen.airmobility.client.list;

import java.util.Vector;

public interface KeyedIndexedList extends KeyedList
{
	void setIsActionList(boolean isActionList);

	void addToWhittleValueList(String text);

	void removeWhittledValues();

	boolean isWhittleMode();

	Vector getWhittledValueList();

	void selectChoiceSet(String source);
	
	void setValueFromList();
	
	void setHasTasksToComplete(boolean hasTasks);
}
