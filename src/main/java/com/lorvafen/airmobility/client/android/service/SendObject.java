/*
 * Holds the ordered SendItems of one request body and writes them to a stream. size sums their
 * byte lengths. writeAllToStream sends every item in one go, while each writeToStream call sends
 * the next chunk, starting from the position kept in m_iSendPosition.
 */
package com.lorvafen.airmobility.client.android.service;

import android.content.Context;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class SendObject {
	/*
	 * A list of string and file items that are sent as one stream,
	 * either all at once or in chunks of a maximum size.
	 */
	
	private static final int STRING_TYPE = 0;
	private static final int FILE_TYPE = 1;
	
	private Object m_obj;
	private List<SendItem> m_itemList = new ArrayList<SendItem>();
	private FileInputStream m_currentStream;
	private byte[] m_aCurrentStringBytes;
	private int m_iCurrentType;
	private int m_iObject = -1;
	private int m_iPosition = 0;
	private int m_iCurrentMaxPosition = 0;
	private int m_iAbsolutePosition = -1;
	/**
	 * Bytes already written by writeToStream. It is never reset, so chunked sending goes through
	 * the data only once.
	 */
	private int m_iSendPosition = 0;
	
	private Context m_context;
	
	public SendObject(Context context) {
		m_context = context;
	}
	
	public void addString(String s) {
		m_itemList.add(new SendItem(s));
	}
	
	public void addFile(String[] fileInfo) {
		m_itemList.add(new SendItem(fileInfo, m_context));
	}
	
	public int size() {
		int total = 0;
		for (SendItem item : m_itemList) {
			total += item.getByteLength();
		}
		return total;
	}
	
	public void writeAllToStream(OutputStream os) throws Exception {
		for (SendItem item : m_itemList) {
			item.writeToOs(os, 0, item.getByteLength());
		}
	}
	
	/**
	 * Example with items of 30, 100 and 20 bytes and maxSize 60. The first call writes all of item
	 * one plus bytes 0 to 29 of item two. The second call writes bytes 30 to 89 of item two. The
	 * third call has 30 bytes left, returns true, and writes bytes 90 to 99 of item two plus all
	 * of item three.
	 */
	public boolean writeToStream(OutputStream os, int maxSize) throws Exception {
		int currentPosition = 0;
		int currentStartPosition = 0;
		boolean complete = false;
		int sizeAvailable = size() - m_iSendPosition;
		int sizeToSend = sizeAvailable;
		int writtenSize = 0;
		
		if (sizeAvailable <= maxSize) {
			// This is the last chunk - just send everything.
			complete = true;
		}
		else {
			// Send at most maxSize bytes.
			sizeToSend = maxSize;
		}
		
		for (SendItem item : m_itemList) {
			currentPosition += item.getByteLength();
			if (currentPosition > m_iSendPosition) {
				int startPosition = Math.max(m_iSendPosition - currentStartPosition, 0);
				int toSize = ((item.getByteLength() - startPosition + writtenSize) <= sizeToSend) ? 
						item.getByteLength() - startPosition : sizeToSend - writtenSize;
				item.writeToOs(os, startPosition, toSize);
				writtenSize += toSize;
				if (writtenSize >= sizeToSend) {
					break;
				}
			}
			currentStartPosition += item.getByteLength();
		}
		
		m_iSendPosition += writtenSize;
		
		return complete;
	}
}
