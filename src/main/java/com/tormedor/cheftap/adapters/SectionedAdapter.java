/*
 * Flattens a list of sections into one list, where each section takes a header row followed by its
 * own adapter's rows. Every position-based method walks the sections in the order they were added,
 * subtracting each section's size (its count plus one for the header) until the position falls
 * inside a section. Header views come from the subclass's getHeaderView. Items, item views and
 * view types are delegated to the section's adapter, with the position shifted past the header.
 */
package com.tormedor.cheftap.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class SectionedAdapter extends BaseAdapter {

    private final List<ListSection> sections = new ArrayList<ListSection>();
    private static final int TYPE_SECTION_HEADER = 0;

    public void addSection( ListSection section ) {
        sections.add( section );
    }

    public ListSection getSection( String id ) {
        for( ListSection section : sections ) {
        	if( section.id.equals(id) )
        		return section;
        }
        return null;
    }

    public int getSectionCount( String id )
    {
        ListSection s = getSection( id );
        return s != null ? s.adapter.getCount() : 0;
    }

    @Override
    public Object getItem( int position ) {
        // Example: section A with 2 items and section B with 3 give position 0 (A header), 1-2 (A
        // items), 3 (B header) and 4-6 (B items). For position 4, A's size of 3 is subtracted,
        // leaving 1, which is B's item 0. Positions past the end return null.
        for( ListSection section : this.sections ) {
        	if( position == 0 )
        		return section;
            int size = section.adapter.getCount() + 1;
            if( position < size )
            	return section.adapter.getItem( position - 1 );
                
            position -= size;
        }
        return null;
    }

    public String getItemSectionId( int position ) {
        for( ListSection section : this.sections ) {
            if( position == 0 )
            {
                return section.id;
            }
            int size = section.adapter.getCount() + 1;
            if( position < size )
            {
                return section.id;
            }

            position -= size;
        }
        return null;
    }

    @Override
    public int getCount() {
        int total = 0;
        for( ListSection section : this.sections )
            total += section.adapter.getCount() + 1; // add one for header
        return total;
    }

    @Override
    public int getViewTypeCount() {
        int total = 1; // one for the header, plus those from sections
        for( ListSection section : this.sections )
            total += section.adapter.getViewTypeCount();
        return total;
    }

    @Override
    public int getItemViewType( int position ) {
        // Section view types are offset so they never collide. Type 0 is the header, the first
        // section's types start at 1, and each later section starts after the previous section's
        // getViewTypeCount. For example, if A has 2 types it uses 1-2, and B starts at 3, matching
        // the total from getViewTypeCount.
        int type = 1;
        for( ListSection section : this.sections ) {
        	if( position == 0 ) return TYPE_SECTION_HEADER;
            int size = section.adapter.getCount() + 1;

            if( position < size ) return type + section.adapter.getItemViewType( position - 1 );

            position -= size;
            type += section.adapter.getViewTypeCount();
        }
        return -1;
    }

    public boolean areAllItemsSelectable() {
        return false;
    }

    @Override
    public boolean isEnabled( int position ) {
        // Headers report type 0, so they are disabled and can't be clicked.
        return getItemViewType( position ) != TYPE_SECTION_HEADER;
    }

    @Override
    public View getView( int position, View convertView, ViewGroup parent )
    {
        int sectionnum = 0;
        for( ListSection section : this.sections )
        {
            if( position == 0 )
            {
                View header = getHeaderView( section, sectionnum, convertView, parent );
                if( header != null ) return header;
            }
            else
            {
                int size = section.adapter.getCount() + 1;

                if( position < size ) return section.adapter.getView( position - 1, convertView, parent );

                position -= size;
            }
            sectionnum++;
        }
        return null;
    }

    /**
     * Just returns position.
     */
    @Override
    public long getItemId( int position )
    {
        // Ids therefore follow the row index and change whenever sections or their contents shift.
        return position;
    }

    protected abstract View getHeaderView( ListSection section, int sectionnum, View convertView, ViewGroup parent );
}
