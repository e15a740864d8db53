/*
 * Receives values read from NFC tags, checks each against an optional verifyRegex attribute, and
 * keeps the accepted ones in a list that getValue joins with ';' and setValue splits again. In
 * single-value mode each read replaces the last one; when the multiValue attribute is "true",
 * accepted reads build up. Subclasses supply regex matching and the success and failure reports.
 */
package com.lorvafen.airmobility.client.field;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.CustomApplication;
import com.lorvafen.airmobility.client.utils.StringUtils;

import java.util.Vector;

/**
 * The Class NfcAirMobilityField.
 */
public abstract class NfcAirMobilityField extends AirMobilityField {

	/**
	 * The last accepted read. It is set to null at the start of every read, so after a rejected
	 * read getLastValue returns "".
	 */
	private String m_sLastValue;

    protected String m_sVerifyRegex;

    private Vector m_valueList = new Vector();

    private boolean m_isMultiValue = false;

    public NfcAirMobilityField(long localId, long groupLocalId, String groupName, boolean required) {
		super(localId, groupLocalId, groupName, required);
	}

    public void initialize() {
        super.initialize();
        String multiValue = getAttribute("multiValue");
        if (multiValue != null && multiValue.trim().equalsIgnoreCase("true")) {
            m_isMultiValue = true;
        } else {
            m_isMultiValue = false;
        }
        String verifyRegex = this.getAttribute("verifyRegex");
        if (!StringUtils.isEmpty(verifyRegex)) {
            m_sVerifyRegex = verifyRegex;
        }
    }

    public abstract void reportSuccessfulRead(String newValue);

    public abstract void reportFailedRead(String readValue, String reason);

    public abstract void processTagContent();

    public void receiveNfcValue(String readValue) {
        // In single-value mode the list is emptied before the check, so a rejected read also drops
        // the earlier value.
        if (!m_isMultiValue) {
            m_valueList.removeAllElements();
        }
        m_sLastValue = null;
        if (verifyNfcValue(readValue)) {

            m_sLastValue = readValue;
            if (!m_isMultiValue) {
                m_valueList.removeAllElements();
            }
            m_valueList.addElement(readValue);
            reportSuccessfulRead(readValue);
        } else {
            reportFailedRead(readValue, CustomApplication.getAppContext().getString(R.string.no_read));
        }
    }

	protected abstract boolean matchesRegex(String val, String regxTest);

	public boolean verifyNfcValue(String readValue) {
        // Empty input is always rejected. The regex is checked only when one was configured.
        if (StringUtils.isEmpty(readValue)) {
            return false;
        }
        if (!StringUtils.isEmpty(m_sVerifyRegex)) {
            if (!matchesRegex(readValue, m_sVerifyRegex)) {
                return false;
            }
        }
		return true;
	}

	public String getLastValue() {
		if (StringUtils.isEmpty(m_sLastValue)) {
			return "";
		} else {
			return m_sLastValue;
		}
	}

	public int getValueCount() {
		if (m_valueList == null) {
			return 0;
		}
		return m_valueList.size();
	}

	/**
	 * Two accepted reads "A" and "B" in multi-value mode give "A;B", which setValue splits back
	 * into the same two entries.
	 */
	public String getValue() {
		StringBuffer retVal = new StringBuffer();
		if (m_valueList != null && !m_valueList.isEmpty()) {
			for (int i = 0; i < m_valueList.size(); i++) {
				retVal.append((String) m_valueList.elementAt(i));
				if (i < m_valueList.size() - 1) {
					retVal.append(";");
				}
			}
		}
		return retVal.toString();
	}

	public boolean isMultiValue() {
        return m_isMultiValue;
    }

    public void setValueToDefault() {
        super.setValueToDefault();
        m_sLastValue = null;
    }

    public void setValue(String value) {
        m_valueList.removeAllElements();
        if (!StringUtils.isEmpty(value)) {
            String[] values = StringUtils.split(value, ';');
            for (int i = 0; i < values.length; i++) {
                m_valueList.addElement(values[i]);
            }
        }
    }
}
