package com.lorvafen.airmobility.client.android.field;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.AndroidAirMobilityForm;
import com.lorvafen.airmobility.client.android.CustomApplication;
import com.lorvafen.airmobility.client.android.FormsManager;
import com.lorvafen.airmobility.client.android.TokenAssignmentForm;
import com.lorvafen.airmobility.client.android.service.OutboxService;
import com.lorvafen.airmobility.client.android.storage.OutboxItem;
import com.lorvafen.airmobility.client.android.storage.OutboxStore;
import com.lorvafen.airmobility.client.android.storage.TokenAssignmentStore;
import com.lorvafen.airmobility.client.android.ui.AmControlContainer;
import com.lorvafen.airmobility.client.field.AirMobilityField;
import com.lorvafen.airmobility.client.field.TokenAirMobilityField;
import com.lorvafen.airmobility.client.utils.LongUtils;
import com.lorvafen.airmobility.client.utils.StringUtils;

/**
 * Implements AndroidAirMobilityField for displaying numeric tokens.
 *
 */
public class AndroidTokenAirMobilityField extends TokenAirMobilityField implements AndroidAirMobilityField {

	/** The constructor.*/
	public AndroidTokenAirMobilityField(long lTemplateId, long lFieldId, String sPrompt, String sDefaultType) {
		super(lTemplateId, lFieldId, sPrompt, sDefaultType);
	}

	/** Overridden to display the view and set event handlers the first time called. */
	public synchronized View getView() {
		if (m_layout == null) {

			m_layout = ((AndroidAirMobilityForm) m_form).createControlContainer();
			((AmControlContainer) m_layout).setInnerView(((AndroidAirMobilityForm) m_form).getLayoutInflater(), R.layout.am_token);
			TextView labelTextView = (TextView) m_layout.findViewById(R.id.label);
			String sPromptVal = m_sPrompt;

			if (sPromptVal == null)
				sPromptVal = "";

			// The label always ends with one colon, and a null prompt shows as ":".
			if (!sPromptVal.endsWith(":"))
				sPromptVal += ":";

			labelTextView.setText(sPromptVal);
			m_tokenTextView = (TextView) m_layout.findViewById(R.id.content);
		}

		return m_layout;
	}

	/**
	 * Overridden to clear out cached values.
	 */
	public void exitForm() {
		super.exitForm();

		m_layout = null;
		m_tokenTextView = null;
	}

	/**
	 *  Overridden to make sure a view is created.
	 *  The view has default data so it done elsewhere
	 */
	public void launchForm() {
		super.launchForm();

		getView();
	}

	/**
	 * Overridden to update the UI with the numeric (textual) value of the token.
	 */
	protected void UpdateUi() {

		// Before the view exists, the value is kept in m_tokenStringValue and is not shown.
		if (m_tokenTextView != null)
			m_tokenTextView.setText(m_tokenStringValue);
	}

	/**
	 * Overridden; defers to the base implementation.
	 */
	public void updateForChangedData() {

		super.updateForChangedData();
	}

	public void setValueToDefault() {

		super.setValueToDefault();

		// Only the lastMasterListValue default type is handled here. Other types keep the base
		// class result.
		if (m_sDefaultType.equals("lastKnownMasterListValue")) {

			//For last known master list value, set the value to the
			//last known value of the master list field, fetching a new token from the server if necessary.

			boolean bIsEmptyKey = StringUtils.isEmpty(getCurrentMasterListKey());
			// With no master list key, the token is cleared.
			if (bIsEmptyKey) {

				//Initialize with nothing.
				m_tokenNumericValue = 0;
				m_tokenStringValue = "";
				UpdateUi();
			}
			else {
				try {

					//Get field information.
					String lastMasterListValue = m_form.getLastMasterListFieldValue(this);
					// The key is the uniquifier plus ";" and the master list field's value.
					// Uniquifier U and value 42 give "U;42".
					String formId = FormsManager.getFormUniquifier();

					AirMobilityField mf = m_form.getMasterListField();
					if (mf != null) {
						formId += ";" + mf.getValue();
					}

					//Check stored assignment and current value.
					TokenAssignmentStore tokenStore = new TokenAssignmentStore(CustomApplication.getAppContext());
					if (StringUtils.isEmpty(lastMasterListValue)) {

						// A stored 0 means no token has been assigned for this key yet.
						long tokenNumberValue = tokenStore.getToken(formId);
						if (tokenNumberValue == 0) {
							// In test mode no server call is made, and the UI shows the value
							// already held.
							if (CustomApplication.getAmApplication().isTestId()) {
								UpdateUi();
							} else {

								//Call server for new token.
								TokenAirMobilityField.NewToken newToken = GetNewToken();
								if (newToken == null) {
									m_tokenNumericValue = 0;
									m_tokenStringValue = "";
									UpdateUi();
								} else {

									// A zero token always shows as empty text.
									if (newToken.longValue == 0)
										newToken.stringValue = "";

									m_tokenStringValue = newToken.stringValue;
									m_tokenNumericValue = newToken.longValue;
									UpdateUi();

									//Set association between master list key value and token.
									TokenAssignmentForm tokenAssignmentForm = new TokenAssignmentForm(mf, this);
									tokenAssignmentForm.setActivity(((AndroidAirMobilityForm) m_form).getActivity());
									tokenAssignmentForm.setContext(((AndroidAirMobilityForm) m_form).getActivity());
									OutboxItem item = new OutboxItem(tokenAssignmentForm);
									OutboxStore store = new OutboxStore(CustomApplication.getAppContext());
									store.addItem(item);

									OutboxService.startOutboxService(CustomApplication.getAppContext());

									tokenStore.setToken(formId, newToken.longValue);
								}
							}
						} else {

							//Use stored value.
							m_tokenNumericValue = tokenNumberValue;
							m_tokenStringValue = "";
							if (m_tokenNumericValue != 0)
								m_tokenStringValue = LongToToken(m_tokenNumericValue);
							UpdateUi();
						}
					} else {

						// An unparseable value gives 0, which shows as empty text.
						m_tokenNumericValue = LongUtils.tryParseLong(lastMasterListValue, 0);
						m_tokenStringValue = "";
						if (m_tokenNumericValue != 0)
							m_tokenStringValue = LongToToken(m_tokenNumericValue);
						UpdateUi();
					}
				}
				catch (Exception e) {
					throw e;
				}
			}
		}
	}

	/** The layout containing the Views for the control. */
	private View m_layout;

	/** The View displaying the token value. */
	private TextView m_tokenTextView;

	public void saveState(Bundle outState) {
	}

	public void restoreState(Bundle state) {
	}

	/** True if the value has changed. */
	private volatile boolean m_isChanged = false;

}
