/*
 * Shows recipe steps one row each, where a step is a list of classified text pieces; getView joins
 * a step's pieces into HTML with STEP_HEADER pieces in bold and sizes the text from the user's
 * preference.
 */
package com.tormedor.cheftap.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tormedor.bbn.ClassResult;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.constants.Preferences;
import com.tormedor.cheftap.utils.ViewHolder;

import java.util.ArrayList;

public class StepByStepAdapter extends BaseAdapter
{
    private final ArrayList<ArrayList<ClassResult>> m_steps;
    private final SharedPreferences                 m_prefs;


    public StepByStepAdapter(Context context, ArrayList<ArrayList<ClassResult>> steps)
    {
        m_steps = steps;
        m_prefs = Preferences.getDefaultSharedPreferences(context, true);
    }


    @Override
    public int getCount()
    {
        return m_steps.size();
    }


    @Override
    public Object getItem(int position)
    {
        // Returns the step's piece list itself, or null past the end.
        if (position>=m_steps.size())
        {
            return null;
        }
        else
        {
            ArrayList<ClassResult> step = m_steps.get(position);
            return step;
        }
    }


    @Override
    public long getItemId(int position)
    {
        return position;
    }


    @Override
    public View getView(final int position, View v, ViewGroup parent)
    {
        if (v==null)
        {
            // Inflate the view
            v = View.inflate(parent.getContext(), R.layout.step_by_step_item, null);
        }

        ArrayList<ClassResult> item = m_steps.get(position);

        StringBuilder text = new StringBuilder();
        // Header pieces are wrapped in bold and followed by a paragraph tag, other pieces end in a
        // newline; the joined text goes through Html.fromHtml, so the tags become styling.
        for (ClassResult cr : item)
        {
            if (cr.getClassification()== ClassResult.CLASSES.STEP_HEADER)
            {
                // Make headers more visible
                text.append("<b>");
                text.append(cr.getText());
                text.append("</b><p/>");
            }
            else
            {
                text.append(cr.getText());
                text.append('\n');
            }
       }

        TextView tv = ViewHolder.get(v, R.id.step_by_step_item_text);
        tv.setText(Html.fromHtml(text.toString()));
        // Read on every bind under "text_size", so a changed preference shows when rows are next
        // drawn; Preferences.TEXT_SIZE_DEFAULT applies when it is unset.
        tv.setTextSize(m_prefs.getFloat("text_size", Preferences.TEXT_SIZE_DEFAULT));

        return v;
    }
}
