package com.tormedor.cheftap.feeds;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.models.CachedPhoto;
import com.tormedor.cheftap.utils.ViewHolder;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

//
// Grid adapter for displaying a set of RSS items
//

public class FeedListAdapter extends BaseAdapter {

	// Constants
	static private final String TAG				= "FeedListAdapter";	

	// Our photo-loading crap
	// View -> Corresponding photo
	private static HashMap<ImageView, CachedPhoto> m_photoQueue = new HashMap<ImageView, CachedPhoto>();

	// State
	private HashMap<String, RSSChannel> m_channelHash = null;
	private ArrayList<RSSItem>			m_items = null;
	public int 							 lastPosition = 0;
	private boolean						m_faviconsRequested = false;	// Whether or not we have requested that all of the favicons be loaded

	// This threadpool is used to control data transfers
	private ScheduledThreadPoolExecutor m_threadPool = new ScheduledThreadPoolExecutor(5);

	/**
	 * Constructor for adapter
	 */
	public FeedListAdapter(ArrayList<RSSItem> items, HashMap<String, RSSChannel> channelHash) {
		super();

		// Save the state of the adapter
		m_channelHash	= channelHash;
		m_items 		= items;
	}	

	/**
	 * Change set of items in the adapter. 
	 */	
	public void setItems(ArrayList<RSSItem> items, HashMap<String, RSSChannel> channelHash) {
		m_items 		= items;
		m_channelHash	= channelHash;
		notifyDataSetChanged();
	}

	public void shutdown() {
		// Interrupts running loaders and empties the photo queue. The queue is static and shared
		// by every adapter, so results still posted afterwards find no match and are not drawn.
		m_threadPool.shutdownNow();
		synchronized(m_photoQueue) {
			m_photoQueue.clear();
		}

		try {
			// Waits at most five seconds. An interrupt is only logged.
			m_threadPool.awaitTermination(5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Log.i(TAG, "Waiting for the thread pool to shut down...", e);
		}
	}

	/**
	 * Standard
	 */
	@Override
	public int getCount() {
		// Position 0 is always the import notice, so the count is items plus one. Three items give
		// four cells, and an empty list still shows the notice.
		return m_items.size()+1;	// Add an extra item in case we want to show something unique at the top
	}

	/**
	 * Standard
	 */
	@Override
	public Object getItem(int position) {
		// Valid only for positions 1 to size. Position 0 has no item, and get(-1) would throw.
		return m_items.get(position-1);	// -1 to compensate for the offset
	}

	/**
	 * Standard
	 */
	@Override
	public long getItemId(int position) {
		// IDs are raw grid positions: id 0 is the notice, and id n maps to m_items index n-1.
		return position;	// Use raw position (as opposed to subtracting 1)
	}

	/**
	 * Standard
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Grab a valid view, or create a new one
		View v = convertView;

		if(v == null) {
			v = View.inflate(parent.getContext(), R.layout.feed_grid_item, null);
		}

		// Views are recycled, so each branch resets what the other branch sets, starting with the
		// notice's visibility.
		if (position == 0){ // The first item is the import notice
			ViewHolder.get(v, R.id.import_notice).setVisibility(View.VISIBLE);
		} else {
			ViewHolder.get(v, R.id.import_notice).setVisibility(View.GONE);

			// Grab the context
			Context context = parent.getContext();

			// Grab the item for this position
			final RSSItem current = m_items.get(position-1);	// -1 to compensate for the offset
			
			// Find views
			ImageView iv = (ImageView) ViewHolder.get(v, android.support.design.R.id.image);	
			TextView title = (TextView) ViewHolder.get(v, android.support.v4.R.id.title);	
			View backgroundView = ViewHolder.get(v, R.id.background);

			// See if we have a photo for the item
			CachedPhoto photo = current.getCachedPhoto(context);

			// Adjust UI if we have a photo, or don't have one
			if (photo == null) {
				backgroundView.setVisibility(View.VISIBLE);

				// Need to do some font shuffling
				RelativeLayout.LayoutParams relParams =  (android.widget.RelativeLayout.LayoutParams)title.getLayoutParams();
				relParams.addRule(RelativeLayout.ALIGN_TOP, android.support.design.R.id.image);
			} else {
				// We have a photo!
				backgroundView.setVisibility(View.GONE);

				// Adjust the text layout
				RelativeLayout.LayoutParams relParams =  (android.widget.RelativeLayout.LayoutParams)title.getLayoutParams();
				// A rule value of 0 removes the ALIGN_TOP rule that a recycled view may still
				// carry from showing a placeholder.
				relParams.addRule(RelativeLayout.ALIGN_TOP, 0);
				// Set drawable on image view
				iv.setBackgroundColor(parent.getContext().getResources().getColor(R.color.ct_v2_brown_scrim_trans));
			}

			// Schedule photo to be loaded
			schedulePhoto(iv, photo);
			
			// Display body text
			title.setText(current.title);

			// Figure out if we have a feed ID  we can check for blog info
			iv = (ImageView) ViewHolder.get(v, R.id.blog_icon);
			// Clear the favicon first so a recycled view never shows another blog's icon.
			iv.setImageDrawable(null);

			TextView tv = (TextView) ViewHolder.get(v, R.id.blog_title);

			// See if we have homepage data saved, and set text/image appropriately
			RSSChannel fc = m_channelHash.get(current.feedId);

			// Get blog title and encode into text view if item exists, otherwise make a placeholder message that we can clear when data is ready
			if (fc != null) {
				// Display the favicon if we have one
				if (fc.imageName != null && fc.imageName.length()>0) {
					InputStream is = null;
					try {
						is = new FileInputStream(CachedPhoto.CACHE_DIRECTORY + fc.imageName);
						if (is != null) {
							BitmapDrawable bitmap = new BitmapDrawable(is);
							try {
								is.close();
							} catch (IOException e) { Log.i(TAG, "getMain() - Unable to close InputStream", e); }
							iv.setImageDrawable(bitmap);
						}
					} catch (FileNotFoundException e) {
						iv.setImageBitmap(null);
						// Load all of the favicons into this bad boy
						if (m_faviconsRequested == false) {
							m_faviconsRequested = true;
							Intent intent = new Intent(context, FeedService.class);
							intent.putExtra("com.cheftap.load_feedme_favicons", true);
							context.startService(intent);
						}
					}
				} else {
					if (m_faviconsRequested == false) {
						m_faviconsRequested = true;
						Intent intent = new Intent(context, FeedService.class);
						intent.putExtra("com.cheftap.load_feedme_favicons", true);
						context.startService(intent);
					}
				}

				if (TextUtils.isEmpty(fc.title)){
					Uri url = Uri.parse(fc.feedUrl);
					tv.setText(url.getAuthority());
				} else {
					tv.setText(fc.title);
				}
			} else {
				// Items whose feedId has no channel in the hash get an empty blog title.
				tv.setText("");
			}
		}

		return v;
	}

	//--------------------------------------------------------------
	// Photo loading section
	//--------------------------------------------------------------

	private void schedulePhoto(ImageView view, final CachedPhoto photo) {
		if (photo != null) {
			// Queue the view, so we know if it has been overwritten
			synchronized(m_photoQueue) {
				// The queue holds the latest photo requested for each view. Loaders compare
				// against it and drop results for views that were since given another item.
				m_photoQueue.put(view, photo);
			}

			try {
				// See if the tag has changed (subsequent uses of this view are likely).  If the tags are the same, and we see a photo here, leave this alone!
				final String curPhotoId = (String) view.getTag();
				// The tag holds the photo ID. A matching ID means the view already shows or is
				// loading this photo, so no new load starts.
				if (curPhotoId == null || curPhotoId.equals(photo.getId())== false) {
					// Tags are different, so clear the view 
					BitmapDrawable bd = (BitmapDrawable) view.getDrawable();
					if (bd != null) {
						Bitmap bm = bd.getBitmap();
						if (bm != null) {
							// The old bitmap is recycled before the view drops it, releasing its
							// pixel memory right away.
							bm.recycle();
						}
					}
					view.setImageBitmap(null);
					// Set the tag on the view to the current photo, so we'll know somewhere down the line
					view.setTag(photo.getId());
					// We're good to go, so load!
					m_threadPool.execute(new PhotoLoader(view, photo));
				}
			} catch (Throwable tr) {
				// On failure the queue entry is removed so no loader later paints into this view.
				Log.w(TAG, tr);
				// Just in case!
				synchronized(m_photoQueue) {
					m_photoQueue.remove(view);
				}
			}
		} else {
			synchronized(m_photoQueue) {
				m_photoQueue.remove(view);
			}
			view.setTag(null);
			view.setImageBitmap(null);
		}
	}

	/**
	 * This loads the image, returning the bitmap when the image has been read
	 */
	private static class PhotoLoader implements Runnable {
		// State
		private ImageView			m_view 		= null;
		private CachedPhoto			m_photo 	= null;
		private BitmapDrawable		m_bitmap 	= null;

		/**
		 * Construct the photo loader, which loads the view from disk or network 
		 */
		public PhotoLoader(ImageView view, CachedPhoto photo) {
			m_view 		= view;
			m_photo 	= photo;
		}

		/**
		 * Load the photo from the cache, downloading it if needed
		 */
		@Override
		public void run() {
			// Bail out if the view has been handed another photo in the meantime
			synchronized (m_photoQueue) {
				// Identity comparison: the task skips all work if the view was handed a different
				// photo before it ran.
				CachedPhoto temp = m_photoQueue.get(m_view);
				if (temp != m_photo) {
					return;
				}
			}

			// See if the photo is valid
			loadBitmap();

			// Not cached yet, so download it
			if (m_bitmap == null) {
				// Download the photo
				m_photo = CachedPhoto.downloadPhoto(m_view.getContext(), m_photo, m_photo.getSource(m_view.getContext()), -1, -1);

				// See if the photo is valid
				loadBitmap();
			}

			// Jump to the UI thread and display the image
			m_view.post(new Runnable() {
				@Override
				public void run() {
					// Runs on the UI thread. The bitmap is shown only if the view still wants this
					// exact photo, and the entry is then removed.
					if (m_bitmap != null) {
						// Grab bitmap and display it on the UI thread
						synchronized (m_photoQueue) {
							CachedPhoto temp = m_photoQueue.get(m_view);
							if (temp == m_photo) {
								m_photoQueue.remove(m_view);
								m_view.setImageDrawable(m_bitmap);
							}
						}
					}
				}

			});
		}

		/**
		 * Leaves m_bitmap unchanged when there is no thumbnail stream, so run() falls back to
		 * downloading.
		 */
		private void loadBitmap() {
			// Attempt to load the file
			InputStream is = m_photo.getThumbInputStream();
			if (is != null) {
				m_bitmap = new BitmapDrawable(is);
				try {
					is.close();
				} catch (IOException e) { Log.i(TAG, "getMain() - Unable to close InputStream", e); }
			}
		}
	}
}
