package com.lorvafen.airmobility.client.android;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;

import com.lorvafen.airmobility.client.form.AirMobilityForm;
import com.lorvafen.airmobility.client.form.FormGlobalKeyData;
import com.lorvafen.airmobility.client.utils.StringUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FormsManager
{
	private static HashMap<String,ArrayDeque<FormGlobalKeyData>> 	globalValueIds 	= new HashMap<String,ArrayDeque<FormGlobalKeyData>>();
	private static ArrayDeque<String> 								m_globalKeys 	= new ArrayDeque<String>();
	private static ArrayDeque<AirMobilityForm> 						m_FormStack 	= new ArrayDeque<AirMobilityForm>();
	private static ArrayDeque<Long> 								m_FormIdStack 	= new ArrayDeque<Long>();
	
	private static FormsManager instance = null;

	private FormsManager () {}
	
	public static FormsManager getInstance() 
	{
		if (instance == null) 
		{
			instance = new FormsManager();
		}
		return instance;
	}
	
	public static void pushFormStack(AirMobilityForm form) 
	{
		m_FormStack.push(form);
		m_FormIdStack.push(form.getId());
	}
	
	public static AirMobilityForm popFormStack() 
	{
		m_FormIdStack.pop();
		return m_FormStack.pop();
	}
	
	public static AirMobilityForm getActiveForm() 
	{
		return m_FormStack.peekFirst();
	}
	
	public static boolean isFormOpen(long formId) 
	{
		return m_FormIdStack.contains(formId);
	}
	 
	public static String CreateGlobalKeyValueString()
	{
		 String keyValueString = "";
		      	 	 
		 try
		 {
			 for (Iterator<Map.Entry<String, ArrayDeque<FormGlobalKeyData>>> iFW_it = globalValueIds.entrySet().iterator(); iFW_it.hasNext();)
			 {
			     Map.Entry<String, ArrayDeque<FormGlobalKeyData>> entry2 = iFW_it.next();
			     
			     if (keyValueString.length() > 0)
			    	 keyValueString += "|";
			     
				 keyValueString += entry2.getKey();
				 keyValueString += "\u0007";		// use BEL so key parts don't conflict with the other key parts of the form
				 
				 ArrayDeque<FormGlobalKeyData> startList = entry2.getValue();
				 
				 Iterator<FormGlobalKeyData> itr = startList.iterator();
				 
				 FormGlobalKeyData value = startList.getFirst();
				 
				 if (value != null)
				 {
					 keyValueString += value.value + "^";
					 keyValueString += value.sValue + "^";
					 keyValueString += value.prompt;
				 }
			 }
		 }
		 catch (Exception ex)
		 {
 			
		 }
		 
		 return keyValueString;		 
	 }
	
	public static void ListFormCompleted(long listId, String listItemId)
	{
        for(final AirMobilityForm form : m_FormStack) 
        {
    		if (form.ListFormCompleted(listId, listItemId))
    			break;
        }				 
	}
	
	public static void pushGlobalKeyValue(String pn, String pv, String pvLK, String pp)
	{
		if (StringUtils.isEmpty(pn))
		{
			// we can exit if the key is null/empty because we don't know what prior key has been affected. In other words, there is no
			// generic null key. You always have to know what key is being addressed
			return;
		}

		FormGlobalKeyData d = new FormGlobalKeyData();
		
		d.key = pn;
		d.value = pv;
		d.sValue = pvLK;
		d.prompt = pp;
				
		if (!globalValueIds.containsKey(pn))
		{
			ArrayDeque<FormGlobalKeyData> d2 = new ArrayDeque<FormGlobalKeyData>();
			globalValueIds.put(pn,d2);
			
			m_globalKeys.push(pn);
		}

		globalValueIds.get(pn).push(d);
	}

	public static void popGlobalKeyValue(String pn)
	{
		if (StringUtils.isEmpty(pn))
		{
			// we can exit if the key is null/empty because we don't know what prior key has been affected. In other words, there is no
			// generic null key.
			return;
		}

		if (globalValueIds.containsKey(pn))
		{
			FormGlobalKeyData v = globalValueIds.get(pn).pop();
				
			if (globalValueIds.get(pn).size() == 0)
				globalValueIds.remove(pn);
			
			while (m_globalKeys.remove(pn));
		}
	}
	
	public static String getFormUniquifierTitle()
	{
		FormGlobalKeyData vtm = mostRecentGlobalKeyValue();
		
		if (vtm == null)
			return null;
		
		return vtm.sValue;
	}
	
	public static String getFormUniquifier()
	{
        String uniquifier = "";

		try
		{
			Iterator<Map.Entry<String, ArrayDeque<FormGlobalKeyData>>> iFW_it = globalValueIds.entrySet().iterator();
			
			while (iFW_it.hasNext())
			{	    	
				Map.Entry<String, ArrayDeque<FormGlobalKeyData>> entry2 = iFW_it.next();
		     
				ArrayDeque<FormGlobalKeyData> startList = entry2.getValue();
		     
				Iterator<FormGlobalKeyData> itr = startList.iterator();
				FormGlobalKeyData value = startList.getFirst();			
							
				if (value != null)
				{						 
					uniquifier += value.value;
					uniquifier +=";";
				}
			} 
		}
		catch (Exception ex)
		{
		
		}
		
		return uniquifier;
	}
	
	public static FormGlobalKeyData mostRecentGlobalKeyValue()
	{
		String lk = m_globalKeys.peekFirst();
		
		if (lk == null)
			return null;
		
		ArrayDeque<FormGlobalKeyData> d2 = globalValueIds.get(lk);
		
		if (d2 == null || d2.size() == 0)
			return null;
		
		return d2.peekFirst();
	}
	
	public static void SetGlobalKeyPageSubtitle(Activity activity)
	{
	  final FormGlobalKeyData Value = mostRecentGlobalKeyValue();
	  
	  if (Value == null)
	    return;
	  
	  AirMobilityForm pActiveForm = m_FormStack.peekFirst();
	  
	  if (pActiveForm == null || !(pActiveForm instanceof AndroidAirMobilityForm))
	    return;
	  
	  final Activity useActivity;
	  
	  if (activity != null)
	    useActivity = activity;
	  else
	    useActivity = ((AndroidAirMobilityForm)pActiveForm).getActivity();
	  
	  if (useActivity == null || !(useActivity instanceof AppCompatActivity))
	    return;

	  useActivity.runOnUiThread(new Runnable() 
	  {
		  public void run()
		  {
			((AppCompatActivity)useActivity).getSupportActionBar().setSubtitle(Value.sValue);	  
		  }
	  });		
	}

	public static void updateGlobalKeyValue(String pn, String pv, String pvLK, String pp)
	{
		if (StringUtils.isEmpty(pn))
		{
			// we can exit if the key is null/empty because we don't know what prior key has been affected. In other words, there is no
			// generic null key.
			return;
		}

		FormGlobalKeyData d = new FormGlobalKeyData();
		
		d.key = pn;
		d.value = pv;
		d.sValue = pvLK;
		d.prompt = pp;
				
		if (!globalValueIds.containsKey(pn))
			return;
		
		FormGlobalKeyData v = globalValueIds.get(pn).pop();
		
		globalValueIds.get(pn).push(d);
	}

	public static boolean globalKeyExists(String pn)
	{	
		return globalValueIds.containsKey(pn);
	}

	public static void clearGlobalKeyValues()
	{
		globalValueIds.clear();
		m_globalKeys.clear();
	}

	public static String getGlobalKeyValue(String pn)
	{					
		if (!globalValueIds.containsKey(pn))
			return null;
		
		FormGlobalKeyData d = globalValueIds.get(pn).peekFirst();
		
		if (d == null)
			return null;
		
		if (!StringUtils.isEmpty(d.value))
			return d.value;
		else
			return null;
	}

	public static ArrayList<FormGlobalKeyData> GetTopGlobalKeyValues()
	{
		ArrayList<FormGlobalKeyData> list = new ArrayList<FormGlobalKeyData>();
		
		for (Iterator<Map.Entry<String, ArrayDeque<FormGlobalKeyData>>> iFW_it = globalValueIds.entrySet().iterator(); iFW_it.hasNext();)
		{
			Map.Entry<String, ArrayDeque<FormGlobalKeyData>> entry2 = iFW_it.next();
			 
			FormGlobalKeyData value = entry2.getValue().peekFirst();
			 
			list.add(value);
		}

		return list;
	}

	public static void PushGlobalKeyValuesFromString(String string)
	{
        try
        {
        	if (StringUtils.isEmpty(string))
        		return;
      
        	String[] mainParts = string.split("\\|");

          // loop through all the parts, note that the number may vary as additional keys are added
          for (String mainPart: mainParts)
          {
        	  int commaPos = -1;
        	  String[] mainKeyParts;
        	  
        	  if ((commaPos = mainPart.indexOf("\u0007")) >= 0)
        	  {
        		  mainKeyParts = mainPart.split("\u0007");        		  
        	  }
    	      else
        	  {
    	    	  if (mainPart.length() < 2)
    	    		  return;
    	    	  
    	    	  commaPos = mainPart.indexOf(':');   
    	    	  
    	    	  if (commaPos < 0)
    	    		  commaPos = 0;
    	    	  
    	    	  mainKeyParts = new String[2];
    	    	  mainKeyParts[0] = mainPart.substring(0,commaPos);
    	    	  mainKeyParts[1] = mainPart.substring(commaPos+1);
        	  }
			
    	      String key = mainKeyParts[0];
		       
    	      for (int i = 1;i < mainKeyParts.length; i++)
    	      {
    	    	 String[] keyParts = mainKeyParts[i].split("\\^", -1);		// note this works even if there are no carats
    	    	   
    	    	 if (keyParts.length < 3)	// didn't actually match
    	    		 continue;

    	    	 pushGlobalKeyValue(key, keyParts[0], keyParts[1], keyParts[2]);		// currently the key is serialized into three parts and this works with 3 keyParts even if there are more to provide expandability
    	      }
          }
        }
        catch (Exception ex)
        {
      			
        }
	}

	public static void PopGlobalKeyValuesFromString(String string)
	{
        try
        {
        	if (string == null || string.length() <= 0)
        		return;
        			     		        	
        	String[] mainParts = string.split("\\|");

          // loop through all the parts, note that the number may vary as additional keys are added
          for (String mainPart: mainParts)
          {
        	  String[] mainKeyParts;
        	  
        	  if (mainPart.indexOf("\u0007") >= 0)
        	  {
        		  mainKeyParts = mainPart.split("\u0007");        		  
        	  }
    	      else
        	  {
        		  mainKeyParts = mainPart.split(":");        		  
    	      }
			
	  	      String key = mainKeyParts[0];
			      
		      for (int i = 1;i < mainKeyParts.length; i++)
		      {
		    	 String[] keyParts = mainKeyParts[i].split("\\^");		// note this works even if there are no carats
		    	   
		    	 popGlobalKeyValue(key);
		      }
          }
        }
        catch (Exception ex)
        {
      			
        }
	}

	public static void LeaveForm(AirMobilityForm parentForm, Integer groupId, boolean fromBackButton)
	{
		try
		{
			// pop the form off of the stack
			popFormStack();
			
			PopGlobalKeyValuesFromString(parentForm.GetForcedGlobalKeyValues()); 
		}
		catch (Exception ex)
		{
			
		}					
	}

	public static void EnterForm(AirMobilityForm form)
	{
		// push the form on the stack
		pushFormStack(form);
	}
}
