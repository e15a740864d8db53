package com.lorvafen.airmobility.client;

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
 * Creates every form, field, list filter and list item the client uses, so form-building code
 * depends only on these return types and not on the implementation behind them.
 */
public interface AirMobilityClientFactory
{
    public ContainsListFilter createContainsListFilter();
    public CompletedTaskListFilter createCompletedTaskListFilter();
    public ShowHideListFilter createShowHideListFilter();
    /**
     * The matching-value and starts-with filters are configured from an attribute table; the other
     * three filters take no arguments.
     */
    public MatchingValueListFilter createMatchingValueListFilter(Hashtable attributes);
    public StartsWithListFilter createStartsWithListFilter(Hashtable attributes);

    public AirMobilityForm createForm(AirMobilityApplication application, long formId, String sName); 
    
    /**
     * Unlike the typed creators below, the field type arrives as a string and all of its settings
     * as one attribute table.
     */
    public AirMobilityField createOtherField(String type, long fieldId, long formId, String label, boolean required, Hashtable attributes); 

    /**
     * Every field creator takes the field id and then the owning form id, in that order; both are
     * long, so swapping them still compiles.
     */
    public CheckboxAirMobilityField createCheckboxField(long fieldId, long formId, String sLabel, boolean required, boolean isChecked, String sGroup);
    /**
     * The token, display, vertical display, grid view, query indexed list, URL and file browser
     * creators take no required flag.
     */
    public TokenAirMobilityField createTokenField(long fieldId, long formId, String sLabel, String defaultString);
    public DisplayAirMobilityField createDisplayField(long fieldId, long formId, String sLabel, String sInitialValue);
    public VerticalDisplayAirMobilityField createVerticalDisplayField(long fieldId, long formId, String sLabel, String sInitialValue);
    public GridViewAirMobilityField createGridViewField(long fieldId, long formId, String sLabel, String sInitialValue);
    public TextAirMobilityField createTextField(long fieldId, long formId, String sLabel, boolean required, String defaultString, int maxChars);
    public QueryIndexedListAirMobilityField createQueryIndexedListField(long fieldId, long formId, String sLabel);
    public IndexedListAirMobilityField createIndexedListField(long fieldId, long formId, String sLabel, boolean required, String indexedListName);
    public IndexedMultiListAirMobilityField createIndexedMultiListField(long fieldId, long formId, String sLabel, boolean required, String indexedListName);
    public ListAirMobilityField createListField(long fieldId, long formId, String sLabel, boolean required, String sDefaultListGroup);
    /**
     * The digit limits are split around the decimal point: with iLeftOfDecimalPoint 5 and
     * iDecimalPlaces 2, the widest value is shaped like 12345.67. The default number is passed as
     * a string, as it is for the scale field.
     */
    public NumericAirMobilityField createNumericField(long fieldId, long formId, String sLabel, boolean required, String sDefaultNumber, int iDecimalPlaces, int iLeftOfDecimalPoint, boolean fPositive);
    public ScaleAirMobilityField createScaleField(long fieldId, long formId, String sLabel, boolean required, String sDefaultNumber);
    public MeasurementAirMobilityField createMeasurementField(long fieldId, long formId, String sLabel, boolean required, String sUnitsDescriptorField);
    public LargeTextAirMobilityField createLargeTextField(long fieldId, long formId, String sLabel, boolean required, String sDefaultString);
    public NoteAirMobilityField createNoteField(long fieldId, long formId, String sLabel, boolean required, String sDefaultString);
    public UrlAirMobilityField createUrlField(long fieldId, long formId, String sLabel);
    public DateAirMobilityField createDateField(long fieldId, long formId, String sLabel, boolean required);
    public DateTimeAirMobilityField createDateTimeField(long fieldId, long formId, String sLabel, boolean required, boolean oncePerClientDay);
    public PhoneNumberAirMobilityField createPhoneNumberField(long fieldId, long formId, String sLabel, boolean required);
    public EmailAirMobilityField createEmailField(long fieldId, long formId, String sLabel, boolean required);
    /**
     * sCheckedValue is a string, not a boolean, so the caller chooses the text that stands for a
     * checked answer.
     */
    public YesNoAirMobilityField createYesNoField(long fieldId, long formId, String sLabel, boolean required, String sCheckedValue);
    public CheckInAirMobilityField createCheckInField(long fieldId, long formId, String sLabel, boolean required);
    public BarCodeAirMobilityField createBarCodeAirMobilityField(long fieldId, long formId, String sLabel, boolean required, boolean readOnly);
    public PhotoAirMobilityField createPhotoAirMobilityField(long fieldId, long formId, String sLabel, boolean required); 
    public SignatureAirMobilityField createSignatureAirMobilityField(long fieldId, long formId, String sLabel, boolean required); 
    public FileBrowserAirMobilityField createFileBrowserAirMobilityField(long fieldId, long formId, String sLabel);
    /**
     * records is a raw Vector, so its element types are not checked at compile time; columns is a
     * separate String array.
     */
    public TimeSheetAirMobilityField createTimeSheetAirMobilityField(long fieldId, long formId, String sLabel, boolean required, Vector records, String[] columns);
    public NfcAirMobilityField createNfcAirMobilityField(long fieldId, long formId, String sLabel, boolean required);

    /**
     * Takes both the form object and its id, plus iRepeatMaxInstances as an int.
     */
    public AirMobilityFieldGroup createFieldGroup(AirMobilityForm f, long groupId, long formId, int iRepeatMaxInstances);
    public ListItemCollection createListItemCollection();
 
    public ValidationRequirement createValidationRequirement(String[] sKeyValues, String sErrorMessageKey, String sActionFlag);
    public ListFieldDataSet createListFieldDataSet();

    /**
     * The single-argument form supplies only the code; the two-argument form adds a separate
     * display value.
     */
    public ListItem createListItem(String sCode);
    public ListItem createListItem(String sCode, String sDisplayValue);
}
