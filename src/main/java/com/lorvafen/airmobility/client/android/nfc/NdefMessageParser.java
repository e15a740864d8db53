package com.lorvafen.airmobility.client.android.nfc;

import android.app.Activity;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorvafen.airmobility.client.android.CustomApplication;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Turns the text and URI records of an NDEF message into ParsedNdefRecords; other records are
 * skipped.
 */
public class NdefMessageParser
{
	// URI identifier codes 0x00-0x23 of the NFC Forum URI record type.
	private static final String[] URI_PREFIXES = {
		"", "http://www.", "https://www.", "http://", "https://", "tel:", "mailto:",
		"ftp://anonymous:anonymous@", "ftp://ftp.", "ftps://", "sftp://", "smb://", "nfs://",
		"ftp://", "dav://", "news:", "telnet://", "imap:", "rtsp://", "urn:", "pop:", "sip:",
		"sips:", "tftp:", "btspp://", "btl2cap://", "btgoep://", "tcpobex://", "irdaobex://",
		"file://", "urn:epc:id:", "urn:epc:tag:", "urn:epc:pat:", "urn:epc:raw:", "urn:epc:",
		"urn:nfc:"
	};

	public static List<ParsedNdefRecord> parse(NdefMessage message)
	{
		List<ParsedNdefRecord> records = new ArrayList<ParsedNdefRecord>();
		for (NdefRecord record : message.getRecords())
		{
			String value = null;
			byte[] payload = record.getPayload();
			if (record.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(record.getType(), NdefRecord.RTD_TEXT) && payload.length > 0)
			{
				// Status byte: bit 7 set for UTF-16, bits 0-5 the length of the language code.
				String encoding = ((payload[0] & 0x80) == 0) ? "UTF-8" : "UTF-16";
				int languageLength = payload[0] & 0x3F;
				int start = Math.min(payload.length, 1 + languageLength);
				value = new String(payload, start, payload.length - start, Charset.forName(encoding));
			}
			else if (record.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(record.getType(), NdefRecord.RTD_URI) && payload.length > 0)
			{
				int code = payload[0] & 0xFF;
				String prefix = (code < URI_PREFIXES.length) ? URI_PREFIXES[code] : "";
				value = prefix + new String(payload, 1, payload.length - 1, Charset.forName("UTF-8"));
			}
			else if (record.getTnf() == NdefRecord.TNF_ABSOLUTE_URI)
			{
				value = new String(record.getType(), Charset.forName("UTF-8"));
			}

			if (value != null)
				records.add(new TextValueRecord(value));
		}
		return records;
	}

	private static class TextValueRecord implements ParsedNdefRecord
	{
		private final String m_sValue;

		TextValueRecord(String value)
		{
			m_sValue = value;
		}

		public String getValue()
		{
			return m_sValue;
		}

		public View getView(Activity activity, LayoutInflater inflater, ViewGroup parent, int offset)
		{
			TextView view = (TextView) inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
			view.setText(m_sValue);
			view.setTextColor(CustomApplication.getAmApplication().getConfigValues().appTextColor());
			return view;
		}
	}
}
