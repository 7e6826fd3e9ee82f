/*
 * Shows a swipeable tour of pages from TourNewUserAdapter in a ViewFlow, sized as a floating
 * window and paired with a circle indicator. Previous and next controls move one page at a time,
 * and setupArrows hides whichever control has no page to go to after each switch. The starting
 * page and tour kind come from the intent or the saved state and are written back in
 * onSaveInstanceState. Two delayed runnables run after layout, one to scroll to the start page and
 * one to recolor the window title.
 */
package com.tormedor.cheftap.holo;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tormedor.cheftap.adapters.TourNewUserAdapter;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.widgets.CircleFlowIndicator;
import com.tormedor.cheftap.widgets.ViewFlow;

/**
 * The introductory slide-show with a bit of information about ChefTap.
 */
public class TourActivity extends Activity 
{
    private static final String LOG_TAG = "TourActivity";
	/**
	 * True when the tour kind key equals the new-user value; it is carried through the saved
	 * state.
	 */
	private boolean m_newUser = false;
	private ViewFlow m_gallery = null;
	private BaseAdapter m_adapter = null;
	private View m_prev = null;
	private View m_next = null;
	/**
	 * Page to open on, from the intent or the saved state, applied by the delayed setSelection in
	 * onCreate.
	 */
	private int m_stepNumber = 0;
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
		// The no-title feature is requested before super.onCreate and setContentView; a failure is
		// logged and the tour still opens.
		try
		{
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		catch (Throwable tr)
		{
			// Log the exception and continue.
			Log.w(LOG_TAG, tr);
		}

		super.onCreate(savedInstanceState);

        init(savedInstanceState);
        
        setContentView(R.layout.tour);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        
        // Limit the window to at most 600x800 dp, and to the screen size.
        float width = 600f * dm.density;
        // For example, at density 2 on a 1080x1920 px screen the caps are 1200x1600 px; width
        // becomes 1080 because the screen is narrower, and height stays 1600 because 1920 minus
        // 100 px is larger.
        float height = 800f * dm.density;

        // The height limit keeps 50 dp of the screen free.
        if (!(dm.heightPixels - 50f * dm.density > height)) {
            height = (dm.heightPixels - 50f * dm.density);
        }
        if (!(dm.widthPixels > width)) {
            width = dm.widthPixels;
        }
        int w = (int)(width);
        int h = (int)(height);
        
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.height = h;
        params.width = w;
        getWindow().setAttributes(params);

        m_adapter = new TourNewUserAdapter(this);
        m_gallery = (ViewFlow) findViewById(R.id.view_flow);
        CircleFlowIndicator m_navIndicator = (CircleFlowIndicator) findViewById(R.id.nav_indicator);
        // The gallery and the indicator are linked both ways so each can follow the other's
        // position.
        m_gallery.setFlowIndicator(m_navIndicator);
        m_navIndicator.setViewFlow(m_gallery);
        m_gallery.setAdapter(m_adapter);
        m_gallery.setOnViewSwitchListener(new ViewFlow.ViewSwitchListener() 
        {
			@Override
			public void onSwitched(View view, int position) 
			{
				setupArrows();
			}
        });
        
        // Setup the Previous and Next tour navigation controls.
        m_prev = findViewById(R.id.tour_prev);
        m_prev.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
				// Stops at the first page; the button is also hidden there by setupArrows.
				int pos = m_gallery.getCurrentPosition() - 1;
				if (pos > -1)
				{
					m_gallery.setSelection(pos);
				}
			}
		});
        
        m_next = findViewById(R.id.tour_next);
        m_next.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
				int pos = m_gallery.getCurrentPosition() + 1;
				// Stops at the last page, bounded by the adapter's page count.
				if (pos < m_adapter.getCount())
				{
					m_gallery.setSelection(pos);
				}
			}
		});
        
        setupArrows();
        
        View exit = findViewById(R.id.exit_tour);
        exit.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				finish();
			}
		});

        // At startup, setting the step position can fail to scroll to the stepNum
        // correctly.  Usually for '1', but also sometimes on other position numbers.
        // So we set it again after a delay.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable()
		{
			@Override
			public void run() 
			{
				m_gallery.setSelection(m_stepNumber);
			}
		}, 100);

        new Handler().postDelayed(new Runnable()
	    {
			@Override
			public void run()
			{
				// Set the title background to a custom color.
				int id = getResources().getIdentifier("title", "id", "com.tormedor.cheftap.beta");
				TextView title = (TextView)getWindow().findViewById(id);
				if (title != null)
				{
	    			title.setBackgroundColor(getResources().getColor(R.color.ct_v2_ab_green));
	    			title.setTextColor(getResources().getColor(R.color.ct_v2_white_gray));
				}
				id = getResources().getIdentifier("titleDivider", "id", "com.tormedor.cheftap.beta");
				View divider = getWindow().findViewById(id);
				if (divider != null)
				{
					divider.setBackgroundColor(getResources().getColor(android.R.color.transparent));
				}
			}
	    }, 100);
    }

    /**
     * With a single page, position 0 is also the last, so both arrows are hidden.
     */
    private void setupArrows()
    {
		int position = m_gallery.getCurrentPosition();
		
		if (position == 0)
		{
			m_prev.setVisibility(View.INVISIBLE);			
		}
		else
		{
			m_prev.setVisibility(View.VISIBLE);						
		}

		if (position == (m_adapter.getCount()-1))
		{
			m_next.setVisibility(View.INVISIBLE);			
		}
		else
		{
			m_next.setVisibility(View.VISIBLE);						
		}			
    }
    
    /**
     * Both branches read the same keys, so state written by onSaveInstanceState restores the tour
     * as the launching intent began it; a missing step number gives page 0.
     */
    private void init(Bundle savedInstanceState)
	{
        if (savedInstanceState != null)
        {
        	if (savedInstanceState.getString("com.cheftap.product_tour").equals("com.cheftap.tour_new"))
        	{
        		m_newUser = true;
        	}
        	
        	// Setup this Tour Activity to launch at the step number we saved away.
            m_stepNumber = savedInstanceState.getInt("com.cheftap.step_number", 0);
        }
        else
        {
        	if (getIntent().getStringExtra("com.cheftap.product_tour").equals("com.cheftap.tour_new"))
        	{
        		m_newUser = true;
        	}
        	
        	// Remember the step number passed to us so we can scroll to it later.
            m_stepNumber = getIntent().getIntExtra("com.cheftap.step_number", 0);
        }
    }
    
	/**
	 * Always writes one of two tour kind values, so init finds the key again after recreation.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		if (m_newUser)
		{
            outState.putString("com.cheftap.product_tour", "com.cheftap.tour_new");
		}
		else
		{
            outState.putString("com.cheftap.product_tour", "com.cheftap.tour_update");
		}
		
        // The page is saved only once the gallery exists; otherwise the step key is left out and
        // init falls back to 0.
        if (m_gallery != null)
        {
            outState.putInt("com.cheftap.step_number", m_gallery.getCurrentPosition());
        }
		
		super.onSaveInstanceState(outState);
	}
}
