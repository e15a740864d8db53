package com.lorvafen.airmobility.client.android.list;

import com.lorvafen.airmobility.client.android.utils.Utils;
import com.lorvafen.airmobility.client.list.ShowHideListFilter;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class AndroidShowHideListFilter
   extends ShowHideListFilter
   implements Serializable
{
   public AndroidShowHideListFilter ()
   {
   }

   /**
    * Only the inherited table and active flag are written; readObject reads them in this order.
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
