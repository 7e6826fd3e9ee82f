// Stand-in for SlidingMenu's SlidingFragmentActivity (com.jeremyfeinstein.slidingmenu), which no
// registry serves: an AppCompatActivity whose content sits in a SlidingMenu, with a menu view behind.
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends AppCompatActivity {
    private SlidingMenu m_slidingMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSlidingMenu();
    }

    /** The menu, placed as the window's content on first use. */
    public SlidingMenu getSlidingMenu() {
        if (m_slidingMenu == null) {
            m_slidingMenu = new SlidingMenu(this);
            super.setContentView(m_slidingMenu);
        }
        return m_slidingMenu;
    }

    @Override
    public void setContentView(int layoutResID) {
        ViewGroup frame = getSlidingMenu().getContentFrame();
        frame.removeAllViews();
        getLayoutInflater().inflate(layoutResID, frame, true);
    }

    @Override
    public void setContentView(View view) {
        setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        ViewGroup frame = getSlidingMenu().getContentFrame();
        frame.removeAllViews();
        frame.addView(view, params);
    }

    public void setBehindContentView(int layoutResID) {
        setBehindContentView(getLayoutInflater().inflate(layoutResID, getSlidingMenu(), false));
    }

    public void setBehindContentView(View view) {
        getSlidingMenu().setMenu(view);
    }

    /**
     * The menu always slides below the action bar, which stays in place; the callers ask for
     * exactly that (false).
     */
    public void setSlidingActionBarEnabled(boolean slidingActionBarEnabled) {
    }

    public void toggle() {
        getSlidingMenu().toggle();
    }
}
