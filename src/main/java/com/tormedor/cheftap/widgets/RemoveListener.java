package com.tormedor.cheftap.widgets;

/**
 * Callback asking the owner to remove items at the given positions.
 */
public interface RemoveListener
{
	/**
	 * @param positions positions of the views to remove.
	 */
	void onRemove(int[] positions);

}
