/*
 * Renders an XML string as a table: an optional header row (taken from the value, else from the
 * template), one row per Row element, and an optional footer that spans all columns. The field
 * holds no value of its own, so getValue returns null, and launchForm fills the contents from the
 * default. setValue remembers the last string it drew and skips rebuilding on a repeat. m_isEmpty
 * reports whether any data row or footer was drawn. setValue calls getView itself, so it can run
 * before the view is shown.
 */
package com.lorvafen.airmobility.client.android.field;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.AndroidAirMobilityForm;
import com.lorvafen.airmobility.client.android.utils.IconUtils;
import com.lorvafen.airmobility.client.android.utils.Utils;
import com.lorvafen.airmobility.client.field.GridViewAirMobilityField;
import com.lorvafen.airmobility.client.utils.LongUtils;
import com.lorvafen.airmobility.client.utils.StringUtils;
import com.lorvafen.airmobility.client.xml.Document;
import com.lorvafen.airmobility.client.xml.Node;
import com.lorvafen.airmobility.client.xml.NodeList;

public class AndroidGridViewAirMobilityField extends GridViewAirMobilityField implements AndroidAirMobilityField
{
	// Members
	private View m_layout;
	/**
	 * Row 0 is the header when one exists.
	 */
	private TableLayout m_TableView;
	/**
	 * Widest column count seen across the header and rows while building; the footer spans this
	 * many columns.
	 */
	private int m_ColumnCount = 0;
	/**
	 * The last string rendered. A repeat of the same string skips the rebuild. initialize(),
	 * reset() and exitForm() clear it so the next setValue always redraws.
	 */
	private String m_CachedValue = null;
	
	public AndroidGridViewAirMobilityField(long id, long parentId, String prompt, String templateXML)
	{
		super(id, parentId, prompt, templateXML);
	}

	@Override
	public synchronized View getView()
	{
		if (m_layout == null) {			
			m_layout = ((AndroidAirMobilityForm) m_form).getLayoutInflater().inflate(R.layout.am_control_container, null);			
			ViewGroup control_layout = (ViewGroup)m_layout.findViewById(R.id.control_layout);
			
			LinearLayout borderLayout = new LinearLayout(((AndroidAirMobilityForm) m_form).getContext());
			TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT);
			// The table sits inside an opaque light-gray box, with 6dp side margins and 10dp top
			// and bottom margins.
			layoutParams.setMargins(Utils.dpToPx(6), Utils.dpToPx(10), Utils.dpToPx(6), Utils.dpToPx(10));
			
			m_TableView = new TableLayout(((AndroidAirMobilityForm) m_form).getContext());
			// Column 0 takes any spare width.
			m_TableView.setColumnStretchable(0, true);
			m_TableView.setLayoutParams(layoutParams);
			
			TableRow.LayoutParams borderLayoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT);
			borderLayoutParams.setMargins(0, 0, 0, 0);
			borderLayout.setLayoutParams(borderLayoutParams);
			borderLayout.setBackgroundColor(0xFFF2F2F2);
			borderLayout.addView(m_TableView);
			control_layout.addView(borderLayout);
					
			// Set the prompt.
			TextView lbl = (TextView)m_layout.findViewById(R.id.label);
			lbl.setText(Utils.configurePrompt(m_sPrompt));
		}
		
		return m_layout;
	}
	
	@Override
	public void exitForm()
	{
		super.exitForm();
		m_layout = null;
		m_TableView = null;
		m_CachedValue = null;
	}

	@Override
    public void launchForm()
    {
        super.launchForm();
 
        // Since the field DOES NOT have a 'value' we will set its "value" (contents) when the form is launched.
        setValueToDefault();
    }

	@Override
    public void initialize()
    {
        super.initialize();
        m_CachedValue = null;
    }
    
	@Override
    public void reset()
    {
        super.reset();
        m_CachedValue = null;
    }
    
	@Override
    public String getValue()
    {
		return null; // This field does not have a value.
    }

	@Override
    public void setValue(String sValue)
	{
		// This is what a cached repeat leaves behind; a rebuild resets it to true below and clears
		// it only when a row or footer is added.
		m_isEmpty = StringUtils.isEmpty(sValue);
		
		if (m_CachedValue != null) {			
			if (m_CachedValue.equals(sValue)) {
				return;
			}
		}
		
		getView();
		if (m_TableView == null)
			return;
		
		m_ColumnCount = 0;
		// Index 0 is reserved for the header; with no header, rows start at 0.
		int RowIndex = 1;
		
		m_isEmpty = true;
		
		if (StringUtils.isEmpty(sValue)) {
			m_TableView.removeAllViews();
		}
		else {
		
			m_TableView.removeAllViews();
			
			try {
		        
		        Document doc = new Document();
		        doc.initialize(sValue, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		        
		        NodeList xmlHeaderNodeList = doc.getNodeList("/*/Header");
		        // A value without a Header element borrows the template's header, but rows and
		        // footer still come only from the value.
		        if (xmlHeaderNodeList.size() == 0) {
		        	// Fall back to the template's header; rows and footer still come from the value.
		        	Document templateDoc = new Document();
		        	templateDoc.initialize(m_TemplateXML, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		        	xmlHeaderNodeList = templateDoc.getNodeList("/*/Header");
		        }
		        
		        if (xmlHeaderNodeList.size() > 0) {
		        	
		        	Node xmlHeaderNode = xmlHeaderNodeList.getNode(0);
		        	
		        	AddRow(xmlHeaderNode, 0);		        	
		        }
		        else
		        	RowIndex = 0;
		            	
	        	NodeList xmlRowNodeList = doc.getNodeList("/*/Row");
		        
		        // The table was cleared above, so each AddRow call appends the next row.
		        for (Node xmlRowNode : xmlRowNodeList) {
		        	m_isEmpty = false;
		        	AddRow(xmlRowNode, RowIndex++);
		        }		        
		        
		        NodeList xmlFooterNodeList = doc.getNodeList("/*/Footer");
		        
		        if (xmlFooterNodeList.size() > 0) {
		        	TableRow tableRow = new TableRow(((AndroidAirMobilityForm) m_form).getContext());
		        	TableRow.LayoutParams tableRowLayoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT);
		        	
		        	tableRow.setLayoutParams(tableRowLayoutParams);
		        	
					TextView labelView = new TextView(((AndroidAirMobilityForm) m_form).getContext());              
	    
			        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT);
			        // The footer stretches across every column, e.g. span 3 after a three-column
			        // header; only the first Footer element is used.
			        layoutParams.span = m_ColumnCount;
			        layoutParams.setMargins(0, Utils.dpToPx(12), 0, Utils.dpToPx(1));

			        labelView.setLayoutParams(layoutParams);	        
			        String sText = xmlFooterNodeList.get(0).getCData();
			        
			        labelView.setText(sText);			
			        labelView.setTextSize(16);
	    
			        tableRow.addView(labelView);
			        
			        m_TableView.addView(tableRow);
			        
			        m_isEmpty = false;
		        }		        
		    }
			catch (Exception ex) {
				ex.getMessage();
		    }
		}
		
		// Cache the value.
		m_CachedValue = sValue;
    }
	
	/**
	 * Reuses the row at RowIndex if the table already has it, otherwise appends one; then adds one
	 * view per Column child and returns the updated m_ColumnCount, which setValue ignores.
	 */
	private int AddRow(Node rowNode, int RowIndex)
	{
		try {
			TableRow tableRow = null;		
			
			if (RowIndex >= m_TableView.getChildCount()) {
				tableRow = new TableRow(((AndroidAirMobilityForm) m_form).getContext());
				                             
		        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams();
		        layoutParams.gravity = Gravity.CENTER_VERTICAL;        
		        
		        tableRow.setLayoutParams(layoutParams);
		        
		        m_TableView.addView(tableRow);
			}
			else
				tableRow = (TableRow)m_TableView.getChildAt(RowIndex);
		        
	        int ColumnIndex = 0;		        
	        
	        for (Node columnNode : rowNode.getAllImmediateChildNodes("Column")) {
	        	        	
	        	// Raises the count by one for each column beyond the widest row seen so far, e.g.
	        	// a 3-column header followed by a 4-column row gives 4.
	        	if (ColumnIndex >= m_ColumnCount)
	        		++m_ColumnCount;
	        	
	        	String sIconNumber = columnNode.getAttribute("icon");
	        	// A missing or unparsable icon attribute falls back to 0, which means text is
	        	// shown.
	        	int IconNumber = (int)LongUtils.tryParseLong(sIconNumber, 0);
	        	
	        	String sText = columnNode.getCData();
	        	
	        	if (sText != null)
	        		sText = sText.trim();
	        	
	        	TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
	        	
	        	int horizontalGravity = Gravity.LEFT;
	        	
	        	// Width is set to 0 below, so these weights split the row: 25 for the first column
	        	// and 10 for each other one, e.g. 25:10:10 for three columns.
	        	if (ColumnIndex == 0) {	        		
	        		layoutParams.setMargins(0, Utils.dpToPx(1), Utils.dpToPx(0), Utils.dpToPx(1));
	        		layoutParams.weight = (float)25.0;
	        	}
	        	else {
	        		horizontalGravity = Gravity.CENTER;
	        		layoutParams.setMargins(Utils.dpToPx(3), Utils.dpToPx(1), Utils.dpToPx(0), Utils.dpToPx(1));
	        		layoutParams.weight = (float)10.0;
	        	}
	        	
	        	layoutParams.gravity = horizontalGravity | Gravity.CENTER_VERTICAL;
	        	
	        	// A positive icon number shows a 32dp image mapped by IconUtils in place of the
	        	// text.
	        	if (!StringUtils.isEmpty(sIconNumber) && IconNumber > 0) {
		        	ImageView imageView = new ImageView(((AndroidAirMobilityForm) m_form).getContext());
		        	layoutParams.height = Utils.dpToPx(32);
		        	layoutParams.width = 0;
		        	
		        	if (ColumnIndex > 0) {
		        		imageView.setMinimumWidth(Utils.dpToPx(150));
		        	}

					imageView.setLayoutParams(layoutParams);					
			        imageView.setImageResource(IconUtils.IndicatorNumberToIconId(IconNumber));
		
			        tableRow.addView(imageView);
	        	}
	        	else {
	        		TextView labelView = new TextView(((AndroidAirMobilityForm) m_form).getContext());
	        		
	        		// The first column uses 18sp text and the other columns use 13sp.
	        		if (ColumnIndex == 0)
	        			labelView.setTextSize(18);
	        		else
	        			labelView.setTextSize(13);

	        		layoutParams.width = 0;
	        		
	        		if (ColumnIndex > 0) {
	        			labelView.setMinimumWidth(Utils.dpToPx(150));
	        		}
	
	        		labelView.setLayoutParams(layoutParams);	            
			        labelView.setGravity(horizontalGravity);
			        
			        // An empty cell still adds a blank TextView, so the columns stay aligned.
			        if (!StringUtils.isEmpty(sText))
			        	labelView.setText(sText);
			
			        tableRow.addView(labelView);
	        	}
	        	
	        	++ColumnIndex;
	        }
	        
			// On an exception the row stays partly built and the count reached so far is returned.
			return m_ColumnCount;
	    }
		catch (Exception ex) {
    	}
    	
    	return m_ColumnCount;
	}

	/**
	 * Nothing is kept in the bundle; contents are rebuilt from the value.
	 */
	@Override
	public void saveState(Bundle state)
	{
	}

	@Override
	public void restoreState(Bundle state)
	{
	}
}
