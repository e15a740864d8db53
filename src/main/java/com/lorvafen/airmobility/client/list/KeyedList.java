/*
 * Adds choice refreshing and an emptiness check to ListField.
 */
package com.lorvafen.airmobility.client.list;

public interface KeyedList extends ListField
{
    public void updateChoices();
    
    boolean isEmpty();
}
