/*
 * Makes a list item collection serializable by writing its key, unfiltered list, visible list,
 * command and validation index table in a fixed order. readObject restores them in that order,
 * rebuilding the two lists through Utils.makeVector and the table through Utils.makeHashtable.
 */
package com.lorvafen.airmobility.client.android.list;

import com.lorvafen.airmobility.client.android.utils.Utils;
import com.lorvafen.airmobility.client.list.ListItemCollection;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class AndroidListItemCollection
   extends ListItemCollection
   implements Serializable
{
   private void writeObject(ObjectOutputStream p_out) throws IOException
   {
      p_out.defaultWriteObject();
      p_out.writeObject(m_sKey);
      p_out.writeObject(m_unfilteredList);
      p_out.writeObject(m_list);
      p_out.writeObject(m_sCommand);
      p_out.writeObject(m_validationIndexTable);
   }

   /**
    * The unfiltered and filtered lists are restored separately, so the visible subset survives the
    * round trip without the filter being re-run.
    */
   private void readObject(ObjectInputStream p_in) throws IOException, ClassNotFoundException
   {
      p_in.defaultReadObject();
      m_sKey = (String)p_in.readObject();
      m_unfilteredList = Utils.makeVector(p_in.readObject());
      m_list = Utils.makeVector(p_in.readObject());
      m_sCommand = (String)p_in.readObject();
      m_validationIndexTable = Utils.makeHashtable(p_in.readObject());
   }
}
