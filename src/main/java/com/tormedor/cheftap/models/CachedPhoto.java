package com.tormedor.cheftap.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tormedor.cheftap.http.okhttpinterceptors.UserAgentInterceptor;
import com.tormedor.cheftap.logging.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The photo of a feed item, kept as a thumbnail in the feed cache folder. The id names the file,
 * and the source is the address the photo is downloaded from.
 */
public class CachedPhoto
{
	private static final String LOG_TAG = "CachedPhoto";

	/** Thumbnails fit in this many pixels each way unless downloadPhoto is given a size. */
	private static final int THUMB_SIZE = 150;

	/**
	 * The feed cache folder, ending in a slash. It is set, and made, by the first CachedPhoto
	 * built, so it is null until then.
	 */
	public static String CACHE_DIRECTORY = null;

	private final String m_id;
	private final String m_source;

	public CachedPhoto(Context context, String id, String source)
	{
		m_id = id;
		m_source = source;
		if (CACHE_DIRECTORY == null)
		{
			File dir = new File(context.getCacheDir(), "feeds");
			if (!dir.isDirectory() && !dir.mkdirs())
			{
				Log.w(LOG_TAG, "Unable to make the feed cache folder " + dir);
			}
			CACHE_DIRECTORY = dir.getAbsolutePath() + "/";
		}
	}

	public String getId()
	{
		return m_id;
	}

	public String getSource(Context context)
	{
		return m_source;
	}

	/**
	 * The caller closes the stream.
	 *
	 * @return the cached thumbnail, or null when it has not been downloaded.
	 */
	public InputStream getThumbInputStream()
	{
		try
		{
			return new FileInputStream(getThumbPath());
		}
		catch (FileNotFoundException e)
		{
			return null;
		}
	}

	public InputStream getThumbInputStream(Context context)
	{
		return getThumbInputStream();
	}

	/**
	 * Downloads the source and caches it as the photo's thumbnail, shrunk to fit width x height
	 * (or the thumbnail size when either is not positive). Blocks on the network. A failure is
	 * logged and leaves no thumbnail.
	 *
	 * @return the photo, whose getThumbInputStream then reads the thumbnail.
	 */
	public static CachedPhoto downloadPhoto(Context context, CachedPhoto photo, String source, int width, int height)
	{
		if (width <= 0 || height <= 0)
		{
			width = THUMB_SIZE;
			height = THUMB_SIZE;
		}
		File temp = null;
		try
		{
			OkHttpClient client = new OkHttpClient.Builder()
					.addNetworkInterceptor(new UserAgentInterceptor("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.124 Safari/537.36"))
					.readTimeout(15000L, TimeUnit.MILLISECONDS)
					.build();
			Response response = client.newCall(new Request.Builder().url(source).get().build()).execute();
			if (!response.isSuccessful() || response.body() == null)
			{
				Log.w(LOG_TAG, "Error " + response.code() + " while retrieving " + source);
				response.close();
				return photo;
			}
			try
			{
				temp = File.createTempFile("cheftap", null, context.getCacheDir());
				FileOutputStream out = new FileOutputStream(temp);
				try
				{
					out.write(response.body().bytes());
				}
				finally
				{
					out.close();
				}
			}
			finally
			{
				response.close();
			}

			// Decode at the largest power-of-two reduction that still covers the thumbnail.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(temp.getAbsolutePath(), options);
			int sample = 1;
			while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height)
			{
				sample *= 2;
			}
			options = new BitmapFactory.Options();
			options.inSampleSize = sample;
			Bitmap bitmap = BitmapFactory.decodeFile(temp.getAbsolutePath(), options);
			if (bitmap == null)
			{
				Log.w(LOG_TAG, "Unable to decode the photo at " + source);
				return photo;
			}
			float scale = Math.min(1f, Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight()));
			Bitmap thumb = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
					Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
			FileOutputStream thumbOut = new FileOutputStream(photo.getThumbPath());
			thumb.compress(Bitmap.CompressFormat.PNG, 100, thumbOut);
			thumbOut.close();
			if (thumb != bitmap)
			{
				thumb.recycle();
			}
			bitmap.recycle();
		}
		catch (Throwable t)
		{
			Log.e(LOG_TAG, "Unable to download the photo at " + source, t);
		}
		finally
		{
			if (temp != null && !temp.delete())
			{
				Log.w(LOG_TAG, "Unable to delete the temp photo file.");
			}
		}
		return photo;
	}

	private String getThumbPath()
	{
		return CACHE_DIRECTORY + m_id + "_thumb.png";
	}
}
