package com.lorvafen.airmobility.client.android.nfc;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class NfcUtils
{
	/**
	 * The NDEF messages a tag intent carries; empty when it has none.
	 */
	public static List<NdefMessage> getMessagesFromIntent(Intent intent)
	{
		List<NdefMessage> messages = new ArrayList<NdefMessage>();
		Parcelable[] raw = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
		if (raw != null)
		{
			for (Parcelable message : raw)
			{
				if (message instanceof NdefMessage)
					messages.add((NdefMessage) message);
			}
		}
		return messages;
	}
}
