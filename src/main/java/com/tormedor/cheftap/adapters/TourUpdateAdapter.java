/*
 * Builds the pages of an update tour from parallel resource arrays: one page per title plus a
 * fixed closing page. Each title page is inflated fresh, with its second, third and footer slots
 * hidden. Its title is sized from a boolean array, and its first text and image are shown only
 * when present. The closing page is inflated once in the constructor and carries a link that opens
 * a video through an ACTION_VIEW intent.
 */
package com.tormedor.cheftap.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.utils.ViewHolder;

public class TourUpdateAdapter extends BaseAdapter {
	private Context m_context;
	private String[] m_titles;
	/**
	 * One boolean per title; true selects the large text style.
	 */
	private TypedArray m_titleLarge;
	private String[] m_firstText;
	private TypedArray m_firstImage;
	private View m_lastPage = null;
	
	public TourUpdateAdapter(Context context) {
		m_context = context;
		Resources r = context.getResources();
		
		m_titles = r.getStringArray(R.array.tour_update_title);
		m_titleLarge = r.obtainTypedArray(R.array.tour_update_title_size);

		m_firstText = r.getStringArray(R.array.tour_update_first_text);
		// Indexed by page position like the title array, so each of these arrays needs an entry
		// for every title.
		m_firstImage = r.obtainTypedArray(R.array.tour_update_first_image);
		
		m_lastPage = View.inflate(context, R.layout.tour_update_last, null);
		TextView link = (TextView) m_lastPage.findViewById(R.id.tour_video_whats_new);
		link.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse("http://www.youtube.com/watch?v=duso9TPPVgA");
				m_context.startActivity(new Intent(Intent.ACTION_VIEW, uri));}
			});
	}

	@Override
	public int getCount() {
		// With four titles there are five pages, and position 4 is the closing page.
		return m_titles.length + 1;
	}

	@Override
	public Object getItem(int position) {
		// Pages are built in getView, so no item object is exposed.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		
		if (position == m_titles.length) {
			// The same closing view instance is returned each time it is requested.
			view = m_lastPage;
		} else {
			// convertView is ignored, so each title page is a fresh inflation.
			view = View.inflate(parent.getContext(), R.layout.tour_item, null);
			
			TextView text = (TextView) ViewHolder.get(view, R.id.second_text);
			text.setVisibility(View.GONE);
			ImageView imageView = (ImageView) ViewHolder.get(view, R.id.second_image);
			imageView.setVisibility(View.GONE);
			
			text = (TextView) ViewHolder.get(view, R.id.third_text);
			text.setVisibility(View.GONE);
			imageView = (ImageView) ViewHolder.get(view, R.id.third_image);
			imageView.setVisibility(View.GONE);
			
			text = (TextView) ViewHolder.get(view, R.id.footer_text);
			text.setVisibility(View.GONE);
			
			String string = m_titles[position];
			TextView tView = (TextView) ViewHolder.get(view, R.id.title);
			tView.setText(string);
			// A missing entry reads as false and gets the medium style.
			if (m_titleLarge.getBoolean(position, false) ) {
				tView.setTextAppearance(parent.getContext(), android.R.style.TextAppearance_Large);
			} else {
				tView.setTextAppearance(parent.getContext(), android.R.style.TextAppearance_Medium);
			}
			
			int resId;
			string = m_firstText[position];
			tView = (TextView) ViewHolder.get(view, R.id.first_text);
			// An empty string hides the first text view.
			if (string.length() > 0) {
				tView.setText(string);
				tView.setVisibility(View.VISIBLE);
			} else {
				tView.setVisibility(View.GONE);
			}
			imageView = (ImageView) ViewHolder.get(view, R.id.first_image);
			// getResourceId returns the default 0 when the entry is not a resource, which hides
			// the image.
			resId = m_firstImage.getResourceId(position, 0);
			if (resId != 0) {
				imageView.setImageDrawable(m_firstImage.getDrawable(position));
				imageView.setVisibility(View.VISIBLE);
			} else {
				imageView.setVisibility(View.GONE);
			}
		}
		
		return view;
	}

}
