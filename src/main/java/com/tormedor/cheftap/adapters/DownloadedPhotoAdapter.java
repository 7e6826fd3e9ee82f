/*
 * Supplies a gallery with one ImageView per candidate image URL and fetches each image through an
 * ImageDownloader, which calls back into useImage when a bitmap arrives. Images under 119 pixels
 * in either dimension are rejected: their URL is dropped from the list and the same view is
 * pointed at whatever URL now sits at its position. Every access to the URL list is synchronized
 * on that list. The listener hears startDownload whenever a download call returns false, and
 * doneDownloading when the downloader reports it.
 */
package com.tormedor.cheftap.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.tormedor.cheftap.http.ImageDownloadListener;
import com.tormedor.cheftap.http.ImageDownloader;
import com.tormedor.cheftap.logging.Log;

public class DownloadedPhotoAdapter extends BaseAdapter implements ImageDownloadListener
{
	private final static String LOG_TAG = DownloadedPhotoAdapter.class.getName();
	/**
	 * Holds the caller's list object itself, so removals made here change that list; it also
	 * serves as the lock for every method.
	 */
	private final java.util.ArrayList<String> m_urls;
	private final ImageDownloader m_downloader;
	private final DownloadActivityListener m_listener;

	public interface DownloadActivityListener
	{
		public void startDownload();
		public void doneDownloading();
	}

	public DownloadedPhotoAdapter(final Context context, final java.util.ArrayList<String> candidateURLs, final DownloadActivityListener listener)
	{
		super();

		m_urls = candidateURLs;
		m_downloader = new ImageDownloader(context, this);
		m_listener = listener;
	}

	/**
	 * Clamps an out-of-range position to the nearest end before the cache lookup: with three URLs,
	 * position 5 reads index 2 and -1 reads index 0. Returns null when the list is empty.
	 */
	public BitmapDrawable getBitmap(int position)
	{
		synchronized (m_urls)
		{
			if (m_urls.size() == 0)
				return null;

			if (position >= m_urls.size())
				position = m_urls.size() - 1;
			else if (position < 0)
				position = 0;

			String nextURL = m_urls.get(position);
			return m_downloader.getBitmapFromCache(nextURL);
		}
	}

	public String getURL(int position)
	{
		synchronized (m_urls)
		{
			if (position >= m_urls.size())
				position = m_urls.size() - 1;
			else if (position < 0)
				position = 0;

			return m_urls.get(position);
		}
	}

	/**
	 * Any failure, such as an index outside the list, is logged rather than thrown, and the view
	 * is refreshed only after a successful removal.
	 */
	public void remove(int idx)
	{
		synchronized (m_urls)
		{
			try
			{
				m_urls.remove(idx);
				notifyDataSetChanged();
			} catch (Throwable e)
			{
				Log.e(LOG_TAG, "Unable to remove a URL", e);
			}
		}
	}

	@Override
	public int getCount()
	{
		synchronized (m_urls)
		{
			return m_urls.size();
		}
	}

	@Override
	public Object getItem(int position)
	{
		synchronized (m_urls)
		{
			return m_urls.get(position);
		}
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent)
	{
		synchronized (m_urls)
		{
			ImageView iv = (ImageView) convertView;

			// If this is a reused imageview that already has a bitmap loaded, then
			// recycle it unless the downloader cache still holds it.
			if (iv == null)
			{
				iv = new ImageView(parent.getContext());
				iv.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
				iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
				iv.setPadding(0, 0, 0, 0);
			}
			else
			{
				final BitmapDrawable oldDraw1 = (BitmapDrawable) iv.getDrawable();
				if (oldDraw1 != null)
				{
					Bitmap oldImage = oldDraw1.getBitmap();
					// isCached checks every URL's cache entry for this exact bitmap object, so a
					// bitmap the cache still holds is never recycled here.
					if (oldImage != null && !isCached(oldImage))
					{
						oldImage.recycle();
					}
				}
			}

			try
			{
				Log.i(LOG_TAG, "Position " + position + " initially attempting to load: " + m_urls.get(position));
				// The tag records the position so useImage can tell which list slot to retry in
				// this view after rejecting an image.
				iv.setTag(position);
				boolean bCacheResult = m_downloader.download(m_urls.get(position), iv);

				if (!bCacheResult)
					m_listener.startDownload();

			} catch (Throwable e)
			{
				Log.e(LOG_TAG, "Unable to get the next URL", e);
			}

			return iv;
		}
	}

	/**
	 * False means don't use the image, so load the next one
	 */
	@Override
	public synchronized boolean useImage(final String sURL, final BitmapDrawable bitmap, final ImageView view)
	{
		boolean bUseImage;
		synchronized (m_urls)
		{
			// Only a bitmap at least 119 pixels high and wide is accepted; a null or smaller one
			// drops its URL and starts a retry.
			if (bitmap != null && bitmap.getBitmap() != null && bitmap.getBitmap().getHeight() >= 119 && bitmap.getBitmap().getWidth() >= 119)
			{
				bUseImage = true;
			}
			else
			{
				bUseImage = false;

				try
				{
					for (String nextURL : m_urls)
					{
						if (nextURL != null)
						{
							if (nextURL.equals(sURL))
							{
								// Removing shifts later URLs down by one, so the view's own
								// position now names the next candidate: with [a, b, c] and b
								// rejected at position 1, the list becomes [a, c] and position 1
								// loads c. The break ends the loop right after the list has
								// changed.
								m_urls.remove(nextURL);
								notifyDataSetChanged();
								break;
							}
						}
					}
				}
				catch(Throwable e){}

				if (view != null)
				{
					int position = (Integer)view.getTag();

					// If the rejected URL was the last one, its old position now equals the size
					// and is moved back to the final index.
					if (position >= m_urls.size())
					{
						Log.i(LOG_TAG, "*****Resetting the position to the end of the URL list******");
						position = m_urls.size() - 1;
					}
					else if (position < 0)
						position  = 0;

					if (bitmap != null && bitmap.getBitmap() != null)
					{
						bitmap.getBitmap();
						// The rejected bitmap is recycled because it will not be shown.
						bitmap.getBitmap().recycle();
					}

					if (position < m_urls.size())
					{
						try
						{
							String nextURL = m_urls.get(position);
							Log.e(LOG_TAG, "Position " + position + " loading: " + nextURL);

							boolean bCacheResult = m_downloader.download(nextURL, view);
							if (!bCacheResult)
							{
								m_listener.startDownload();
							}

						} catch (Throwable e)
						{
							Log.e(LOG_TAG, "Error tryoing to load the next URL. " + e.getMessage());
						}

					}
				}
			}
		}

		return bUseImage;
	}

	@Override
	public void doneDownloading()
	{
		m_listener.doneDownloading();
	}

	/**
	 * Compares by object identity, so only the very bitmap held in the downloader cache counts,
	 * not an equal copy.
	 */
	private boolean isCached(final Bitmap image)
	{
		synchronized (m_urls)
		{
			for (String url : m_urls)
			{
				BitmapDrawable cached = m_downloader.getBitmapFromCache(url);
				if (cached != null && cached.getBitmap() == image)
					return true;
			}
			return false;
		}
	}

}
