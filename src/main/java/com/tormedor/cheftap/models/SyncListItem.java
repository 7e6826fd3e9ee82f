package com.tormedor.cheftap.models;

import com.tormedor.cheftap.utils.DBTime;

/**
 * A recipe as the sync list holds it: the local recipe id, its post on the server and its dates.
 * A post id of -1 means the recipe has no post yet.
 */
public class SyncListItem
{
	public int post_id = -1;
	public String recipe_id;
	public DBTime date_modified;
	public DBTime date_deleted;
}
