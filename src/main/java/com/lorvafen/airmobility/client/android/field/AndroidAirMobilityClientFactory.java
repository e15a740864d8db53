/*
 * Supplies the Android implementations behind the shared AirMobilityClientFactory interface, so
 * shared form-building code can create list items, filters, validation rules, forms, field groups
 * and fields without naming Android types. Each method constructs the matching Android class and
 * forwards its arguments in the same order, with two exceptions. createUrlField adds a fixed false
 * argument, and createOtherField returns null for every input, so callers must handle a null
 * field.
 */
package com.lorvafen.airmobility.client.android.field;

import com.lorvafen.airmobility.client.AirMobilityApplication;
import com.lorvafen.airmobility.client.AirMobilityClientFactory;
import com.lorvafen.airmobility.client.ValidationRequirement;
import com.lorvafen.airmobility.client.android.AndroidAirMobilityForm;
import com.lorvafen.airmobility.client.android.AndroidValidationRequirement;
import com.lorvafen.airmobility.client.android.list.AndroidCompletedTaskListFilter;
import com.lorvafen.airmobility.client.android.list.AndroidContainsListFilter;
import com.lorvafen.airmobility.client.android.list.AndroidListFieldDataSet;
import com.lorvafen.airmobility.client.android.list.AndroidListItem;
import com.lorvafen.airmobility.client.android.list.AndroidListItemCollection;
import com.lorvafen.airmobility.client.android.list.AndroidMatchingValueListFilter;
import com.lorvafen.airmobility.client.android.list.AndroidShowHideListFilter;
import com.lorvafen.airmobility.client.android.list.AndroidStartsWithListFilter;
import com.lorvafen.airmobility.client.field.AirMobilityField;
import com.lorvafen.airmobility.client.field.AirMobilityFieldGroup;
import com.lorvafen.airmobility.client.field.BarCodeAirMobilityField;
import com.lorvafen.airmobility.client.field.CheckInAirMobilityField;
import com.lorvafen.airmobility.client.field.CheckboxAirMobilityField;
import com.lorvafen.airmobility.client.field.DateAirMobilityField;
import com.lorvafen.airmobility.client.field.DateTimeAirMobilityField;
import com.lorvafen.airmobility.client.field.DisplayAirMobilityField;
import com.lorvafen.airmobility.client.field.EmailAirMobilityField;
import com.lorvafen.airmobility.client.field.FileBrowserAirMobilityField;
import com.lorvafen.airmobility.client.field.GridViewAirMobilityField;
import com.lorvafen.airmobility.client.field.IndexedListAirMobilityField;
import com.lorvafen.airmobility.client.field.IndexedMultiListAirMobilityField;
import com.lorvafen.airmobility.client.field.LargeTextAirMobilityField;
import com.lorvafen.airmobility.client.field.ListAirMobilityField;
import com.lorvafen.airmobility.client.field.MeasurementAirMobilityField;
import com.lorvafen.airmobility.client.field.NfcAirMobilityField;
import com.lorvafen.airmobility.client.field.NoteAirMobilityField;
import com.lorvafen.airmobility.client.field.NumericAirMobilityField;
import com.lorvafen.airmobility.client.field.PhoneNumberAirMobilityField;
import com.lorvafen.airmobility.client.field.PhotoAirMobilityField;
import com.lorvafen.airmobility.client.field.QueryIndexedListAirMobilityField;
import com.lorvafen.airmobility.client.field.ScaleAirMobilityField;
import com.lorvafen.airmobility.client.field.SignatureAirMobilityField;
import com.lorvafen.airmobility.client.field.TextAirMobilityField;
import com.lorvafen.airmobility.client.field.TimeSheetAirMobilityField;
import com.lorvafen.airmobility.client.field.TokenAirMobilityField;
import com.lorvafen.airmobility.client.field.UrlAirMobilityField;
import com.lorvafen.airmobility.client.field.VerticalDisplayAirMobilityField;
import com.lorvafen.airmobility.client.field.YesNoAirMobilityField;
import com.lorvafen.airmobility.client.form.AirMobilityForm;
import com.lorvafen.airmobility.client.list.CompletedTaskListFilter;
import com.lorvafen.airmobility.client.list.ContainsListFilter;
import com.lorvafen.airmobility.client.list.ListFieldDataSet;
import com.lorvafen.airmobility.client.list.ListItem;
import com.lorvafen.airmobility.client.list.ListItemCollection;
import com.lorvafen.airmobility.client.list.MatchingValueListFilter;
import com.lorvafen.airmobility.client.list.ShowHideListFilter;
import com.lorvafen.airmobility.client.list.StartsWithListFilter;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds no fields, so one instance can serve any number of calls; each create method builds a new
 * object with new, so two calls with equal arguments return distinct objects.
 */
public class AndroidAirMobilityClientFactory implements AirMobilityClientFactory {

	public ListItem createListItem(String text) {
		return new AndroidListItem(text);
	}

	/**
	 * The shown text and a separate data string are both handed to AndroidListItem, unlike the
	 * one-argument form, which passes only text.
	 */
	public ListItem createListItem(String text, String data) {
		return new AndroidListItem(text, data);
	}
	
	/**
	 * A fresh collection on each call; nothing is shared between callers.
	 */
	public ListItemCollection createListItemCollection() {
		return new AndroidListItemCollection();
	}
	
	public ListFieldDataSet createListFieldDataSet() {
		return new AndroidListFieldDataSet();
	}

	/**
	 * The child field name array, operator and operand are forwarded without any checks here, so a
	 * bad operator is only caught, if at all, by AndroidValidationRequirement.
	 */
	public ValidationRequirement createValidationRequirement(
			String[] childFieldName, String operator, String operand) {
		return new AndroidValidationRequirement(childFieldName, operator,
				operand);
	}

	/**
	 * enabledItems is a raw Hashtable, so no key or value types are enforced at this point; the
	 * same table is handed to the filter.
	 */
	public StartsWithListFilter createStartsWithListFilter(Hashtable enabledItems) {
		return new AndroidStartsWithListFilter(enabledItems);
	}

	/**
	 * The no-argument filters, here and in the next two methods, take all their settings later
	 * from their own API, since nothing is passed in.
	 */
	public ShowHideListFilter createShowHideListFilter() {
		return new AndroidShowHideListFilter();
	}

	public CompletedTaskListFilter createCompletedTaskListFilter() {
		return new AndroidCompletedTaskListFilter();
	}

	/**
	 * Like the starts-with filter, this receives the caller's enabledItems table as is.
	 */
	public MatchingValueListFilter createMatchingValueListFilter(Hashtable enabledItems) {
		return new AndroidMatchingValueListFilter(enabledItems);		
	}

	public ContainsListFilter createContainsListFilter() {
		return new AndroidContainsListFilter();		
	}

	/**
	 * Both linked and defaultLinkType are forwarded unchanged; the factory applies no default of
	 * its own.
	 */
	public BarCodeAirMobilityField createBarCodeAirMobilityField(long id, long parentId, String linkName,
			boolean linked, boolean defaultLinkType) {
		return new AndroidBarCodeAirMobilityField(id, parentId, linkName, linked, defaultLinkType);
	}

	public NfcAirMobilityField createNfcAirMobilityField(long id, long parentId, String linkName, boolean linked) {
		return new AndroidNfcAirMobilityField(id, parentId, linkName, linked);
	}

	/**
	 * value is passed through as the checkbox's initial string value, together with the required
	 * and read-only flags.
	 */
	public CheckboxAirMobilityField createCheckboxField(long id, long parentId, String name,
			boolean isRequired, boolean readOnly, String value) {
		return new AndroidCheckboxAirMobilityField(id, parentId, name, isRequired, readOnly, value);
	}

	public DateAirMobilityField createDateField(long id, long parentId, String name, boolean required) {
		return new AndroidDateAirMobilityField(id, parentId, name, required);
	}

	/**
	 * withDate and withTime are forwarded as given; the factory does not check their combination.
	 */
	public DateTimeAirMobilityField createDateTimeField(long id, long parentId, String name,
			boolean withDate, boolean withTime) {
		return new AndroidDateTimeAirMobilityField(id, parentId, name, withDate,
				withTime);
	}

	public DisplayAirMobilityField createDisplayField(long id, long parentId, String name, String label) {
		return new AndroidDisplayAirMobilityField(id, parentId, name, label);
	}

	/**
	 * allowLogging is the only setting beyond id, parent id and name.
	 */
	public CheckInAirMobilityField createCheckInField(long id, long parentId, String fieldName, boolean allowLogging) {
		return new AndroidCheckInAirMobilityField(id, parentId, fieldName, allowLogging);
	}

	public EmailAirMobilityField createEmailField(long id, long parentId, String fieldName, boolean required) {
		return new AndroidEmailAirMobilityField(id, parentId, fieldName, required);
	}

	/**
	 * The owning form is passed in so the group is built for that form; i is forwarded unchanged.
	 */
	public AirMobilityFieldGroup createFieldGroup(AirMobilityForm amForm, long id, long parentId, int i) {
		return new AndroidAirMobilityFieldGroup(amForm, id, parentId, i);
	}

	/**
	 * Returns an AndroidAirMobilityForm, the same type SaveRecordRunnable takes, so forms made
	 * here can be saved through it.
	 */
	public AirMobilityForm createForm(AirMobilityApplication amApplication, long id, String title) {
		return new AndroidAirMobilityForm(amApplication, id, title);
	}

	/**
	 * The list fields here take an editable or required flag plus an initial value string, in that
	 * order after the name.
	 */
	public IndexedListAirMobilityField createIndexedListField(long id, long parentId, String name,
			boolean editable, String value) {
		return new AndroidIndexedListAirMobilityField(id, parentId, name, editable, value);
	}

	/**
	 * Unlike createIndexedListField, the flag here is required rather than editable.
	 */
	public IndexedMultiListAirMobilityField createIndexedMultiListField(long id, long parentId, String name,
			boolean required, String value) {
		return new AndroidIndexedMultiListAirMobilityField(id, parentId, name, required, value);
	}

	public LargeTextAirMobilityField createLargeTextField(long id, long parentId, String name,
			boolean required, String value) {
		return new AndroidLargeTextAirMobilityField(id, parentId, name, required, value);
	}

	public ScaleAirMobilityField createScaleField(long id, long parentId, String name,
			boolean required, String value) {
		return new AndroidScaleAirMobilityField(id, parentId, name, required, value);
	}

	/**
	 * Like the indexed list, the note field takes an editable flag rather than a required one.
	 */
	public NoteAirMobilityField createNoteField(long id, long parentId, String name, boolean editable, String value) {
		return new AndroidNoteAirMobilityField(id, parentId, name, editable, value);
	}

	public VerticalDisplayAirMobilityField createVerticalDisplayField(long id, long parentId, String name,
			String value) {
		return new AndroidVerticalDisplayAirMobilityField(id, parentId, name, value);
	}

	public ListAirMobilityField createListField(long id, long parentId, String name,
			boolean displayHint, String value) {
		return new AndroidListAirMobilityField(id, parentId, name, displayHint, value);
	}

	/**
	 * value sits between allowDecimals and decimalDigits in both signatures, so any new parameter
	 * must keep both orders in step.
	 */
	public NumericAirMobilityField createNumericField(long id, long parentId, String name,
			boolean allowDecimals, String value, int decimalDigits, int maxDigits, boolean allowNegative) {
		return new AndroidNumericAirMobilityField(id, parentId, name, allowDecimals, value,
				decimalDigits, maxDigits, allowNegative);
	}

	public MeasurementAirMobilityField createMeasurementField(long id, long parentId, String name,
			boolean required, String value) {
		return new AndroidMeasurementAirMobilityField(id, parentId, name, required, value);
	}

	/**
	 * Phone, photo and signature fields take a single required flag besides id, parent id and
	 * name.
	 */
	public PhoneNumberAirMobilityField createPhoneNumberField(long id, long parentId, String fieldName, boolean required) {
		return new AndroidPhoneNumberAirMobilityField(id, parentId, fieldName, required);
	}

	public PhotoAirMobilityField createPhotoAirMobilityField(long id, long parentId, String linkName,
			boolean isRequired) {
		return new AndroidPhotoAirMobilityField(id, parentId, linkName, isRequired);
	}

	public SignatureAirMobilityField createSignatureAirMobilityField(long id, long parentId, String linkName, boolean isRequired) {
		return new AndroidSignatureAirMobilityField(id, parentId, linkName, isRequired);
	}
	
	/**
	 * Only id, parent id and name are passed; no initial value or required flag is given.
	 */
	public QueryIndexedListAirMobilityField createQueryIndexedListField(long id, long parentId, String name) {
		return new AndroidQueryIndexedListAirMobilityField(id, parentId, name);
	}
	
	/**
	 * maxLength is forwarded unchanged as the last argument.
	 */
	public TextAirMobilityField createTextField(long id, long parentId, String name,
			boolean required, String value, int maxLength) {
		return new AndroidTextAirMobilityField(id, parentId, name, required, value, maxLength);
	}

	public GridViewAirMobilityField createGridViewField(long id, long parentId, String name, String value) {
		return new AndroidGridViewAirMobilityField(id, parentId, name, value);
	}
	
	public TokenAirMobilityField createTokenField(long id, long parentId, String name, String value) {
		return new AndroidTokenAirMobilityField(id, parentId, name, value);
	}

	/**
	 * items and itemHeaders are raw collections forwarded as is; their element types are not
	 * checked here.
	 */
	public TimeSheetAirMobilityField createTimeSheetAirMobilityField(long id, long parentId, String name, boolean required, Vector items, String[] itemHeaders) {
		return new AndroidTimeSheetAirMobilityField(id, parentId, name, required, items, itemHeaders);
	}

	/**
	 * The interface method has no fourth parameter, so every URL field made here gets false for
	 * it.
	 */
	public UrlAirMobilityField createUrlField(long id, long parentId, String fieldName) {
		return new AndroidUrlAirMobilityField(id, parentId, fieldName, false);
	}
	
	public YesNoAirMobilityField createYesNoField(long id, long parentId, String name, boolean required, String value) {
		return new AndroidYesNoAirMobilityField(id, parentId, name, required, value);
	}

	public FileBrowserAirMobilityField createFileBrowserAirMobilityField(long id, long parentId, String linkName) {
		return new AndroidFileBrowserAirMobilityField(id, parentId, linkName);
	}

	/**
	 * Returns null whatever name, linkName or customData is passed, so no field type outside the
	 * ones above can be built here.
	 */
	public AirMobilityField createOtherField(String name, long id, long parentId, String linkName,
			boolean linked, Hashtable customData) {
		// Nothing to do here.
		return null;
	}
}
