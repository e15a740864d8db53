/*
 * A StatusStore set up with the name "outbox"; all of its behaviour comes from StatusStore.
 */
package com.lorvafen.airmobility.client.android.storage;

import android.content.Context;

public class OutboxStatusStore extends StatusStore
{

    /**
     * Constructor
     * @param context
     */
    public OutboxStatusStore(Context context)
    {
        super(context, "outbox");
    }
}
