package com.lorvafen.airmobility.client.field;

import java.util.Vector;

/**
 * Base class for a timesheet field
 *
 */
public abstract class TimeSheetAirMobilityField extends AirMobilityField
{
    protected Vector m_categoryList = new Vector();
    protected String m_saTimeValues[];

    /**
     * @param fieldId
     * @param fieldGroupId
     * @param sFieldId
     * @param isHidden
     * @param categoryList
     * @param timeValues - array of strings representing values
     */
    public TimeSheetAirMobilityField(long fieldId, long fieldGroupId,
            String sFieldId, boolean isHidden, Vector categoryList, String[] timeValues)
    {
        super(fieldId, fieldGroupId, sFieldId, isHidden);
        // Replaces the empty Vector from the field initializer; a null argument leaves this field
        // null.
        m_categoryList=categoryList;
        // The array reference is stored as passed, so later changes made by the caller show here.
        m_saTimeValues=timeValues;
    }
}
