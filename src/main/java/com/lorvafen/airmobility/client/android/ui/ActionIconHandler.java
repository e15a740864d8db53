package com.lorvafen.airmobility.client.android.ui;

import com.lorvafen.airmobility.client.storage.ActionIconItemIndex;

/**
 Implementors of this interface receive a callback when an ActionIcon is tapped.
 */

public interface ActionIconHandler {
    /**
     * Called with the item at the tapped holder's current adapter position.
     */
    public void takeActionIconAction(ActionIconItemIndex item);
}
