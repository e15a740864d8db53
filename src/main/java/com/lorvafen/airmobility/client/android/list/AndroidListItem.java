/*
 * Serializable list item whose constructors simply pass their arguments to ListItem. The display
 * text, type, info and attribute table are written after the default fields and read back in the
 * same order, with the table rebuilt through Utils.makeHashtable.
 */
package com.lorvafen.airmobility.client.android.list;

import com.lorvafen.airmobility.client.android.utils.Utils;
import com.lorvafen.airmobility.client.list.ListItem;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class AndroidListItem
   extends ListItem
   implements Serializable
{
   public AndroidListItem ()
   {
   }
	
   public AndroidListItem (String p_sDisplayText)
   {
      super (p_sDisplayText);
   }
	
   public AndroidListItem (String p_sDisplayText, String p_sType)
   {
      super (p_sDisplayText, p_sType);
   }

   private void writeObject(ObjectOutputStream p_out) throws IOException
   {
      p_out.defaultWriteObject();
      p_out.writeObject(m_sDisplayText);
      p_out.writeObject(m_sType);
      p_out.writeObject(m_sInfo);
      p_out.writeObject(m_attrTable);
   }

   /**
    * Reads must follow writeObject's order; reading a field out of place throws
    * ClassCastException.
    */
   private void readObject(ObjectInputStream p_in) throws IOException, ClassNotFoundException
   {
      p_in.defaultReadObject();
      m_sDisplayText = (String)p_in.readObject();
      m_sType = (String)p_in.readObject();
      m_sInfo = (String)p_in.readObject();
      m_attrTable = Utils.makeHashtable(p_in.readObject());
   }
}
