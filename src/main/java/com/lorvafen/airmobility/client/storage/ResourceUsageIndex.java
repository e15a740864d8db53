/*
 * Tracks a usage count per id and type, defaulting to id 0, type unknown, count 0 and the current
 * time.
 */
package com.lorvafen.airmobility.client.storage;

import java.util.Date;

public class ResourceUsageIndex 
{
	public String id;
	public Date timestamp;
	public String type;
	public int count;
	
	public ResourceUsageIndex() {
		this.id = "0";
		this.type = "unknown";
		this.count = 0;
		this.timestamp = new Date();
	}
}
