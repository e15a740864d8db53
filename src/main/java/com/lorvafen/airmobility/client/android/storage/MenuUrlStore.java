/*
 * AmcStore subclass whose database name, table name and version all come from the caller, and
 * whose getCreateCommands supplies no create statements.
 */
package com.lorvafen.airmobility.client.android.storage;

import android.content.Context;

    public class MenuUrlStore extends AmcStore
    {
        public MenuUrlStore(Context context, String sDatabaseName, String sTableName, int iVersion)
        {
            super(context, sDatabaseName, sTableName, iVersion);
        }

        /**
         * Get statements to create the table
         */
        @Override
        protected String[] getCreateCommands()
        {
            return null;
        }
    }
