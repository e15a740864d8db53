package com.lorvafen.airmobility.client.android.field;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.AndroidAirMobilityForm;
import com.lorvafen.airmobility.client.android.CustomApplication;
import com.lorvafen.airmobility.client.android.activity.MainActivity;
import com.lorvafen.airmobility.client.android.activity.SignatureActivity;
import com.lorvafen.airmobility.client.android.activity.ViewImageActivity;
import com.lorvafen.airmobility.client.android.storage.PhotoStore;
import com.lorvafen.airmobility.client.android.ui.AmControlContainer;
import com.lorvafen.airmobility.client.android.ui.AmImageListAdapter;
import com.lorvafen.airmobility.client.android.ui.ExpandableHeightGridView;
import com.lorvafen.airmobility.client.android.utils.Utils;
import com.lorvafen.airmobility.client.field.SignatureAirMobilityField;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.acra.ACRA;

/**
 * Implements AndroidAirMobilityField for representing a list of signatures.
 *
 */
public class AndroidSignatureAirMobilityField extends SignatureAirMobilityField implements AndroidAirMobilityField {

	/** List used to store the signatures. */
	protected List<String[]> m_signatureList = new ArrayList<String[]>();

	/** The constructor. */
	public AndroidSignatureAirMobilityField(long lTemplateId, long lFieldId, String sPrompt, boolean bStacked) {
		super(lTemplateId, lFieldId, sPrompt, bStacked);

		// Flags the value as XML, since getValue returns Photo elements rather than plain text.
		setXmlFormattedValue(true);
	}

	/** Overridden to produce XML representing the signatures. */
	public String getValue() {
		// Each entry's element 0 becomes recordId and its 1-based list position becomes order. For
		// ids "7" then "9" this gives <Photo recordId="7" order="1"/><Photo recordId="9"
		// order="2"/>. An empty list gives "".
		StringBuffer tempBuf = new StringBuffer();

		if (m_signatureList != null && !m_signatureList.isEmpty()) {
			for (int i = 0; i < m_signatureList.size(); i++) {
				String[] sNameStore = m_signatureList.get(i);
				tempBuf.append("<Photo recordId=\"");
				tempBuf.append(sNameStore[0]);
				tempBuf.append("\"");
				tempBuf.append(" order=\"");
				tempBuf.append(i + 1);
				tempBuf.append("\"");
				tempBuf.append("/>");
			}
		}

		return tempBuf.toString();
	}

	/** Called to mark the signatures associated with this field as saved or not. */
	public void markSignaturesSaved(Integer iSaved) {
		if (m_signatureList != null && !m_signatureList.isEmpty()) {
			List<Integer> iPhotoIds = new ArrayList<Integer>();
			for (int i = 0; i < m_signatureList.size(); i++) {
				String[] sNameStore = m_signatureList.get(i);
				// Element 0 of every entry must be a decimal integer, or Integer.valueOf throws
				// NumberFormatException.
				iPhotoIds.add(Integer.valueOf(sNameStore[0]));
			}

			PhotoStore photoStore = new PhotoStore(((AndroidAirMobilityForm) m_form).getContext());
			photoStore.markSaved(iPhotoIds, iSaved);
		}
	}

	/** Overridden to load the grid. */
	public void launchForm() {
		super.launchForm();
		getView();
		populateGrid();
	}

	/** Used to add a signature to the list and update the form and screen. */
	public void addSignature(String[] sSignatureInfo) {
		// Element 0 is the record id used for matching and saving, and element 1 goes into the
		// view URI. The other fields are refreshed because this field's value has changed.
		m_signatureList.add(sSignatureInfo);
		((AndroidAirMobilityForm) m_form).updateAllFields(null);
		populateGrid();
	}

	/** Used to remove a signature from the list and update the form and screen. */
	public void removeSignature(String[] sSignatureInfo) {

		for (int i = 0; i < m_signatureList.size(); i++) {
			String[] sSignature = m_signatureList.get(i);
			// Matches on element 0 only and removes just the first match. If nothing matches, the
			// list is unchanged but the form and grid are still refreshed.
			if (sSignature[0].equals(sSignatureInfo[0])) {
				m_signatureList.remove(i);
				break;
			}
		}

		((AndroidAirMobilityForm) m_form).updateAllFields(null);
		populateGrid();
	}

	/** Used to fill the grid based on the contents of the underlying list of strings. */
	private synchronized void populateGrid() {

		// Builds the views on first use, so m_layout, m_gridView and m_statusText exist below,
		// including after exitForm has cleared them.
		getView();

		if (m_isStacked) {

			// Only the stacked layout hides the grid. INVISIBLE keeps the grid's space in the
			// layout, unlike GONE.
			boolean bHasSignatures = m_signatureList != null && !m_signatureList.isEmpty();

			int iVisibility;
			if (bHasSignatures)
				iVisibility = View.VISIBLE;
			else
				iVisibility = View.INVISIBLE;

			View tempView = m_layout.findViewById(R.id.grid);
			if (tempView != null)
				tempView.setVisibility(iVisibility);
		}

		// A new adapter over the current list is set on every call. requestLayout makes the grid
		// re-measure for the new item count.
		m_gridView.setAdapter(new AmImageListAdapter((AndroidAirMobilityForm) m_form, m_signatureList));
		m_gridView.requestLayout();

		String sTitle;
		// 0 gives no_signatures, 1 gives one_signature, and any larger count is formatted into
		// x_signatures, e.g. 3.
		if (m_signatureList.isEmpty()) {
			sTitle = CustomApplication.getAppContext().getString(R.string.no_signatures);
		} else if (m_signatureList.size() == 1) {
			sTitle = CustomApplication.getAppContext().getString(R.string.one_signature);
		} else {
			sTitle = String.format(CustomApplication.getAppContext().getString(R.string.x_signatures), m_signatureList.size());
		}

		if (m_statusText != null)
			m_statusText.setText(sTitle);
	}

	/** Overridden to display the view and set event handlers the first time called. */
	public synchronized View getView() {
		// Views are built once per form launch. exitForm nulls m_layout so the next call builds
		// them again.
		if (m_layout == null) {

			if (m_isStacked) {

				// Stacked mode wraps the photo layout in a control container with a prompt label.
				// Non-stacked mode inflates am_photo alone, with no label set.
				m_layout = ((AndroidAirMobilityForm) m_form).createControlContainer();
				((AmControlContainer) m_layout).setInnerView(((AndroidAirMobilityForm) m_form).getLayoutInflater(),
						R.layout.am_stacked_photo);

				TextView tv = (TextView) m_layout.findViewById(R.id.label);
				tv.setText(Utils.configurePrompt(m_sPrompt));
			}
			else {
				m_layout = ((AndroidAirMobilityForm) m_form).getLayoutInflater().inflate(R.layout.am_photo, null);
			}

			m_statusText = (TextView) m_layout.findViewById(R.id.status_text);

			//Set up the Grid to display the signatures
			m_gridView = (ExpandableHeightGridView) m_layout.findViewById(R.id.grid);
			m_gridView.setExpanded(true);
			m_gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(
						AdapterView<?> parent,
						View v,
						int position,
						long id){

					((AndroidAirMobilityForm) m_form).getActivity().setCurrentSignatureField(AndroidSignatureAirMobilityField.this);

					String[] sNameStore = m_signatureList.get(position);

					Intent intent = new Intent(Intent.ACTION_MAIN);
					intent.setComponent(new ComponentName(((AndroidAirMobilityForm) m_form).getActivity().getPackageName(),
							ViewImageActivity.class.getName()));
					intent.setData(Uri.parse("image://view/" + sNameStore[0] + "_" + sNameStore[1]));

					((AndroidAirMobilityForm) m_form).getActivity().startActivityForResult(intent, MainActivity.VIEW_IMAGE_REQUEST_CODE);
				}
			});

			m_addSignatureButton = (Button) m_layout.findViewById(R.id.add_photo_button);
			m_addSignatureButton.setText(R.string.add_signature);

			m_addSignatureButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {

					((AndroidAirMobilityForm) m_form).getActivity().setCurrentSignatureField(AndroidSignatureAirMobilityField.this);

					Intent intent = new Intent(Intent.ACTION_MAIN);
					intent.setComponent(
							new ComponentName(((AndroidAirMobilityForm) m_form).getActivity().getPackageName(),
											SignatureActivity.class.getName()));
					// The form id is passed as a string extra. Request code 105 is used for
					// adding, and 102 for viewing an existing signature.
					intent.putExtra("formId", Long.toString(m_form.getId()));

					((AndroidAirMobilityForm) m_form).getActivity().startActivityForResult(intent, MainActivity.SIGNATURE_REQUEST_CODE);
				}
		    });
		}

		return m_layout;
	}

	/** Overridden to clear the signature list. */
	public void reset() {

		super.reset();
		// The grid is not repopulated here.
		m_signatureList.clear();
	}

	/** Overridden to save this field as the current signature field. */
	public void enterField() {

		super.enterField();
		((AndroidAirMobilityForm) m_form).getActivity().setCurrentSignatureField(this);
	}

	/** Overridden to clear the current signature field. */
	public void exitField() {

		super.exitField();
		((AndroidAirMobilityForm) m_form).getActivity().setCurrentSignatureField(null);
	}

	/**
	 *  Overridden to clear out the cached UI objects.
	 *  This will cause them to be regenerated the next time the view is requested.
	 */
	public void exitForm() {
		super.exitForm();

		m_layout = null;
		m_gridView = null;
		m_statusText = null;
		m_addSignatureButton = null;
	}

	/** Returns a text describing how many signatures this field holds. */
	public String getReviewValue() {
		StringBuffer tempBuf = new StringBuffer();

		if (m_signatureList != null && !m_signatureList.isEmpty()) {
			if (m_signatureList.size() == 1)
				tempBuf.append(CustomApplication.getAppContext().getString(R.string.one_signature));
			else
				tempBuf.append(String.format(CustomApplication.getAppContext().getString(R.string.x_signatures), m_signatureList.size()));
		} else {
			tempBuf.append(CustomApplication.getAppContext().getString(R.string.no_signatures));
		}

		return tempBuf.toString();
	}

	/** Overridden to save the signature list in the passed in bundle.*/
	public void saveState(Bundle outState) {

		HashMap<String, Object> map = new HashMap<String, Object>();

		// The list object itself goes into the map. The key must match restoreState's, e.g.
		// template 3 and field 12 give "field_data_3_12".
		map.put("signatureList", m_signatureList);

		outState.putSerializable("field_data_" + getTemplateId() + "_" + getId(), map);
	}

	/** Overridden to restore the signature list from the passed in bundle.*/
	public void restoreState(Bundle state) {

		HashMap<String, Object> map = null;

		try {
			map = (HashMap<String, Object>) state.getSerializable("field_data_" + getTemplateId() + "_" + getId());
		} catch (Throwable t) {
			// Any failure, such as a failed cast, is reported silently. map then stays null and
			// the current list is kept.
			ACRA.getErrorReporter().handleSilentException(t);
		}

		if (map != null) {
			// Replaces the list reference rather than merging into the current list.
			m_signatureList = (List<String[]>) map.get("signatureList");

			populateGrid();
		}
	}

	public List<String[]> getSignatureList() {
		return m_signatureList;
	}

	public void setSignatureList(List<String[]> m_photoList) {
		// Keeps the caller's list, so later changes made through either reference are shared.
		this.m_signatureList = m_photoList;
	}

	/** The layout that contains everything. */
	protected View m_layout;

	/** The GridView that holds the signatures. */
	protected ExpandableHeightGridView m_gridView;

	/** The TextView displaying the status of the number of signatures. */
	protected TextView m_statusText;

	/** The Button that when clicked presents the signature screen. */
	protected Button m_addSignatureButton;

	/**
	 * The value is always rebuilt from m_signatureList in getValue.
	 */
	public void setValue(String sValue) {
		// all handling done in getValue()
	}
}
