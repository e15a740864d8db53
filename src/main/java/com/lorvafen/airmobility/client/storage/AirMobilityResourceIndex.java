/*
 * Describes one resource as public fields: its ids, url, local file name and length, title,
 * description and times. It also holds error, downloading, pending, hidden and deleting flags that
 * all start false.
 */
package com.lorvafen.airmobility.client.storage;

import java.util.Date;

public class AirMobilityResourceIndex
{
	public String id;
	public int category_id = 0;
	public String url;
	public String local_filename;
	public int file_length = 0;	
	public String title;
	public String description;
	public Date timestamp;
	public int file_id = 0;
	public boolean is_error = false;
	public boolean is_downloading = false;
	public boolean is_pending = false;
	public boolean is_hidden = false;
	public boolean is_deleting = false;
	public Date delete_time;
}
