/*
 * Serializes the list field data set's current and default keys, list table, command list and
 * filter list in a fixed order. On read, the table is rebuilt through Utils.makeHashtable and the
 * two lists through Utils.makeVector. getArrayList exposes the current list's entries as strings.
 */
package com.lorvafen.airmobility.client.android.list;

import com.lorvafen.airmobility.client.android.utils.Utils;
import com.lorvafen.airmobility.client.list.ListFieldDataSet;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

public class AndroidListFieldDataSet
   extends ListFieldDataSet
   implements Serializable
{
   private void writeObject(ObjectOutputStream p_out) throws IOException
   {
      p_out.defaultWriteObject();
      p_out.writeObject(m_sCurrentKey);
      p_out.writeObject(m_sDefaultKey);
      p_out.writeObject(m_listTable);
      p_out.writeObject(m_commandList);
      p_out.writeObject(m_filterList);
   }

   private void readObject(ObjectInputStream p_in) throws IOException, ClassNotFoundException
   {
      p_in.defaultReadObject();
      m_sCurrentKey = (String)p_in.readObject();
      m_sDefaultKey = (String)p_in.readObject();
      m_listTable = Utils.makeHashtable(p_in.readObject());
      m_commandList = Utils.makeVector(p_in.readObject());
      m_filterList = Utils.makeVector(p_in.readObject());
   }
   
   /**
    * Returns a new empty list when there is no current list. Otherwise the current list must be an
    * AndroidListItemCollection, or the cast throws ClassCastException.
    */
   public ArrayList<String> getArrayList ()
   {
	  AndroidListItemCollection collection = (AndroidListItemCollection)getCurrentList();
	  if (collection != null)
	  {
		 return collection.getArrayList();
	  }
	  return new ArrayList<String>();
   }
}
