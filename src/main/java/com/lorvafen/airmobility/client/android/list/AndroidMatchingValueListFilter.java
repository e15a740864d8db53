/*
 * Makes the matching-value list filter serializable by writing seven inherited fields after the
 * default fields: the attribute table, active flag, match values, source field, two content types
 * and the always-show values. readObject restores them in the same order, rebuilding the table
 * through Utils.makeHashtable and casting the rest.
 */
package com.lorvafen.airmobility.client.android.list;

import com.lorvafen.airmobility.client.android.utils.Utils;
import com.lorvafen.airmobility.client.list.MatchingValueListFilter;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Hashtable;

public class AndroidMatchingValueListFilter
   extends MatchingValueListFilter
   implements Serializable
{
   public AndroidMatchingValueListFilter ()
   {
   }

   public AndroidMatchingValueListFilter (Hashtable p_attrValues)
   {
      super (p_attrValues);
   }

   /**
    * Both string arrays are written as whole objects, so a null array round-trips as null.
    */
   private void writeObject(ObjectOutputStream p_out) throws IOException
   {
      p_out.defaultWriteObject();
      p_out.writeObject(m_attrValueTable);
      p_out.writeObject(m_isActive);
      p_out.writeObject(m_saMatchValues);
      p_out.writeObject(m_sSourceField);
      p_out.writeObject(m_sSourceFieldContentType);
      p_out.writeObject(m_sFilterFieldContentType);
      p_out.writeObject(m_saAlwaysShow);
   }

   private void readObject(ObjectInputStream p_in) throws IOException, ClassNotFoundException
   {
      p_in.defaultReadObject();
      m_attrValueTable = Utils.makeHashtable(p_in.readObject());
      m_isActive = (Boolean)p_in.readObject();
      m_saMatchValues = (String[])p_in.readObject();
      m_sSourceField = (String)p_in.readObject();
      m_sSourceFieldContentType = (String)p_in.readObject();
      m_sFilterFieldContentType = (String)p_in.readObject();
      m_saAlwaysShow = (String[])p_in.readObject();
   }
}
