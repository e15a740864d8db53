package com.lorvafen.airmobility.client.field;

import com.lorvafen.airmobility.client.utils.StringUtils;

public abstract class SignatureAirMobilityField extends AirMobilityField
{

	/**
	 * @param fieldId
	 * @param fieldGroupId
	 * @param sFieldId
	 * @param isHidden
	 */
	public SignatureAirMobilityField(long fieldId, long fieldGroupId,
			String sFieldId, boolean isHidden)
	{
		super(fieldId, fieldGroupId, sFieldId, isHidden);
	}

	/*
	 * The value is left empty when the field or its group is hidden.
	 * @see com.lorvafen.airmobility.client.field.AirMobilityField#getSubmissionValueNode()
	 */
	@Override
	public String getSubmissionValueNode()
	{
		// Attributes must go inside the start tag, so they are appended before the closing bracket
		// and the value.
		StringBuffer sValueNode = new StringBuffer("<Value");
		String sAttributes = getSubmissionValueNodeAttributes();
		// The space is added only with attributes, so none gives exactly <Value></Value> for
		// hidden fields.
		if (!StringUtils.isEmpty(sAttributes))
		{
			sValueNode.append(" ");
			sValueNode.append(sAttributes);
		}
		sValueNode.append(">");
		if (!isHidden() && !getGroup().isHidden())
			sValueNode.append(getSubmissionValue());
		sValueNode.append("</Value>");
		return sValueNode.toString();
	}
}
