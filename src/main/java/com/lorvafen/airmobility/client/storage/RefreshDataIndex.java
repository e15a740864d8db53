/*
 * Stores a key and value with a related global key. Both constructors stamp the entry with the
 * current time.
 */
package com.lorvafen.airmobility.client.storage;

import java.util.Date;

public class RefreshDataIndex
{
	public String key;
	public String value;
	public Date timestamp;
	public String relatedGlobalKey;

	public RefreshDataIndex(String key, String value) {
		this.key = key;
		this.value = value;
		this.timestamp = new Date();
	}
	
	public RefreshDataIndex() {
		this.timestamp = new Date();
	}
}
