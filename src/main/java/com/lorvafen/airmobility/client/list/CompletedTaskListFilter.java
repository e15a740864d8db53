package com.lorvafen.airmobility.client.list;

import com.lorvafen.airmobility.client.android.CustomApplication;
import com.lorvafen.airmobility.client.android.storage.CompletedTaskStore;
import com.lorvafen.airmobility.client.storage.CompletedTaskItemIndex;

import java.util.List;

/**
 * Hides an item once every task id in its hide-on list is in the completed task store; the filter
 * stays active even after clear.
 */
public class CompletedTaskListFilter extends ListFilter
{
	/**
	 * Completed task ID list.
	 */
	List<CompletedTaskItemIndex> completedTasks;
	
	/**
	 * Reloads the whole completed task collection on every refresh, so tasks completed since the
	 * last refresh take effect before items are tested.
	 */
	@Override
	public void refreshFilter()
	{
		CompletedTaskStore store = new CompletedTaskStore(CustomApplication.getAppContext());
		completedTasks = store.getCollection(null);
	}

	/* (non-Javadoc)
	 * @see com.lorvafen.airmobility.client.list.ListFilter#clear()
	 */
	@Override
	public void clear()
	{
		super.clear();
		// Keep completed tasks list active
		this.m_isActive = true;
	}

	/* (non-Javadoc)
	 * @see com.lorvafen.airmobility.client.list.ListFilter#passesFilter(com.lorvafen.airmobility.client.list.ListItem, int)
	 */
	@Override
	protected boolean passesFilter(ListItem item, int i)
	{
		// This override does its own test and never consults the active flag.
		boolean passesFilter = true;
		// With no completed tasks loaded, every item passes.
		if (completedTasks != null && completedTasks.size() != 0)
		{
			if (item.m_HideOnCompletedTasks != null && item.m_HideOnCompletedTasks.size() > 0)
			{
				// Example: an item hiding on {"A","B"} is hidden when the store holds A and B (2
				// of 2 match), and shown when it holds only A (1 of 2).
				int matchingCount = 0;
				for (String hideOnId : item.m_HideOnCompletedTasks)
				{
					for (CompletedTaskItemIndex completedIndex : completedTasks)
					{
						if (completedIndex.m_Id.equals(hideOnId))
							matchingCount++;
					}
				}
				// All values matched completed values should hide
				if (matchingCount == item.m_HideOnCompletedTasks.size())
					passesFilter = false;
			}
		}
		return passesFilter;
	}

	/* (non-Javadoc)
	 * @see com.lorvafen.airmobility.client.list.ListFilter#isActive()
	 */
	@Override
	public boolean isActive()
	{
		// Must be active to determine visibility for completed tasks
		return true;
	}

	/* (non-Javadoc)
	 * @see com.lorvafen.airmobility.client.list.ListFilter#passesTypeFilter(com.lorvafen.airmobility.client.list.ListItem, int)
	 */
	@Override
	protected boolean passesTypeFilter(ListItem item, int i)
	{
		// Not reached through this class's passesFilter, which does its own test.
		return true;
	}
}
