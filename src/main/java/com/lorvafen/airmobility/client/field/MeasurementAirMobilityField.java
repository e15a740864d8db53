/*
 * Stores up to three English-unit lengths (feet, inches and sixteenths, each with the text the
 * user entered) and turns them to and from a Value XML node of Item elements holding a total in
 * inches. parseFieldData sets the labels and how many values are expected; getValue,
 * hasRequiredData and getSubmissionValueNode then read only that many slots, never more than
 * three. setValue reads back the same XML that getSaveValue writes.
 */
package com.lorvafen.airmobility.client.field;

import com.lorvafen.airmobility.client.utils.DoubleUtils;
import com.lorvafen.airmobility.client.utils.StringUtils;
import com.lorvafen.airmobility.client.xml.Document;
import com.lorvafen.airmobility.client.xml.Node;
import com.lorvafen.airmobility.client.xml.NodeList;

public abstract class MeasurementAirMobilityField extends AirMobilityField{

	protected String[] labels;
	protected int valuesCount = 0;
	/**
	 * The fixed size of three caps every loop below, whatever the "values" attribute says.
	 */
	protected EnglishMeasurement[] measurements = new EnglishMeasurement[3];

	public MeasurementAirMobilityField(long localId, long groupLocalId, String groupName,	boolean required, String defaultValue) {
		super(localId, groupLocalId, groupName, required);
		setDefaultValue(defaultValue);
		}

	@Override
	public void parseFieldData(Node fieldNode) {
		try{
			String strLabels = fieldNode.getAttribute("labels");
			if(!StringUtils.isEmpty(strLabels)){
				// The labels are set before the count is parsed, so a missing or bad "values"
				// attribute still leaves the labels in place while valuesCount keeps its earlier
				// value.
				labels = StringUtils.split(strLabels, '|');
			}else{
				labels = null;
			}
			valuesCount = Integer.parseInt(fieldNode.getAttribute("values"));
		}catch(Exception e) { }
	}


	@Override
	public boolean hasRequiredData(){
		int count = 0;

		// A slot counts only when it has non-empty text, so a slot that setValue left with empty
		// text makes the field incomplete.
		for(int i=0; ((i<valuesCount) && (i < 3)); i++){
			if(measurements[i] != null){
				if(!StringUtils.isEmpty(measurements[i].textValue)){
					count++;
				}
			}
		}
		if(count == valuesCount){
			return true;
		}
		else return false;
	}

	@Override
	public String getValue() {
		String retVal = "";
		for(int i=0; ((i<valuesCount) && (i < 3)); i++){
			if(i > 0) retVal += ", ";
			// With labels "W|H" and texts "10" and "12", this builds "W 10, H 12". A missing or
			// empty label adds no prefix.
			if(labels != null && i < labels.length && !labels[i].isEmpty()){
				retVal += labels[i] + " ";
			}
			retVal += measurements[i] == null ? "" : measurements[i].textValue ;
			if(!StringUtils.isEmpty(measurements[i] == null ? "" : measurements[i].textValue)){
			}
		}
		return retVal;
	}
	@Override
	public String getSaveValue() {

		return getSubmissionValueNode();
	}

	@Override
	public String getSubmissionValueNode() {
		String retVal = "<Value>";
		for(int i=0; ((i<valuesCount) && (i < 3)); i++){
			// The total is feet × 12 + inches + sixteenths / 16. For example, 1 foot, 2 inches and
			// 8 sixteenths give 14.5. A slot without text gets an empty value attribute and empty
			// content.
			Double inches = measurements[i] == null ? 0.0 : measurements[i].feet * 12 + measurements[i].inches + ((double)measurements[i].sixteenths / 16);
			boolean hasText = ((measurements[i] != null) && (measurements[i].textValue != null) && (measurements[i].textValue.length() > 0));
			retVal += "<Item type=\"Inch\" value=\"";
			retVal += (hasText ? DoubleUtils.toStringIntIfInt(inches) : "") + "\">";
			retVal += (hasText ? measurements[i].textValue : "") + "</Item>";
		}
		retVal += "</Value>";
		return retVal;
	}

	private static int sixteenthsFromFraction(double inches){
		// Counts the whole sixteenths in the fractional part, rounding down. For example, 2.5
		// gives floor(0.5 / 0.0625) = 8.
		return (int)Math.floor((inches - Math.floor(inches))/0.0625);
	}

	@Override
	public void setValue(String newValue) {
		// The array is replaced first, so slots that the new XML does not fill end up null instead
		// of keeping old data.
		measurements = new EnglishMeasurement[3];

		NodeList measureNodes;
		try{
			Document doc = new Document();
			doc.initialize(newValue, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			measureNodes = doc.getNodeList("/Value/Item");
		} catch (Exception ex) {
			// Unparseable value: treat it as having no items
			measureNodes = new NodeList(null);
		}

		int i = 0;
		for(Node child : measureNodes){
			if(i >= 3) break;
			measurements[i] = new EnglishMeasurement();

			String strQuantifier = child.getAttribute("value");

			String strPlainText = child.getCData();

			if(!StringUtils.isEmpty(strPlainText)){

				measurements[i].textValue = strPlainText;

				// An apostrophe in the text means the total is split into feet, and a '/' means a
				// fraction is kept. For example, the value 14.5 with text containing both gives 1
				// foot, 2.0 inches, 8 sixteenths and a fraction of 0.5.
				boolean inversed = strPlainText.contains("'");
				boolean fractional = strPlainText.contains("/");

				double dTotalInches = DoubleUtils.tryParseDouble(strQuantifier, 0);
				measurements[i].feet = inversed ? Math.floor(dTotalInches / (double)12) : 0;
				double dLeftoverInches = dTotalInches - (measurements[i].feet * 12);

				int sixteenths = fractional ? sixteenthsFromFraction(dLeftoverInches) : 0;
				double dLeftoverFraction = sixteenths * 0.0625;

				double dCleanLeftoverInches = dLeftoverInches - dLeftoverFraction;

				measurements[i].inches = dCleanLeftoverInches;
				measurements[i].sixteenths = sixteenths;
				measurements[i].fraction = dLeftoverFraction;
			}

			i++;
		}


	}

	public class EnglishMeasurement {
		public String textValue = "";
		public Double feet = 0.0, inches = 0.0;
		public int sixteenths = 0;
		public double fraction = 0.0;
	}
}
