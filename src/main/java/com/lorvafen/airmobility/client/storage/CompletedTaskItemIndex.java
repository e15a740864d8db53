/*
 * Pairs a completed task's id with a long timestamp.
 */
package com.lorvafen.airmobility.client.storage;

public class CompletedTaskItemIndex
{
	public String  m_Id;
	public long    m_Timestamp;
	
	public CompletedTaskItemIndex()
	{
	}
}
