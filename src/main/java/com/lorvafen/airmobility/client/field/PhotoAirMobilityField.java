package com.lorvafen.airmobility.client.field;

import com.lorvafen.airmobility.client.utils.StringUtils;

/**
 * AirMobilityField encapsulation of a photo that is attached to a Case.
 */
public abstract class PhotoAirMobilityField extends AirMobilityField
{

	/**
	 * @param fieldId
	 * @param fieldGroupId
	 * @param sFormId
	 * @param isHidden
	 */
	public PhotoAirMobilityField(long fieldId, long fieldGroupId,
			String sFormId, boolean isHidden)
	{
		super(fieldId, fieldGroupId, sFormId, isHidden);
	}

	/**
	 * Builds the submission element. The Value tags are always written, even when their content is
	 * left empty.
	 */
	@Override
	public String getSubmissionValueNode()
	{
		StringBuffer sValueNode = new StringBuffer("<Value");
		String sAttributes = getSubmissionValueNodeAttributes();
		// The separating space is added only when there are attributes, so none gives a bare
		// <Value>.
		if (!StringUtils.isEmpty(sAttributes))
		{
			sValueNode.append(" ");
			sValueNode.append(sAttributes);
		}
		sValueNode.append(">");
		// The value is left empty when the field or its group is hidden
		if (!isHidden() && !getGroup().isHidden())
			sValueNode.append(getSubmissionValue());
		sValueNode.append("</Value>");
		return sValueNode.toString();
	}

}
