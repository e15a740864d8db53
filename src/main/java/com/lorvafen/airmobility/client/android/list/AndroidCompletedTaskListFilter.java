package com.lorvafen.airmobility.client.android.list;

import com.lorvafen.airmobility.client.android.utils.Utils;
import com.lorvafen.airmobility.client.list.CompletedTaskListFilter;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class AndroidCompletedTaskListFilter
   extends CompletedTaskListFilter
   implements Serializable
{
   public AndroidCompletedTaskListFilter ()
   {
   }

   /**
    * The completed task list is not written: refreshFilter reloads it from the store.
    */
   private void writeObject(ObjectOutputStream p_out) throws IOException
   {
      p_out.defaultWriteObject();
      p_out.writeObject(m_attrValueTable);
      p_out.writeObject(m_isActive);
   }

   private void readObject(ObjectInputStream p_in) throws IOException, ClassNotFoundException
   {
      p_in.defaultReadObject();
      m_attrValueTable = Utils.makeHashtable(p_in.readObject());
      m_isActive = (Boolean)p_in.readObject();
   }
}
