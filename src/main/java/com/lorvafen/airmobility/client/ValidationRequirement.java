package com.lorvafen.airmobility.client;

import com.lorvafen.airmobility.client.android.CustomApplication;
import com.lorvafen.airmobility.client.utils.StringUtils;

import java.util.Hashtable;

/** Validation requirement that compares a value against a set of required values. */
public class ValidationRequirement 
{
	/** True if any comparisons succeed; False if all comparisons fail.*/
	public static final String ANY_TYPE = "any";
	/** True if all comparisons succeed; False if any comparisons fail.*/
	public static final String ALL_TYPE = "all";

	/** Hashtable mapping each comparator to the description used in the validation message. */
	public static Hashtable m_validationComparatorsTable;

	/**
	 * The messages are looked up once, when the class loads, so the application context must exist
	 * before this class is first used.
	 */
	static
	{
		m_validationComparatorsTable = new Hashtable();
		m_validationComparatorsTable.put("=", CustomApplication.getAppContext().getString(R.string.must_be_equal));
		m_validationComparatorsTable.put("!=", CustomApplication.getAppContext().getString(R.string.must_be_notequal));
		m_validationComparatorsTable.put(">", CustomApplication.getAppContext().getString(R.string.must_be_greater));
		m_validationComparatorsTable.put("<", CustomApplication.getAppContext().getString(R.string.must_be_less));
		m_validationComparatorsTable.put(">=", CustomApplication.getAppContext().getString(R.string.must_be_greaterequal));
		m_validationComparatorsTable.put("<=", CustomApplication.getAppContext().getString(R.string.must_be_lessequal));
		m_validationComparatorsTable.put("!>", CustomApplication.getAppContext().getString(R.string.must_not_greater));
		m_validationComparatorsTable.put("!<", CustomApplication.getAppContext().getString(R.string.must_not_less));
	}

	/** Values the validated value is compared against. */
	private String[] m_saValues;
	/** Comparator used for the comparison, e.g. "=" or ">=". */
	private String m_sComparator;
	/** String message containing error message when validation fails. */
	private String m_sMessage;
	/** Check type, either ANY_TYPE or ALL_TYPE. */
	private String m_sCheckType;

	/** Creates a requirement from the values, the comparator and the check type. */
	public ValidationRequirement(String[] saValues, String sComparator, String sCheckType)
	{
		setValues(saValues);
		setComparator(sComparator);
		setCheckType(sCheckType);
	}

	/**Compares the given value against the required values using the comparator and check type.
	@return the description of any problems, an empty string if the value is valid.*/
	public String validate(String sValue)
	{
		boolean bValid = true;

		// An empty value is invalid even when no required values or comparator are set.
		if (StringUtils.isEmpty(sValue))
			bValid = false;
		else
		{
			// With no required values or no comparator, any non-empty value is valid.
			if (m_saValues != null && m_saValues.length > 0 && !(StringUtils.isEmpty(m_sComparator)))
			{
				bValid = false;

				for (int i = 0; i < m_saValues.length; i ++)
				{
					boolean bOneValid = false;

					// "=" and "!=" compare the raw strings, so "05" does not equal "5"; every
					// other comparator compares the values as long numbers.
					if ((m_sComparator.equals("=") && sValue.equals(m_saValues[i])) || (m_sComparator.equals("!=") && !sValue.equals(m_saValues[i])))
					{
						bOneValid = true;
					}
					else
					{
						try
						{
							// A value that is not a whole number or overflows a long fails only
							// this comparison, as does an unknown comparator.
							long lRequiredValue = Long.parseLong(m_saValues[i]);
							long lActualValue = Long.parseLong(sValue);

							// "!>" behaves as "<=", and "!<" behaves as ">=".
							if (m_sComparator.equals(">") && lActualValue > lRequiredValue ||
									m_sComparator.equals("<") && lActualValue < lRequiredValue ||
									m_sComparator.equals(">=") && lActualValue >= lRequiredValue ||
									m_sComparator.equals("<=") && lActualValue <= lRequiredValue ||
									m_sComparator.equals("!>") && lActualValue <= lRequiredValue)
							{
								bOneValid = true;
							}
							else if (m_sComparator.equals("!<") && lActualValue >= lRequiredValue)
							{
								bOneValid = true;
							}
						}
						catch (Exception exception)
						{
							// non-numeric values do not satisfy numeric comparators
						}
					}

					// For "any" the first passing value ends the loop; for "all" the first failing
					// one does, and the result is set true only when the last value passes.
					if (m_sCheckType.equals(ANY_TYPE) && bOneValid)
					{
						bValid = true;
						break;
					}
					else if (m_sCheckType.equals(ALL_TYPE) && !bOneValid)
					{
						bValid = false;
						break;
					}
					else if (m_sCheckType.equals(ALL_TYPE) && bOneValid && i == (m_saValues.length -1))
						bValid = true;
				}
			}
		}

		if (bValid)
			return "";
		else
		{
			StringBuffer strValues = new StringBuffer();
			String sExplanation = (String)m_validationComparatorsTable.get(m_sComparator);

			strValues.append("Value ");
			strValues.append(sExplanation);
			strValues.append(" ");

			if (m_saValues == null)
			{
				// no required values to list
			}
			else if (m_saValues.length == 1)
			{
				strValues.append(m_saValues[0]);
			}
			else
			{
				// For values {"1","2"} this adds "one of the following:" then "\r\n1\r\n2".
				strValues.append("one of the following:");

				for (int i = 0; i < m_saValues.length; i ++)
				{
					strValues.append("\r\n");
					strValues.append(m_saValues[i]);
				}
			}

			return strValues.toString();
		}
	}

	public String[] getValues()
	{
		return m_saValues;
	}

	public void setValues(String[] saValues)
	{
		m_saValues = saValues;
	}

	public String getComparator()
	{
		return m_sComparator;
	}

	public void setComparator(String sComparator)
	{
		m_sComparator = sComparator;
	}

	public String getMessage()
	{
		return m_sMessage;
	}

	public void setMessage(String sMessage)
	{
		m_sMessage = sMessage;
	}

	public String getCheckType()
	{
		return m_sCheckType;
	}

	public void setCheckType(String sCheckType)
	{
		m_sCheckType = sCheckType;
	}

}
