/*
 * One piece of a request body: either a string held as bytes, or an app-private file named with a
 * stated length. SendObject creates these pieces and calls writeToOs with an offset and a count,
 * to send all or part of a piece.
 */
package com.lorvafen.airmobility.client.android.service;

import android.content.Context;

import com.lorvafen.airmobility.client.utils.StringUtils;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.OutputStream;

public class SendItem {
	protected byte[] m_stringData;
	protected String m_sFileName;
	protected int m_iByteLength;
	protected Context m_context;

	public SendItem(String stringData) {
		// getBytes uses the platform default charset. The stored length is the byte count, not the
		// char count, because byte counts drive Content-Length and the chunk arithmetic.
		m_stringData = stringData.getBytes();
		m_iByteLength = m_stringData.length;
	}
	
	/**
	 * fileInfo[0] is the file name and fileInfo[1] is its length as a decimal string. That length
	 * is taken as given, not read from the file.
	 */
	public SendItem(String[] fileInfo, Context context) {
		m_sFileName = fileInfo[0];
		m_iByteLength = Integer.parseInt(fileInfo[1]);
		m_context = context;
	}
	
	public int getByteLength() {
		return m_iByteLength;
	}
	
	/**
	 * File items reopen the file on each call and skip to iPos, so one file can be split across
	 * several chunks.
	 */
	public void writeToOs(OutputStream os, int iPos, int iLength) throws Exception {
		if (!StringUtils.isEmpty(m_sFileName)) {
			FileInputStream fis = m_context.openFileInput(m_sFileName);
			BufferedInputStream bis = new BufferedInputStream(fis);
			
			if (iPos > 0) { 
				bis.skip(iPos);
			}
			byte[] buffer = new byte[iLength];
			bis.read(buffer, 0, iLength);
			bis.close();

			// Add data from file.
			os.write(buffer);
		}
		else {
			os.write(m_stringData, iPos, iLength);
		}
	}
}
