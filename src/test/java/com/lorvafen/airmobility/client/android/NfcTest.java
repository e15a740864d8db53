/*
 * Reads an NFC tag into the Display Tag form. Shadows turn on NFC support, hardware and the
 * adapter. The form's read button starts ReadNfcActivity, which then receives a discovered-NDEF
 * intent with one text record and one URI record. The reader finishes, and its result is handed
 * back to the form by hand. Field 521/5201 must then hold the text, and the tag info view must
 * show both records.
 */
package com.lorvafen.airmobility.client.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.activity.FormActivity;
import com.lorvafen.airmobility.client.android.activity.ReadNfcActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;

/** NFC: a tag's text and URI records are parsed, shown in the field, and the text becomes its value. */
public class NfcTest extends DeviceTestCase
{
	@Test
	public void aTagsRecordsAreReadIntoTheField() throws Exception
	{
		// The feature flag and the hardware flag are set before getDefaultAdapter is called, so it
		// returns an adapter that can then be enabled.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
		FormActivity form = openForm("Display Tag");
		form.findViewById(R.id.read_button).performClick();
		ActivityController<ReadNfcActivity> reader = start(form, ReadNfcActivity.class);
		assertEquals(form.getString(R.string.read_nfc_description), textOf(reader.get().findViewById(R.id.nfc_message)).trim());

		NdefMessage tag = new NdefMessage(NdefRecord.createTextRecord("en", "Aisle 7 endcap"), NdefRecord.createUri("https://example.com/d/7"));
		// newIntent delivers the discovered message to the already running reader, as the system
		// does when a tag is scanned.
		reader.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] { tag }));
		assertTrue(reader.get().isFinishing());
		// Robolectric does not pass results back on its own, so the reader's result code is given
		// to the form together with the intent the form started.
		shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent, shadowOf(reader.get()).getResultCode(), null);
		// Only the text record's content becomes the field value; the URI appears in the info view
		// alone.
		assertEquals("Aisle 7 endcap", form.getForm().getFieldByIds(521, 5201).getValue());
		String shown = textOf(form.findViewById(R.id.nfc_tag_info_container));
		assertTrue(shown, shown.contains("Aisle 7 endcap") && shown.contains("https://example.com/d/7"));
	}
}
