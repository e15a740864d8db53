package com.lorvafen.airmobility.client.field;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.CustomApplication;
import com.lorvafen.airmobility.client.utils.StringUtils;

import java.util.Vector;

/**
 * Holds the scanned codes as a list. The field's string value is those codes joined by ';'.
 */
public abstract class BarCodeAirMobilityField extends AirMobilityField
{
    /// <summary>
    /// List of all barcodes captured
    /// </summary>
    private Vector m_codeList = new Vector();
    
    private boolean m_isMultiCode = false;

    private String m_sLastCode;


    public BarCodeAirMobilityField(long iTemplateId, long iId, String theLabel, boolean required, boolean isMultiCode)
    {
        super(iTemplateId, iId, theLabel, required);
        m_isMultiCode = isMultiCode;
    }


    @Override
    public void initialize()
    {
        super.initialize();
    }


    /**
     * In single-code mode the previous code is cleared before verification, so a rejected scan
     * still leaves the field empty. The last code is also reset on every scan, so getLastCode
     * returns "" after a failed read.
     */
    public void receiveBarCode(String code)
    {
        if (!m_isMultiCode)
        {
            m_codeList.removeAllElements();
        }

        // Check to see if this code conforms to the regular expression that is on this field.
        Boolean isFine = verifyBarCode(code);

        m_sLastCode = null;

        if (isFine)
        {
            m_sLastCode = code;

            if (!m_isMultiCode)
            {
                m_codeList.removeAllElements();
            }
            m_codeList.addElement(code);

            // Calls abstract method to be overridden by platform-specific subclass
            this.reportSuccessfulRead(code);
        }
        else
        {
            String message = CustomApplication.getAppContext().getString(R.string.bad_scan);
            this.reportFailedRead(code, message);
        }
    }

    /**
     * Null or empty input is always rejected. With no regex, only "0" after trimming is rejected:
     * " 0 " fails, while "00" passes.
     */
    public boolean verifyBarCode(String theBarCode)
    {
        boolean bResult = false;

        if (!StringUtils.isEmpty(theBarCode))
        {
            if (StringUtils.isEmpty(m_sVerifyRegex))
            {
                // Just reject "0" if the regular expression is empty.
                bResult = !theBarCode.trim().equals("0");
            }
            else
                bResult = this.matchesRegex(theBarCode, m_sVerifyRegex);
        }

        return bResult;
    }

    public String getLastCode()
    {
        return StringUtils.isEmpty(m_sLastCode) ? "" : m_sLastCode;
    }

    public int getCodeCount()
    {
        return m_codeList == null ? 0 : m_codeList.size();
    }

    @Override
    public String getValue()
    {
        // For example, codes ["A1", "B2"] give "A1;B2", and an empty list gives "".
        StringBuffer value = new StringBuffer();

        if (m_codeList != null && !m_codeList.isEmpty())
        {
            for (int i = 0; i < m_codeList.size(); i++)
            {
                value.append((String)m_codeList.elementAt(i));

                if (i < m_codeList.size() - 1)
                    value.append(";");
            }
        }

        return value.toString();
    }


    /**
     * Resets the field to its default value and clears the last scanned code
     */
    @Override
    public void setValueToDefault()
    {
        super.setValueToDefault();
        m_sLastCode = null;
    }


    /**
     * Sets the field value based on the string value of the field
     * (codes separated by ';')
     * @param value
     */
    @Override
    public void setValue(String value)
    {
        // Replaces every stored code but leaves the last scanned code as it was. A code containing
        // ';' is split into several codes, so it does not round-trip through getValue.
        m_codeList.removeAllElements();

        if (!StringUtils.isEmpty(value))
        {
            String codes[] = StringUtils.split(value, ';');

            for (int i = 0; i < codes.length; i++)
            {
                m_codeList.addElement(codes[i]);
            }
        }
    }

    public boolean isMultiCode()
    {
        return m_isMultiCode;
    }

    protected abstract boolean matchesRegex(String theBarCode, String regex);

    public abstract void reportFailedRead(String code, String message);

    public abstract void reportSuccessfulRead(String code);
}
