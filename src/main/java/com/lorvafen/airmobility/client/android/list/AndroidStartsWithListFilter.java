/*
 * Makes the starts-with list filter serializable by writing the attribute table, active flag,
 * starting text and data tag type after the default fields. readObject restores them in the same
 * order, with the table rebuilt through Utils.makeHashtable.
 */
package com.lorvafen.airmobility.client.android.list;

import com.lorvafen.airmobility.client.android.utils.Utils;
import com.lorvafen.airmobility.client.list.StartsWithListFilter;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Hashtable;

public class AndroidStartsWithListFilter
   extends StartsWithListFilter
   implements Serializable
{
   public AndroidStartsWithListFilter ()
   {
   }

   public AndroidStartsWithListFilter (Hashtable p_attrValues)
   {
      super (p_attrValues);
   }

   /**
    * Adding a field here requires a matching read at the same position in readObject; otherwise
    * later casts fail.
    */
   private void writeObject(ObjectOutputStream p_out) throws IOException
   {
      p_out.defaultWriteObject();
      p_out.writeObject(m_attrValueTable);
      p_out.writeObject(m_isActive);
      p_out.writeObject(m_sStartingText);
      p_out.writeObject(m_sDataTagType);
   }

   private void readObject(ObjectInputStream p_in) throws IOException, ClassNotFoundException
   {
      p_in.defaultReadObject();
      m_attrValueTable = Utils.makeHashtable(p_in.readObject());
      m_isActive = (Boolean)p_in.readObject();
      m_sStartingText = (String)p_in.readObject();
      m_sDataTagType = (String)p_in.readObject();
   }
}
