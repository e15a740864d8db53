/*
 * Adapts the query-indexed list field to the Android field interfaces with placeholder bodies.
 * getView returns null, the index getter returns 0, and the setters, info display, reload and
 * whittle methods do nothing. Only setContainsFilterText does real work: it passes the filter text
 * to the shared data set and reapplies its filters.
 */
package com.lorvafen.airmobility.client.android.field;

import android.os.Bundle;
import android.view.View;

import com.lorvafen.airmobility.client.field.QueryIndexedListAirMobilityField;
import com.lorvafen.airmobility.client.list.PopulatableList;

import java.util.Vector;

public class AndroidQueryIndexedListAirMobilityField extends QueryIndexedListAirMobilityField implements AndroidAirMobilityField, PopulatableList {

    public AndroidQueryIndexedListAirMobilityField(long formId, long fieldId, String name) {
        super(formId, fieldId, name);
    }

    @Override
    public int getCurrentIndexValue() {
        return 0;
    }

    @Override
    public void setCurrentIndexValue(int index) {
    }

    @Override
    public void showAdditionalInfo() {
    }

    @Override
    public View getView() {
        return null;
    }

    public void restoreState(Bundle map) { }
    public void saveState(Bundle map) { }

    @Override
    public void reloadForm(String url, String passBack, String groupID) {
    }

    @Override
    public void addToWhittleValueList(String s) {
    }

    @Override
    public Vector getWhittledValueList() {
        return null;
    }

    public void populateList() { }

    @Override
    public void setContainsFilterText(String s) {
        m_dataSet.setContainsFilterText(s);
        // Setting the text alone is not enough; refreshFilters reapplies the filters with the new
        // text.
        m_dataSet.refreshFilters();
    }
}
