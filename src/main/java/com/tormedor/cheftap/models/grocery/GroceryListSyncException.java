/*
 * Checked failure raised when grocery list data cannot be synced or parsed.
 */
package com.tormedor.cheftap.models.grocery;

public class GroceryListSyncException extends Exception {

	public GroceryListSyncException(String message) {
		super(message);
	}
}
