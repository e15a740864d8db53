/*
 * Keeps form indexes in a Hashtable keyed by their Long id, and keeps display order in a separate
 * Vector of the same Long ids, so adding or removing a form must touch both structures. The
 * constructor turns each raw form XML into an index and sets aside indexes whose command is
 * "remove" in their own list. A form is built only when first requested: getForm parses the stored
 * XML, caches the built form on the index and drops the XML. purgeExpiredForms takes expired
 * indexes out of both structures and reports their ids.
 */
package com.lorvafen.airmobility.client.form;

import com.lorvafen.airmobility.client.AirMobilityApplication;
import com.lorvafen.airmobility.client.android.CustomApplication;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class AirMobilityFormCollection
{
	private AirMobilityApplication m_application;
	private Hashtable m_formIndexTable = new Hashtable();
	private Vector m_formIndexOrderList = new Vector();
	private Vector m_removeIndexList = new Vector ();
	
	public AirMobilityFormCollection()
	{
	}
	
	public AirMobilityFormCollection(Vector formXmls, AirMobilityApplication application)
	{
		m_application = application;
		int iFormCount = formXmls.size();
		for(int i=0; i < iFormCount; i++)
		{
			String formXml = (String) formXmls.elementAt(i);
			
			AirMobilityFormIndex formIndex = new AirMobilityFormIndex(formXml, application);
			// A missing command or any value other than "remove" counts as a normal form and goes
			// into both the table and the order list.
			if ((formIndex.getCommand() == null) || (!formIndex.getCommand().equals("remove")))
				addIndex (formIndex);
			else
				m_removeIndexList.addElement(formIndex);
		}
	}
	
	public void replaceForm (String formXml)
	{
		// Collections read from the form store have no application of their own.
		AirMobilityFormIndex formIndex = new AirMobilityFormIndex(formXml, m_application != null ? m_application : CustomApplication.getAmApplication());
		replaceFormIndex(formIndex);
	}
	
	/**
	 * Returns the id's former position in the order list, or -1 if it was not listed; the table
	 * entry is removed either way.
	 */
	public int removeIndexById(long iId)
	{
		int index = -1;
		for (int i = 0; i < m_formIndexOrderList.size(); i++)
		{
			if (((Long)m_formIndexOrderList.elementAt(i)).longValue() == iId)
			{
				index = i;
				m_formIndexOrderList.removeElementAt(i);
				break;
			}
		}
		m_formIndexTable.remove(new Long(iId));
		return index;
	}
	
	/**
	 * iOrderIndex must lie between 0 and the current order-list size, or Vector.insertElementAt
	 * throws.
	 */
	public void insertForm (String formXml, int iOrderIndex)
	{
		AirMobilityFormIndex formIndex = new AirMobilityFormIndex(formXml, m_application);
		m_formIndexTable.put(new Long(formIndex.getId()), formIndex);
		m_formIndexOrderList.insertElementAt(new Long(formIndex.getId()), iOrderIndex);
	}
	
	/**
	 * Only the table is updated, so an index whose id is not already in the order list can be
	 * reached by id but not by position.
	 */
	public void replaceFormIndex (AirMobilityFormIndex formIndex)
	{
		m_formIndexTable.put(new Long(formIndex.getId()), formIndex);
	}

	
	/**
	 * Returns null, not an empty array, when the table is empty or nothing has expired. Expired
	 * ids are collected in a first pass and removed from both structures in a second pass, so that
	 * the table is not changed while its elements are being enumerated.
	 */
	public synchronized long[] purgeExpiredForms()
	{
		long[] frontLoadPurgeIds = null;
		if (!m_formIndexTable.isEmpty())
		{
			Vector purgeIds;
			purgeIds = new Vector(); 
			Enumeration forms = m_formIndexTable.elements();
			while (forms.hasMoreElements())
			{
				AirMobilityFormIndex formIndex = (AirMobilityFormIndex) forms.nextElement();
				if (formIndex.isExpired())
					purgeIds.addElement(new Long(formIndex.getId()));
			}
			if (!purgeIds.isEmpty())
			{
				frontLoadPurgeIds = new long[purgeIds.size()];
				for (int i = 0; i < purgeIds.size(); i++)
				{
					Long id = (Long)purgeIds.elementAt(i);
					m_formIndexTable.remove(id);
					m_formIndexOrderList.removeElement(id);
					frontLoadPurgeIds[i] = id.longValue();
				}
			}
		}
		return frontLoadPurgeIds;
	}

	public void addIndex (AirMobilityFormIndex formIndex)
	{
		m_formIndexTable.put(new Long(formIndex.getId()), formIndex);
		m_formIndexOrderList.addElement(new Long(formIndex.getId()));
	}
	
	public int size()
	{
		return m_formIndexTable.size();
	}
	
	public boolean isEmpty()
	{
		return m_formIndexTable.isEmpty();
	}
	
	/**
	 * Positions at or past the end of the order list give null, and so does an ordered id that has
	 * no table entry.
	 */
	public AirMobilityFormIndex getFormIndex(int iIndex)
	{
		AirMobilityFormIndex formIndex;
		if (m_formIndexOrderList.size() > iIndex)
		{
			Long iId = (Long) m_formIndexOrderList.elementAt(iIndex);
			formIndex = (AirMobilityFormIndex) m_formIndexTable.get(iId);
		}
		else
			formIndex = null;
		
		return formIndex;
	}
	
	public AirMobilityForm getForm(AirMobilityApplication application, int iIndex, FormInitListener formInitListener) throws Exception
	{
		AirMobilityFormIndex formIndex = getFormIndex(iIndex);
		
		return formIndex == null ? null : getForm(application, formIndex, formInitListener);
	}
	
	public AirMobilityForm getFormById(AirMobilityApplication application, long iId, FormInitListener formInitListener) throws Exception
	{
		AirMobilityFormIndex formIndex = getIndexById(iId);
		AirMobilityForm form = null;
		if (formIndex != null)
		{
			form = getForm(application, formIndex, formInitListener);
		}
		return form;
	}
	
	public AirMobilityFormIndex getIndexById(long iId)
	{
		return (AirMobilityFormIndex)m_formIndexTable.get(new Long(iId));
	}
	
	/**
	 * On the first call the stored XML is parsed and the result is cached. The XML is then
	 * cleared, so the cached form becomes the only copy. Any later call returns the cached object
	 * without parsing again.
	 */
	public synchronized AirMobilityForm getForm(AirMobilityApplication application, AirMobilityFormIndex formIndex, FormInitListener formInitListener) throws Exception
	{
		AirMobilityForm form;
		
		form = formIndex.getForm();
		if (form == null)
		{
			form = AirMobilityForm.getFormFromXml(
				application, formIndex.getId(), formIndex.getFormXml(), formInitListener);
			formIndex.setFormXml(null);
			formIndex.setForm(form);
		}
		return form;
	}

	/**
	 * Returns the live list of indexes whose command was "remove", not a copy.
	 */
	public Vector getRemoveIndexList ()
	{
		return m_removeIndexList;
	}
}
