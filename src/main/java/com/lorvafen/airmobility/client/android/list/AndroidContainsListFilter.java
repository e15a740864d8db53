/*
 * Makes the contains list filter serializable by writing three inherited fields after the default
 * fields and reading them back in the same order. On read, the attribute table is rebuilt through
 * Utils.makeHashtable rather than cast directly.
 */
package com.lorvafen.airmobility.client.android.list;

import com.lorvafen.airmobility.client.android.utils.Utils;
import com.lorvafen.airmobility.client.list.ContainsListFilter;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Hashtable;

public class AndroidContainsListFilter
   extends ContainsListFilter
   implements Serializable
{
   public AndroidContainsListFilter ()
   {
   }

   public AndroidContainsListFilter (Hashtable p_attrValues)
   {
      super (p_attrValues);
   }

   /**
    * The write order must match readObject exactly, because each read casts the next object to the
    * type expected at that position.
    */
   private void writeObject(ObjectOutputStream p_out) throws IOException
   {
      p_out.defaultWriteObject();
      p_out.writeObject(m_attrValueTable);
      p_out.writeObject(m_isActive);
      p_out.writeObject(m_sContainsText);
   }

   private void readObject(ObjectInputStream p_in) throws IOException, ClassNotFoundException
   {
      p_in.defaultReadObject();
      m_attrValueTable = Utils.makeHashtable(p_in.readObject());
      m_isActive = (Boolean)p_in.readObject();
      m_sContainsText = (String)p_in.readObject();
   }
}
