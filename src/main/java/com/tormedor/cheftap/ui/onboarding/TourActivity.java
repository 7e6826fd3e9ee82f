/*
 * Shows a swipeable sequence of tour pages in a ViewFlow, linked to a circle indicator, with
 * previous and next arrows and an exit control. onCreate first runs init to read the tour kind and
 * starting step from the saved state or the intent, and only then builds the views. The arrows
 * move the selection one page at a time. setupArrows hides an arrow at either end and runs once at
 * start and again after each view switch. onSaveInstanceState writes the tour kind and the live
 * position, so a recreated activity resumes on the same page.
 */
package com.tormedor.cheftap.ui.onboarding;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.BaseAdapter;

import androidx.appcompat.app.AppCompatActivity;

import com.tormedor.cheftap.adapters.TourNewUserAdapter;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.widgets.CircleFlowIndicator;
import com.tormedor.cheftap.widgets.ViewFlow;

public class TourActivity extends AppCompatActivity
{

    private static final String LOG_TAG = "TourActivity";

    private boolean m_newUser = false;
    private ViewFlow m_gallery = null;
    private BaseAdapter m_adapter = null;
    private View m_prev = null;
    private View m_next = null;
    private int m_stepNumber = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        try
        {
            // This must run before setContentView. Any failure is only logged, so the tour still
            // opens with a title.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        catch (Throwable e)
        {
            Log.w(LOG_TAG, e);
        }

        super.onCreate(savedInstanceState);
        // init runs before any view exists, so m_stepNumber is already set when the delayed
        // selection at the end of onCreate fires.
        init(savedInstanceState);
        setContentView(R.layout.tour);

        // Only the new user tour exists at the moment.
        m_adapter = new TourNewUserAdapter(this);

        m_gallery = findViewById(R.id.view_flow);
        CircleFlowIndicator indic = findViewById(R.id.nav_indicator);
        m_gallery.setFlowIndicator(indic);
        indic.setViewFlow(m_gallery);
        m_gallery.setAdapter(m_adapter);

        // When a view switches, handle the scroll arrows.
        m_gallery.setOnViewSwitchListener((view, position) -> setupArrows());

        // Left scroll arrow.
        m_prev = findViewById(R.id.tour_prev);
        m_prev.setOnClickListener(v -> {
            // On the first page this gives -1, which the check rejects, so the selection stays at
            // 0.
            int currentPos = m_gallery.getCurrentPosition() - 1;
            if (currentPos > -1)
            {
                m_gallery.setSelection(currentPos);
            }
        });

        // Right scroll arrow.
        m_next = findViewById(R.id.tour_next);
        m_next.setOnClickListener(v -> {
            // With 5 pages, position 4 yields 5, which fails the check against the adapter count,
            // so the selection stays on the last page.
            int currentPos = m_gallery.getCurrentPosition() + 1;
            if (currentPos < m_adapter.getCount())
            {
                m_gallery.setSelection(currentPos);
            }
        });

        // The switch listener only fires on later switches, so this call sets the arrows for the
        // initial position.
        setupArrows();

        View exitView = findViewById(R.id.exit_tour);
        exitView.setOnClickListener(v -> finish());

        // Select the starting step shortly after the views are set up.
        Handler handler = new Handler();
        // m_stepNumber defaults to 0 when neither the saved state nor the intent supplies a step.
        handler.postDelayed(() -> m_gallery.setSelection(m_stepNumber), 100);
    }

    private void setupArrows()
    {
        int start = 0;
        // With one page, start and end are both 0, so both arrows are hidden. INVISIBLE keeps the
        // arrows' layout space, so the page does not shift.
        int end = (m_adapter.getCount() - 1);
        int current = m_gallery.getCurrentPosition();
        if (current == start) m_prev.setVisibility(View.INVISIBLE);
        else
        {
            m_prev.setVisibility(View.VISIBLE);
        }
        if (current == end) m_next.setVisibility(View.INVISIBLE);
        else
        {
            m_next.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads the tour version and step number from the saved state or the starting intent.
     */
    private void init(Bundle savedState)
    {
        if (savedState != null)
        {
            String tour = savedState.getString("com.cheftap.product_tour");
            // Any other stored tour value leaves m_newUser false.
            if (tour.equals("com.cheftap.tour_new")) m_newUser = true;
            m_stepNumber = savedState.getInt("com.cheftap.step_number", 0);
        }
        else
        {
            // Check for extras
            if ("com.cheftap.tour_new".equals(getIntent().getStringExtra("com.cheftap.product_tour")))
            {
                m_newUser = true;
            }
            m_stepNumber = getIntent().getIntExtra("com.cheftap.step_number", 0);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Any tour other than the new-user one is written as the update tour, which init reads
        // back with m_newUser false.
        if (m_newUser)
        {
            outState.putString("com.cheftap.product_tour", "com.cheftap.tour_new");
        }
        else
        {
            outState.putString("com.cheftap.product_tour", "com.cheftap.tour_update");
        }
        // The live gallery position is saved rather than m_stepNumber, so a restore resumes where
        // the user left off.
        if (m_gallery != null)
        {
            outState.putInt("com.cheftap.step_number", m_gallery.getCurrentPosition());
        }
        super.onSaveInstanceState(outState);
    }
}
