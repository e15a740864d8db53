/*
 * Android field that shows read-only content in one display area under an optional title and
 * message: a text view, an XML rendering or a query button. Keyed values are recorded in
 * m_xmlIndexMap together with a text size. displayView(String) inflates the stored XML, and
 * displayView(View) swaps a single child into the area. In query mode an empty value shows a
 * button that runs performAction("performQuery"), which hands this field to a QueryHandler as
 * listener; handleQueryResponse then either stores and shows the result or clears the field and
 * reports the error. saveState and restoreState carry the query settings, tables and XML map
 * through a Bundle under a per-field key.
 */
package com.lorvafen.airmobility.client.android.field;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.AndroidAirMobilityApplication;
import com.lorvafen.airmobility.client.android.AndroidAirMobilityForm;
import com.lorvafen.airmobility.client.android.CustomApplication;
import com.lorvafen.airmobility.client.android.background.QueryHandler;
import com.lorvafen.airmobility.client.android.background.QueryListener;
import com.lorvafen.airmobility.client.android.background.QueryRunnable;
import com.lorvafen.airmobility.client.android.ui.AmControlContainer;
import com.lorvafen.airmobility.client.android.utils.Utils;
import com.lorvafen.airmobility.client.field.DisplayAirMobilityField;
import com.lorvafen.airmobility.client.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

import org.acra.ACRA;

public class AndroidDisplayAirMobilityField extends DisplayAirMobilityField implements AndroidAirMobilityField, QueryListener {

	// Display index
	private static final int TEXT_DISPLAY_INDEX = 0;
	/**
	 * The two indexes name the slots of each Object[] in m_xmlIndexMap: slot 0 holds the XML
	 * string and slot 1 the Float text size, which may be null.
	 */
	private static final int BUTTON_DISPLAY_INDEX = TEXT_DISPLAY_INDEX + 1;
	
	// GUI
	private View m_layout;
	/**
	 * Hidden until displayView puts content in it, so an empty field shows only the title and
	 * message.
	 */
	private LinearLayout m_displayLayout;
	
	// XML data index
	private Map<String, Object[]> m_xmlIndexMap = new HashMap<String, Object[]>();
	
	public AndroidDisplayAirMobilityField(long templateId, long fieldId, String prompt, String queryMode) {
		super(templateId, fieldId, prompt, queryMode);
	}

	/* (non-Javadoc)
	 * @see com.lorvafen.airmobility.client.field.DisplayAirMobilityField#addKeyedValue(java.lang.String, java.lang.String)
	 */
	@Override public void addKeyedValue(String key, String value) {
		// The text size is captured when the value is added, so a later attribute change does not
		// alter entries already stored.
		super.addKeyedValue(key, value);
		addXmlView(key, value, getTextSizeFloat());
	}

	/**
	 * @return the text size from the field or form attributes, or null if none is set
	 */
	protected Float getTextSizeFloat() {
		// The field's "androidTextSize" wins over the form's "androidDisplayTextSize"; with the
		// field attribute empty and the form's set to "18", the result is 18.0. A non-numeric
		// string makes parseFloat throw NumberFormatException.
		String androidTextSize = getAttribute("androidTextSize");
		if (StringUtils.isEmpty(androidTextSize)) {
			androidTextSize = getForm().getAttribute("androidDisplayTextSize");
		}
		return StringUtils.isEmpty(androidTextSize) ? null : new Float(Float.parseFloat(androidTextSize));
	}

	private void addXmlView(String key, String value, Float textSize) {
		// Adding the same key again replaces its stored XML and size.
		m_xmlIndexMap.put(key, new Object[] {value, textSize});
	}

	@SuppressWarnings("unchecked") private void displayView(String key) {

		// Get the value and display it.
		Object[] itemObject = m_xmlIndexMap.get(key);
		// An unknown key leaves the current display as it is.
		if (itemObject != null) {
			String xml = (String)itemObject[TEXT_DISPLAY_INDEX];
			Float textSize = (Float)itemObject[BUTTON_DISPLAY_INDEX];
			View xmlView = ((AndroidAirMobilityForm) m_form).getLayoutInflater().inflate(R.layout.xml_display_layout, null);
			LinearLayout xmlLayout = (LinearLayout)xmlView.findViewById(R.id.xml_layout);
			Context context = ((AndroidAirMobilityForm) m_form).getContext();
			AndroidAirMobilityApplication.addXmlDisplay(xmlLayout, context, xml, textSize);
			displayView(xmlView);
		}
	}

	private void displayView(View child) {

		// Display the child view
		m_displayLayout.removeAllViews();
		// Clearing first keeps exactly one child in the display area.
		m_displayLayout.addView(child);
		m_displayLayout.setVisibility(View.VISIBLE);
	}

	/* (non-Javadoc)
	 * @see com.lorvafen.airmobility.client.field.DisplayAirMobilityField#performAction()
	 */
	@Override
	public void performAction(String[] args) {
		
		// The first argument is the action name
		String actionName = args[0];

		// Determine the action
		if (actionName.equals("performQuery")) {
			// The query runs when no key parameter is configured, or when there is a current key
			// to send with it; with a key parameter but no current key the action does nothing.
			// Only args[0] is read.
			if (StringUtils.isEmpty(m_sKeyQueryParam) || !StringUtils.isEmpty(m_sCurrentValueKey)) {

				// Add the key parameter to the query URL
				String url = m_sQueryUrl;
				if (!StringUtils.isEmpty(m_sKeyQueryParam)) {
					url = StringUtils.addURLParameter(url, m_sKeyQueryParam, m_sCurrentValueKey);
				}

				// Create the query handler that has access to the activity
				QueryHandler queryHandler = new QueryHandler(((AndroidAirMobilityForm) m_form).getActivity(), m_sQueryCommand, AndroidDisplayAirMobilityField.this);

				// Run the query
				queryHandler.begin(new QueryRunnable(((AndroidAirMobilityForm) m_form).getActivity().getAmApplication(), url, queryHandler));
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.lorvafen.airmobility.client.android.background.QueryListener#handleQueryResponse(boolean, java.lang.String)
	 */
	@Override
	public void handleQueryResponse(boolean isOk, String responseString) {
		if (isOk) {
			// The response is stored under the current key before setValue, so in "xml" mode
			// displayView can find it by that key.
			addKeyedValue(m_sCurrentValueKey, responseString);
			setValue(responseString);
		} else {
			// A null value takes the empty branch of setValue, which in query mode brings the
			// query button back before the error is shown.
			setValue(null);
			m_form.displayError(responseString);
		}
	}

	/* (non-Javadoc)
	 * @see com.lorvafen.airmobility.client.android.field.AndroidAirMobilityField#getView()
	 */
	@Override
	public synchronized View getView() {
		if (m_layout == null) {
			
			// Create a view to display the message content
			AmControlContainer controlContainer = ((AndroidAirMobilityForm) m_form).createControlContainer();

			// Add the actual control
			m_layout = controlContainer;
			controlContainer.hidePrompt();
			controlContainer.setInnerView(((AndroidAirMobilityForm) m_form).getLayoutInflater(), R.layout.am_stacked_display);

			// Hide the display layout
			m_displayLayout = (LinearLayout)controlContainer.findViewById(R.id.am_display_layout);
			m_displayLayout.setVisibility(View.GONE);

			// Configure the title
			String title = Utils.configurePrompt(m_sPrompt);
			TextView titleTextView = (TextView)m_layout.findViewById(R.id.title);
			// A null title becomes empty and one trailing colon is removed, so "Results:" shows as
			// "Results" and ":" hides the title.
			if (title == null) {
				title = "";
			}
			if (title.endsWith(":")) {
				title = title.substring(0, title.length() - 1);
			}
			if (StringUtils.isEmpty(title)) {
				titleTextView.setVisibility(View.GONE);
			} else {
				titleTextView.setVisibility(View.VISIBLE);
				titleTextView.setText(title);
			}

			// If we have a display color, set the color
			if (!StringUtils.isEmpty(m_displayColor)) {
				// The color may be given with or without a leading "#", so "FF0000" and "#FF0000"
				// give the same color; an unparseable string makes Color.parseColor throw.
				titleTextView.setTextColor(Color.parseColor(m_displayColor.startsWith("#") ? m_displayColor: "#" + m_displayColor));
			} else {
				titleTextView.setTextColor(CustomApplication.getAmApplication().getConfigValues().appTextColor());
			}

			// Configure the internal view
			TextView displayMessageTextView = (TextView)m_layout.findViewById(R.id.display_message);
			displayMessageTextView.setTextColor(CustomApplication.getAmApplication().getConfigValues().appTextColor());
			String displayMessage = m_sDisplayMessage == null ? "" : m_sDisplayMessage;
			if (displayMessage.endsWith(":")) {
				displayMessage = displayMessage.substring(0, displayMessage.length() - 1);
			}
			if (StringUtils.isEmpty(displayMessage)) {
				displayMessageTextView.setVisibility(View.GONE);
			} else {
				displayMessageTextView.setVisibility(View.VISIBLE);
				// Linkify.ALL makes web and e-mail addresses and phone numbers in the message
				// clickable.
				displayMessageTextView.setAutoLinkMask(Linkify.ALL);
				displayMessageTextView.setText(displayMessage);
			}
		}
		return m_layout;
	}
	
	@SuppressWarnings("unchecked")
	@Override public void saveState(Bundle outState) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("queryUrl", m_sQueryUrl);
        map.put("keyQueryParam", m_sKeyQueryParam);
        map.put("queryCommand", m_sQueryCommand);
        map.put("displayType", m_sDisplayType);
        map.put("defaultValueKey", m_sDefaultValueKey);
        map.put("currentValueKey", getCurrentValueKey());
        map.put("valueTable", getValueTable());
        map.put("xmlIndexMap", getXmlIndexMap());
        // The key joins the template and field ids, so template 7 and field 3 give
        // "field_data_7_3"; restoreState builds the same key to find the map.
        String key = "field_data_" + getTemplateId() + "_" + getId();
        outState.putSerializable(key, map);
	}
	
	@SuppressWarnings("unchecked")
	@Override public void restoreState(Bundle savedInstanceState) {

		// Read the bundle if necessary
		HashMap<String, Object> map = null;
        try {
        	String key = "field_data_" + getTemplateId() + "_" + getId();
    		map = (HashMap<String, Object>) savedInstanceState.getSerializable(key);
        } catch (Throwable ex) {
        	// A failed read is reported silently through ACRA and leaves map null, so the field
        	// keeps its current settings.
        	ACRA.getErrorReporter().handleSilentException(ex);
        }
		if(map!=null) {
	        m_sQueryUrl = (String)map.get("queryUrl");
	        m_sKeyQueryParam = (String)map.get("keyQueryParam");
	        m_sQueryCommand = (String)map.get("queryCommand");
	        m_sDisplayType = (String)map.get("displayType");
	        m_sDefaultValueKey = (String)map.get("defaultValueKey");
	        setValueTable(Utils.makeHashtable(map.get("valueTable")));
	        setXmlIndexMap((Map<String, Object[]>)map.get("xmlIndexMap"));
			String selectedKey = (String)map.get("currentValueKey");
			// The saved key is re-selected only after both tables are replaced, and the step is
			// skipped when the key is empty.
			if (!StringUtils.isEmpty(selectedKey)) {
				selectKeyedValue(selectedKey);
			}
		}

	}

	/* (non-Javadoc)
	 * @see com.lorvafen.airmobility.client.field.DisplayAirMobilityField#exitForm()
	 */
	@Override
	public void exitForm() {
		super.exitForm();
		// m_xmlIndexMap survives exit, so keyed XML stays available when the form is launched
		// again.
		m_layout = null;
		m_displayLayout = null;
	}

	@Override
	public void launchForm() {
		super.launchForm();
		setValueToDefault();
	}

	/* (non-Javadoc)
	 * @see com.lorvafen.airmobility.client.field.DisplayAirMobilityField#setValue(java.lang.String)
	 */
	@Override
	public void setValue(String value) {
		
		// Create the view if necessary
		getView();
		
		// Create a view
		Float textSizeFloat = getTextSizeFloat();
		// Three cases: an empty value shows the query button in query mode and otherwise leaves
		// the display as it was; the "xml" display type shows stored XML by key; anything else
		// becomes a text view styled by the indent, alignment and style attributes.
		if (StringUtils.isEmpty(value)) {
			
			// Determine if we are in query mode
			if (m_isQueryMode) {
				
				// Inflate the query button layout
				View buttonView = ((AndroidAirMobilityForm) m_form).getLayoutInflater().inflate(R.layout.am_display_query, null);
				Button button = (Button)buttonView.findViewById(R.id.button);
				button.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View buttonView) {
						// The button goes through performAction, the same path an external
						// "performQuery" action takes.
						String[] args = {"performQuery"};
						performAction(args);
					}});
				
				// Set the button text
				if (!StringUtils.isEmpty(m_sQueryCommand)) {
					button.setText(m_sQueryCommand);
				}
				
				// Display the button
				displayView(buttonView);
			}
			
		} else if (m_sDisplayType != null && m_sDisplayType.equals("xml")) {

			// Configure the xml data if not already done
			if (StringUtils.isEmpty(m_sCurrentValueKey)) {
				// Without a current key, the value is stored under "DEFAULT" and that key becomes
				// current, so displayView finds it.
				addXmlView("DEFAULT", value, textSizeFloat);
				m_sCurrentValueKey = "DEFAULT";
			}
			
			// Display the view
			displayView(m_sCurrentValueKey);

		} else {

			// Create a text view
			TextView newView = (TextView)((AndroidAirMobilityForm) m_form).getLayoutInflater().inflate(R.layout.am_simple_text_view, null);
			
			// Configure the text view
			AndroidAirMobilityApplication.configureTextView(newView, value, getAttribute("indent"), getAttribute("alignment"), getAttribute("style"), textSizeFloat);
			
			// Display the view
			displayView(newView);

		}
	}

	/**
	 * @return the m_xmlIndexMap
	 */
	public Map<String, Object[]> getXmlIndexMap() {
		// Returns the field's own map, not a copy; saveState puts this same object into the bundle
		// map.
		return m_xmlIndexMap;
	}

	/**
	 * @param xmlIndexMap the xmlIndexMap to set
	 */
	public void setXmlIndexMap(Map<String, Object[]> xmlIndexMap) {
		m_xmlIndexMap = xmlIndexMap;
	}
}
