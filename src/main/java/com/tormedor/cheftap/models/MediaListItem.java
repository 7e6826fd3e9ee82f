package com.tormedor.cheftap.models;

import com.tormedor.cheftap.utils.DBTime;

/**
 * A photo as the media list holds it: the local photo id, its attachment on the server, the post
 * (recipe) that attachment belongs to, and its link. An attachment id or parent of -1 means the
 * server has not given one yet.
 */
public class MediaListItem
{
	public String photo_id;
	public int attachment_id = -1;
	public int parent = -1;
	public String link;
	public boolean confirmed = false;
	public DBTime date_created;
	public DBTime date_deleted;
	/** when a download of the photo last failed */
	public DBTime last_check;
}
