package com.lorvafen.airmobility.client.field;

import com.lorvafen.airmobility.client.utils.LongUtils;
import com.lorvafen.airmobility.client.utils.StringUtils;

import java.util.ArrayList;

public abstract class ScaleAirMobilityField extends AirMobilityField
{

	public int groupMaximum = 0;
	public int groupMinimum = 0;
	public int steps = 2;
	public Boolean showPercent = false;

	public String[] labels;
	
	private boolean hasData = true;
	
	public ScaleAirMobilityField(long fieldId, long fieldGroupId,
			String formId, boolean isHidden, String sDefaultValue)
	{
		super(fieldId, fieldGroupId, formId, isHidden);
		setDefaultValue(sDefaultValue);
	}

	@Override
	public void initialize()
	{
		super.initialize();

		groupMinimum = (int) LongUtils
				.tryParseLong(this.getAttribute("groupMinimum"), 0);
		groupMaximum = (int) LongUtils
				.tryParseLong(this.getAttribute("groupMaximum"), 0);
		// A missing or unparsable attribute keeps the initial 2. The percent
		// math below divides by at least 1.
		steps = (int) LongUtils.tryParseLong(this.getAttribute("steps"), steps);
		showPercent = StringUtils.getBooleanValue(
				this.getAttribute("percent"), false);

	}

	@Override
	public String getSubmissionValue()
	{
		if (showPercent)
		{
			// Integer division: with steps 5 and value 2 this gives 2*100/4 = 50, and any fraction
			// is dropped.
			return (String.valueOf((getIntValue() * 100) / Math.max(1, steps - 1)));
		}
		else
		{
			return getValue();
		}
	}

	@Override
    public String getReviewValue()
    {
        if (showPercent)
        {
        	return (String.valueOf((getIntValue()*100)/Math.max(1, steps-1)) + "%");
        }
        else
        {
        	return getValue();
        }
    }

	private int getIntValue()
	{
		// An empty or unparsable value counts as 0, both here and in the group total.
		return (int) LongUtils.tryParseLong(getValue(), 0);
	}
	
	
	@Override
	public boolean hasRequiredData()
	{
		// Stays true until a group update finds the group total below the minimum.
		return hasData;
	}

	@Override
	public void updateFieldGroup(AirMobilityField amField,
			ArrayList<AirMobilityField> fieldList)
	{

		// The group limits are taken from the first scale field and applied
		// to the total of all scale fields in the group

		// No field, we won't do anything
		if (fieldList.size() == 0)
			return;

		// Every entry must be a ScaleAirMobilityField, or the cast throws.
		ScaleAirMobilityField firstFieldFromGroup = (ScaleAirMobilityField) fieldList
				.get(0);

		// No first field, we won't do anything
		if (firstFieldFromGroup == null)
			return;

		int valueTotal = 0;
		ScaleAirMobilityField scaleField = null;
		boolean tooLittle = false;

		for (AirMobilityField field : fieldList)
		{
			scaleField = (ScaleAirMobilityField) field;
			// A null entry stops the update before any field in the group has been changed.
			if (scaleField == null)
				return;

			valueTotal += scaleField.getIntValue();

		}
		// Never negative: with a maximum of 10 and a total of 7 this is 3, and with a total of 12
		// it is 0.
		int roomToAdjust = Math.max(0, firstFieldFromGroup.groupMaximum
				- valueTotal);
		if (valueTotal < firstFieldFromGroup.groupMinimum)
		{
			tooLittle = true;
		}

		for (AirMobilityField field : fieldList)
		{
			scaleField = (ScaleAirMobilityField) field;
			scaleField.setRoomToAdjust(roomToAdjust);
			// Every field in the group gets the same flag, so one short total makes all of them
			// lack required data.
			scaleField.hasData = !tooLittle;
		}

	}

	/**
	 * Called for each field on every group update; subclasses override this to use the remaining
	 * room.
	 */
	public void setRoomToAdjust(int roomToAdjust)
	{
		// Base class implementation: do nothing
		
	}

	@Override
	public void fieldChanged()
	{
		

	}

}
