package com.lorvafen.airmobility.client.field;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.CustomApplication;
import com.lorvafen.airmobility.client.utils.StringUtils;

import org.acra.ACRA;

/**
 * The Class NumericAirMobilityField.
 */
public abstract class NumericAirMobilityField extends AirMobilityField {

	/** The m_i precision. */
	protected int m_iPrecision;

	/** The m_allow negative values. */
	protected boolean m_allowNegativeValues = false;

	/**
	 * Instantiates a new numeric airmobility field.
	 */
	public NumericAirMobilityField(long localId, long groupLocalId, String groupName, boolean required, String defaultValue,
			int precision, int precisionSetting, boolean allowNeg) {
		super(localId, groupLocalId, groupName, required);
		setDefaultValue(defaultValue);
		setPrecision(precisionSetting);
		setAllowNegativeValues(allowNeg);
	}

	/**
	 * Gets the precision.
	 * 
	 * @return the precision
	 */
	public int getPrecision() {
		return m_iPrecision;
	}

	/**
	 * Sets the precision.
	 * 
	 * @param i
	 *            the new precision
	 */
	public void setPrecision(int i) {
		m_iPrecision = i;
	}

	/**
	 * Allow negative values.
	 * 
	 * @return true, if successful
	 */
	public boolean allowNegativeValues() {
		return m_allowNegativeValues;
	}

	/**
	 * Sets the allow negative values.
	 * 
	 * @param allowNegativeValues
	 *            the new allow negative values
	 */
	public void setAllowNegativeValues(boolean allowNegativeValues) {
		m_allowNegativeValues = allowNegativeValues;
	}

	/**
	 * Gets the min value.
	 * 
	 * @return the min value
	 */
	protected Double getMinValue() {
		// Returns null when minValue is missing or not a number; a bad number is reported through
		// ACRA, not thrown.
		String minValue = getAttribute("minValue");
		if (!StringUtils.isEmpty(minValue)) {
			try {
				return Double.valueOf(minValue);
			} catch (Exception ex) {
				ACRA.getErrorReporter().handleException(ex);
			}
		}
		return null;
	}

	/**
	 * Gets the max value.
	 * 
	 * @return the max value
	 */
	protected Double getMaxValue() {
		// Same rules as getMinValue.
		String maxValue = getAttribute("maxValue");
		if (!StringUtils.isEmpty(maxValue)) {
			try {
				return Double.valueOf(maxValue);
			} catch (Exception ex) {
				ACRA.getErrorReporter().handleException(ex);
			}
		}

		return null;
	}

	/**
	 * Validate.
	 * 
	 * @return the string
	 */
	public String validate() {
		// A base validation message takes precedence, and hidden fields skip the checks below.
		String returnValue = super.validate();
		if (!StringUtils.isEmpty(returnValue)) {
			return returnValue;
		}

		if (m_isHidden) {
			return returnValue;
		}

		String minValueString = this.getAttribute("minValue");
		String maxValueString = this.getAttribute("maxValue");

		double num;
		String value = this.getValue();
		// A value that does not parse, empty included, is an error only for a visible required
		// field; otherwise validation passes with "".
		try {
			num = Double.parseDouble(value);
		} catch (Exception nfe) {
			if (!isHidden() && isRequired()) {
				return "\"" + getPrompt() + CustomApplication.getAppContext().getString(R.string.must_be_whole);
			} else {
				return "";
			}
		}

		// Bounds are inclusive: with minValue 5, 4.5 fails and 5 passes. A missing or unparsable
		// bound skips its check.
		try {
			double numMin = Double.parseDouble(minValueString);
			if (num < numMin) {
				return "\"" + getPrompt() + CustomApplication.getAppContext().getString(R.string.must_be_at)
						+ StringUtils.DoubleToMinimalString(numMin) + ".";
			}
		} catch (Exception nfe) {
		}

		try {
			double numMax = Double.parseDouble(maxValueString);
			if (num > numMax) {
				return "\"" + getPrompt() + CustomApplication.getAppContext().getString(R.string.must_be_below)
						+ StringUtils.DoubleToMinimalString(numMax) + ".";
			}
		} catch (Exception nfe) {
		}

		if (!m_isHidden) {
			if (StringUtils.isEmpty(getValue())) {
				if (isRequired()) {
					return "\"" + getPrompt() + CustomApplication.getAppContext().getString(R.string.is_required);
				}
			}
		}
		return returnValue;
	}
}
