package com.tormedor.cheftap.widgets;

/**
 * The FlowIndicator interface. FlowIndicator view shall implement this interface.
 */
public interface FlowIndicator extends ViewFlow.ViewSwitchListener {
	
	/**
	 * Bind the FlowIndicator to ViewFlow.
	 * 
	 * @param view
	 */
	public void setViewFlow(ViewFlow view);
	
	/**
	 * Scroll callback.
	 * @param h
	 * @param v
	 * @param oldh
	 * @param oldv
	 */
	public void onScrolled(int h, int v, int oldh, int oldv);
}
