/*
 * Loads photo bitmaps through Glide or by decoding a stream directly, and keeps copies in a
 * process-wide LruCache keyed by path plus requested size, handing out RoundedBitmapDrawables. The
 * public getThumbnail and getMain refuse to run on the UI thread; they check the cache through
 * get, load on a miss, then store a copy through put. loadPhoto is the UI-side entry point: it
 * shows a cache hit at once, otherwise clears the view, records the view's requested source in a
 * shared map and hands the work to a single background thread. The result is applied on the main
 * thread only if the view still wants that source.
 */
package com.tormedor.cheftap.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.RequestOptions;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.models.Photo;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Photo cache for loading Photos from files.
 */
public class PhotoCache {
	private static final String LOG_TAG = PhotoCache.class.getName();

	// --------------------------------------------------------------------
	// Android specific LruCache cache version.
	private static final LruCache<String, Bitmap> m_lruCache;
	static {
		// Capacity is counted in kilobytes to match sizeOf; for example a 256 MB heap limit gives
		// 262144 KB, and 30% of that is 78643 KB.
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

		// 30% of the available memory will be the size of the cache.
		final int cacheSize = (int) (maxMemory * 0.3);

		m_lruCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// The cache size will be measured in kilobytes rather than
				// number of items.
				return bitmap.getByteCount() / 1024;
			}
		};
	}
	
    /**
     * Returns a drawable over a mutable copy of the cached bitmap, or null on a miss; the key is
     * the filename with the size appended, so "a.jpg" at size 200 looks up "a.jpg200".
     */
    private static RoundedBitmapDrawable get(Context context, String filename, int size) {
		RoundedBitmapDrawable result = null;
		synchronized (m_lruCache) {
			final Bitmap bitmap = m_lruCache.get(filename + size);
			if (bitmap != null) {
				result = RoundedBitmapDrawableFactory
						.create(context.getApplicationContext().getResources(), bitmap.copy(bitmap.getConfig(), true));
				// Integer.MIN_VALUE is the size getMainRaw uses for its entries.
				if (size != Integer.MIN_VALUE) {
					// Don't round raw images.
					result.setCornerRadius(GraphicsUtils.dp2pixels(context, 8));
				}
			}
		}
		return result;
	}

	/**
	 * Stores an immutable copy, so later changes to the caller's bitmap do not reach the cache; a
	 * null bitmap or empty filename is ignored, and a failure while copying or inserting is only
	 * logged.
	 */
	private static void put(final String filename, final int size, final Bitmap bitmap) {
		if (bitmap != null && !TextUtils.isEmpty(filename)) {
			synchronized (m_lruCache) {
				// Put and copy must be in a synchronized block.
				try {
					m_lruCache.put(filename + size, bitmap.copy(bitmap.getConfig(), false));
				} catch (final Throwable t) {
					Log.w(LOG_TAG, "Unable to cache photo.", t);
				}
			}
		}
	}
	// --------------------------------------------------------------------


	/* --------------------------------------------------------------------
	 * Below contains the interface functions.
	 */
	public static RoundedBitmapDrawable getThumbnail(final Context context, final Photo photo, int size) {
		// The loading path blocks on Glide's future, so calls from the main looper thread are
		// rejected.
		if (isUIThread()) {
			throw new IllegalStateException("The method getThumbnail must be called on a background thread!");
		}
		return getThumbnail(context, photo.getThumbPath(context), photo, size);
	}

	private static RoundedBitmapDrawable getThumbnail(final Context context, final String filename,
											 final Photo photo, int size) {
		RoundedBitmapDrawable result = get(context, filename, size);

		// On a miss one load is tried; any failure leaves result null, so the placeholder is
		// returned instead.
		if (result == null || result.getBitmap() == null) {
			try {
				// Locking on the Glide singleton lets only one thumbnail or main load run at a
				// time across all threads.
				synchronized(Glide.get(context)) {
					// The results of these two checks are discarded; only their effects inside
					// Photo, if any, matter here.
					photo.thumbExists(context);
					photo.mainExists(context);

					final FutureTarget<Bitmap> futureTarget = Glide.with(context)
							.asBitmap()
							.load(photo.getThumbPath(context))
							.apply(RequestOptions.fitCenterTransform())
							.submit(size, size);

					try {
						// This is to ensure that the thumbnail has been fully loaded.
						final Bitmap bitmap = futureTarget.get();
						if (bitmap != null) {
							put(filename, size, bitmap);
							result = RoundedBitmapDrawableFactory
									.create(context.getApplicationContext().getResources(), bitmap.copy(bitmap.getConfig(), true));
							result.setCornerRadius(GraphicsUtils.dp2pixels(context, 8));
						}
					} finally {
						// Releases the request once the bitmap has been copied.
						Glide.with(context).clear(futureTarget);
					}
				}
			} catch (final OutOfMemoryError e) {
				// After running out of memory the load is abandoned: a collection is requested and
				// the thread pauses 500 ms before falling through to the placeholder.
				Log.w(LOG_TAG, "Unable to load " + photo.getThumbPath(context) + " - " + e.getMessage());
				System.gc();
				try {
					Thread.sleep(500);
				} catch (InterruptedException e1) {
				}
			} catch (final Throwable t) {
				// To make sure that no error ever causes the whole thing to be killed.
			}
		}

		// Return placeholder if we can't load image
		if (result == null) {
			result = Photo.getPlaceholderThumb(context);
		}
		return result;
	}

    public static RoundedBitmapDrawable getMain(final Context context, final Photo photo, int size) {
		if (isUIThread()) {
			throw new IllegalStateException("The method getMain must be called on a background thread!");
		}
		return getMain(context, photo.getPath(context), photo, size);
	}

	private static RoundedBitmapDrawable getMain(final Context context, final String filename,
												 final Photo photo, int size) {
		RoundedBitmapDrawable result = get(context, filename, size);

		if (result == null) {
			// Up to eleven attempts, with i running from 0 through 10, stopping at the first one
			// that produces a drawable; unlike getThumbnail there is no placeholder, so null comes
			// back if all attempts fail.
			for (int i = 0; i <= 10; i++) {
				try {
					synchronized(Glide.get(context)) {
						photo.thumbExists(context);
						photo.mainExists(context);

						// Unlike the thumbnail path, no fit-center transform is requested.
						final FutureTarget<Bitmap> futureTarget = Glide.with(context)
								.asBitmap()
								.load(photo.getPath(context))
								.submit(size, size);

						try {
							// This is to ensure that the photo has been fully loaded.
							final Bitmap bitmap = futureTarget.get();
							if (bitmap != null) {
								put(filename, size, bitmap);
								result = RoundedBitmapDrawableFactory.create(context.getApplicationContext().getResources(), bitmap.copy(bitmap.getConfig(), true));
								if (size != Integer.MIN_VALUE) {
									// Don't round raw images.
									result.setCornerRadius(GraphicsUtils.dp2pixels(context, 8));
								}
							}
						} finally {
							Glide.with(context).clear(futureTarget);
						}
					}
				} catch (final OutOfMemoryError e) {
					Log.w(LOG_TAG, "Unable to load " + photo.getPath(context) + " - " + e.getMessage());
					System.gc();
					try {
						Thread.sleep(500);
					} catch (InterruptedException e1) {
					}
				} catch (final Throwable t) {
					// To make sure that no error ever causes the whole thing to be killed.
				}

				if (result != null) {
					break;
				}
			}
		}

		return result;
	}

    // --------------------------------------------------------------------

    /** Use Dangerously */
    public static RoundedBitmapDrawable getMainRaw(final Context context, final Photo photo) {
		// Decodes the full image straight from the Photo's stream on the calling thread, with no
		// UI-thread guard, and caches it under the size Integer.MIN_VALUE, which get treats as
		// unrounded.
		photo.thumbExists(context);
		photo.mainExists(context);

		RoundedBitmapDrawable result = get(context, photo.getPath(context), Integer.MIN_VALUE);

		if (result == null) {
			try {
				final InputStream inputStream = photo.getInputStream(context);
				if (inputStream != null) {
					try {
						final Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
						if (bitmap != null) {
							put(photo.getPath(context), Integer.MIN_VALUE, bitmap);
						}
						result = RoundedBitmapDrawableFactory.create(context.getApplicationContext().getResources(), bitmap);
					} finally {
						if (inputStream != null) {
							inputStream.close();
						}
					}
				}
			} catch (final IOException e) {
				Log.e(LOG_TAG, "Unable to load photo", e);
			}
		}
		return result;
	}

    // --------------------------------------------------------------------
	///////////////////// BACKGROUND PHOTO LOADING /////////////////////////
	// --------------------------------------------------------------------

	public interface PhotoSource {
		/**
		 * loadPhoto uses getPhoto only to find the thumbnail path for the cache lookup, and calls
		 * getThumbnailDrawable on the background thread when that lookup misses.
		 */
		Photo getPhoto(Context context);
		RoundedBitmapDrawable getThumbnailDrawable(Context context, int size);
	}

	/**
	 * Maps each ImageView to the source most recently requested for it; a later request replaces
	 * the entry, which lets stale results be dropped. All access is synchronized on the map.
	 */
	private static final HashMap<ImageView, PhotoSource> m_photoQueue = new HashMap<>();
	/**
	 * A single worker thread, so queued loads run one at a time in submission order.
	 */
	private static final ExecutorService m_executor = Executors.newSingleThreadExecutor();

	public static void loadPhoto(final Context context, final PhotoSource photoSrc, int size,
	                             final ImageView imageView, @Nullable final Runnable onLoadComplete) {
		final Photo photo = photoSrc.getPhoto(context);

		// Only the thumbnail path is checked, at the requested size; a null Photo always takes the
		// background path.
		RoundedBitmapDrawable thumbnail = (photo != null) ? get(context, photo.getThumbPath(context), size) : null;
		if (thumbnail != null) {
			imageView.setImageDrawable(thumbnail);
			if (onLoadComplete != null) {
				onLoadComplete.run();
			}
			synchronized (m_photoQueue) {
				// Removing the entry makes any load still running for this view discard its
				// result.
				m_photoQueue.remove(imageView);
			}
		} else {
			// Clearing first keeps the view from showing its previous image while the load runs.
			imageView.setImageDrawable(null);

			synchronized (m_photoQueue) {
				m_photoQueue.put(imageView, photoSrc);
			}

			m_executor.submit(() -> {
				// Load the drawable off the UI thread.
				RoundedBitmapDrawable loadedThumbnail = photoSrc.getThumbnailDrawable(context, size);

				new Handler(Looper.getMainLooper()).post(() -> {
					// Apply on the UI thread, but only if the view still wants this source.
					synchronized (m_photoQueue) {
						PhotoSource currentPhotoSrc = m_photoQueue.get(imageView);
						// Identity comparison: if loadPhoto was called again for this view with
						// another source, or a cache hit removed the entry, the stale drawable is
						// not applied and the callback does not run.
						if (currentPhotoSrc == photoSrc) {
							m_photoQueue.remove(imageView);
							imageView.setImageDrawable(loadedThumbnail);

							if (onLoadComplete != null) {
								onLoadComplete.run();
							}
						}
					}
				});
			});
		}
	}

	// Whether the caller is on the UI thread.
	public static boolean isUIThread() {
		// True when the current thread is the main looper's thread.
		return (Looper.getMainLooper().getThread() == Thread.currentThread());
	}
}
