package com.tormedor.cheftap.ui.recipelist;

import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.tormedor.cheftap.TestStatics;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Test rule of the tests that show the recipe list: each test starts from TestStatics.reset, and
 * the activity that shows the list is ended where the test ends, so the list's update thread
 * finds no activity to reach the database through in a later test.
 */
public class RecipeListHost extends ExternalResource
{
	private ActivityController<SlidingFragmentActivity> m_host;

	@Override
	protected void before() throws Throwable
	{
		TestStatics.reset();
	}

	/** Shows the list in an activity, as MainActivity does. */
	public SlidingFragmentActivity show(RecipeListFragment list)
	{
		m_host = Robolectric.buildActivity(SlidingFragmentActivity.class).setup();
		m_host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, list).commitNow();
		return m_host.get();
	}

	@Override
	protected void after()
	{
		if (m_host != null)
		{
			m_host.pause().stop().destroy();
		}
	}
}
