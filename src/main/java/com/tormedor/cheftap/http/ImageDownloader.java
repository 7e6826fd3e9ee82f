package com.tormedor.cheftap.http;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.Toast;

import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.comms.NetworkManager;
import com.tormedor.cheftap.http.okhttpinterceptors.CookieInterceptor;
import com.tormedor.cheftap.http.okhttpinterceptors.UserAgentInterceptor;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.models.Photo;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.concurrent.Semaphore;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Binds web images to ImageViews. It keeps a URL-to-file map and an on-disk cache named by the MD5
 * of each URL.
 */
public class ImageDownloader {

    private static final String LOG_TAG = ImageDownloader.class.getName();

    /**
     * Maps a URL to its cached file path, or to "rejected" once the listener has declined it.
     * Every access synchronizes on this map.
     */
    private final HashMap<String, String> m_files = new HashMap<>(1000);
    /**
     * Fair semaphore with four permits. A permit is taken in doInBackground and given back in
     * onPostExecute, or in onCancelled for a cancelled task.
     */
    private final Semaphore m_availableDownloads = new Semaphore(4, true);
    private final Context m_context;

    private final ImageDownloadListener m_listener;
    /**
     * Only the first image this instance binds shows the toast.
     */
    private boolean m_firstImage = true;
    private NetworkManager m_networkManager = null;

    public ImageDownloader(Context context, ImageDownloadListener listener) {
        super();
        m_listener = listener;
        m_context = context;
        m_networkManager = new NetworkManager(context);
    }

    /**
     * Download the specified image from the Internet and binds it to the
     * provided ImageView. The binding is immediate if the image is found in the
     * cache and will be done asynchronously otherwise. A null bitmap will be
     * associated to the ImageView if an error occurs.
     *
     * @param strUrl The URL of the image to download.
     * @param imageView    The ImageView to bind the downloaded image to.
     */
    public boolean download(String strUrl, ImageView imageView) {
        return download(strUrl, imageView, null);
    }

    /**
     * Download the specified image from the Internet and binds it to the
     * provided ImageView. The binding is immediate if the image is found in the
     * cache and will be done asynchronously otherwise. A null bitmap will be
     * associated to the ImageView if an error occurs.
     *
     * @param strUrl The URL of the image to download.
     * @param imageView    The ImageView to bind the downloaded image to.
     */
    public boolean download(String strUrl, ImageView imageView, String strCookie) {
        // A rejected URL is never fetched again, and this returns true as a cache hit does.
        if (isRejected(strUrl)) {
            Log.w(LOG_TAG, "Trying to reload a rejected web image!!!");
            return true;
        }

        boolean cacheHit = false;
        String strCachePath;
        synchronized (m_files) {
            strCachePath = m_files.get(strUrl);
        }
        // Returns true only for a cache hit or a rejected URL, and false when a download was
        // queued or skipped.
        if (null != strCachePath) {
            cacheHit = true;
            // The drawable is null if decoding ran out of memory twice.
            imageView.setImageDrawable(getBitmapFromCache(strUrl));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            forceDownload(strUrl, imageView, strCookie);
        }
        return cacheHit;
    }

    /*
     * Same as download but the cache is not used. The file is forcefully
     * downloaded from the specified url.
     */
    private void forceDownload(String strUrl, ImageView imageView, String strCookie) {
        // With no URL or no connection the view is cleared and nothing is queued.
        if (strUrl == null || !m_networkManager.isConnected()) {
            imageView.setImageDrawable(null);
            return;
        }

        // No new task starts while the view already has one for the same URL.
        if (cancelPotentialDownload(strUrl, imageView)) {
            try {

                BitmapDownloaderTask task = new BitmapDownloaderTask(this, imageView);
                // The placeholder holds the task so that a later call can find and cancel it
                // through the view.
                DownloadedDrawable downloadedDrawable = new DownloadedDrawable(
                        m_context, task);
                imageView.setImageDrawable(downloadedDrawable);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // SERIAL_EXECUTOR runs these tasks one at a time in submission order. The params
                // are the URL, then the cookie, which may be null.
                task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, strUrl, strCookie);
            } catch (Throwable e) {
                Log.e(LOG_TAG, "Unable to start the download for this image. " + e.getMessage());
            }
        }
    }

    /**
     * Returns true if the current download has been canceled or if there was no
     * download in progress on this image view. Returns false if the download in
     * progress deals with the same URL. The download is not stopped in that
     * case.
     */
    private static boolean cancelPotentialDownload(String strUrl, ImageView imageView) {
        // Null when the view shows anything but a placeholder, or when the task was collected.
        BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);

        if (bitmapDownloaderTask != null) {
            String bitmapUrl = bitmapDownloaderTask.url;
            // A task that has not yet read its URL still has url null and is cancelled as well.
            if (bitmapUrl == null || !bitmapUrl.equals(strUrl)) {
                bitmapDownloaderTask.cancel(true);
            } else {
                // The same URL is already being downloaded.
                return false;
            }
        }
        return true;
    }

    /**
     * Retrieves the download task associated with a particular ImageView. See
     * {@link #cancelPotentialDownload(String, ImageView)}.
     *
     * @param imageView The ImageView to examine.
     * @return The download task associated with the ImageView if available. or null if
     * none found.
     */
    private static BitmapDownloaderTask getBitmapDownloaderTask(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof DownloadedDrawable) {
                DownloadedDrawable downloadedDrawable = (DownloadedDrawable) drawable;
                return downloadedDrawable.getBitmapDownloaderTask();
            }
        }
        return null;
    }

    /**
     * The actual AsyncTask that will asynchronously download the image.
     */
    static class BitmapDownloaderTask extends AsyncTask<String, Void, BitmapDrawable> {

        private String url;
        private static final int IO_BUFFER_SIZE = 4 * 1024;
        private final WeakReference<ImageDownloader> m_imageDownloaderWeakReference;
        private final WeakReference<ImageView> m_imageViewWeakReference;
        private volatile boolean m_permitTaken = false;

        /**
         * Constructor asked for a weak reference on the image view and a weak
         * reference on the ImageDownloader so that a garbage collection could happen normally.
         */
        BitmapDownloaderTask(ImageDownloader downloader, ImageView imageView) {
            // With the downloader collected, doInBackground returns null and onPostExecute does
            // nothing.
            m_imageDownloaderWeakReference = new WeakReference<>(downloader);
            m_imageViewWeakReference = new WeakReference<>(imageView);
        }


        @Override
        protected BitmapDrawable doInBackground(String... params) {
            InputStream inputStream = null;
            Response httpResponse = null;
            File tempFile = null;
            FileOutputStream outputStream = null;

            try {
                if (m_imageDownloaderWeakReference.get() == null) {
                    return null;
                }
                // Blocks until a permit is free, and ignores interrupts while waiting.
                m_imageDownloaderWeakReference.get().m_availableDownloads.acquireUninterruptibly();
                m_permitTaken = true;
                if (m_imageDownloaderWeakReference.get().m_networkManager.isConnected() == false) {
                    return null;
                }
                url = params[0];

                // Checked after taking the permit, so a URL another task has just saved is not
                // fetched again.
                BitmapDrawable bitmapFromCache = m_imageDownloaderWeakReference.get().getBitmapFromCache(url);
                if (bitmapFromCache != null) {
                    return bitmapFromCache;
                }
                String cookie = params[1];

                OkHttpClient.Builder builder = new OkHttpClient.Builder().addNetworkInterceptor(new UserAgentInterceptor("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.124 Safari/537.36"));

                // Without a cookie, no cookie interceptor is added.
                if (cookie != null) {
                    builder.addNetworkInterceptor(new CookieInterceptor(cookie));
                }
                OkHttpClient client = builder.build();

                Request getRequest = new Request.Builder().url(url).get().build();
                httpResponse = client.newCall(getRequest).execute();
                // A non-2xx response is logged and yields null.
                if (!httpResponse.isSuccessful()) {
                    Log.w("ImageDownloader", "Error " + httpResponse.code()
                            + " while retrieving bitmap from " + url);
                    return null;
                }

                inputStream = new BufferedInputStream(httpResponse.body().byteStream());

                // Open a file output stream & write the image data
                tempFile = File.createTempFile("cheftap", null);
                outputStream = new FileOutputStream(tempFile);
                // The whole body is read into memory and written to a temp file.
                outputStream.write(httpResponse.body().bytes());
                outputStream.close();

                // Now add into our image cache and return drawable
                MessageDigest digest = MessageDigest.getInstance("MD5");
                // The name must match getPathForUrl, or getBitmapFromCache will not find the saved
                // file.
                digest.update(url.getBytes(), 0, url.length());
                byte[] md5sum = digest.digest();
                StringBuilder builder1 = new StringBuilder();
                for (byte b : md5sum) {
                    // OR-ing in 0x100 forces three hex digits, and substring keeps the last two
                    // with any leading zero. For example, byte 0x0A gives "10a", then "0a".
                    builder1.append(Integer.toHexString((b & 0xFF) | 0x100).substring(1, 3));
                }
                String fileName = builder1.toString() + ".png";

                String cacheDir = m_imageDownloaderWeakReference.get().m_context.getCacheDir().getAbsolutePath();
                Photo.processNewMainPhoto(tempFile.getAbsolutePath(), cacheDir, fileName, true);
                boolean deleted = tempFile.delete();
                if (!deleted) {
                    Log.w(LOG_TAG, "Unable to delete the temp photo file.");
                }
                // The result is decoded back from the cache file, so it is null if nothing was
                // written there.
                return m_imageDownloaderWeakReference.get().getBitmapFromCache(url);

            } catch (IOException e) {
                Log.w(LOG_TAG, "I/O error while retrieving bitmap from " + url, e);
            } catch (IllegalStateException e) {
                Log.w(LOG_TAG, "Incorrect URL: " + url);
            } catch (NullPointerException e) {
                Log.w(LOG_TAG, "NPE error while retrieving bitmap from " + url, e);
            } catch (Exception e) {
                Log.w(LOG_TAG, "Error while retrieving bitmap from " + url, e);
            } catch (OutOfMemoryError e) {
                Log.w(LOG_TAG, "OOM error while retrieving bitmap from " + url, e);
                System.gc();
            } catch (Throwable t) {
                Log.w(LOG_TAG, "Unknown error while retrieving bitmap from " + url, t);
            } finally {
                // Runs on every path, including early returns, so the response body is always
                // closed.
                if ((httpResponse != null)) {
                    httpResponse.body().close();
                }
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException ignored) {
                    }
                }
                if (tempFile != null && tempFile.exists()) {
                    tempFile.delete();
                }
            }
            return null;
        }

        /**
         * Once the image is downloaded, associates it to the imageView
         */
        @Override
        protected void onPostExecute(BitmapDrawable bitmapDrawable) {
            if (m_imageDownloaderWeakReference.get() == null) {
                return;
            }

            // Called before the result is judged, even when the drawable is null.
            m_imageDownloaderWeakReference.get().m_listener.doneDownloading();

            boolean useItem = true;

            // A cancelled result is recycled and neither cached nor shown.
            if (isCancelled()) {
                if (bitmapDrawable != null && bitmapDrawable.getBitmap() != null) {
                    bitmapDrawable.getBitmap().recycle();
                }
            } else {

                ImageView imageView = m_imageViewWeakReference.get();
                BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);

                // Change bitmap only if this process is still associated with it
                // Or if we don't use any bitmap to task association
                useItem = m_imageDownloaderWeakReference.get().m_listener.useImage(url, bitmapDrawable, imageView);
                if (useItem) {
                    // we add this url to our cache
                    synchronized (m_imageDownloaderWeakReference.get().m_files) {
                        m_imageDownloaderWeakReference.get().m_files.put(url, m_imageDownloaderWeakReference.get()
                                .getPathForUrl(url));
                    }

                    // Binds only while the view still shows this task's placeholder, so the last
                    // task started for a view wins whatever the finish order.
                    if ((imageView != null) && (this == bitmapDownloaderTask)) {
                        if (m_imageDownloaderWeakReference.get().m_firstImage) {
                            m_imageDownloaderWeakReference.get().m_firstImage = false;
                            Toast.makeText(m_imageDownloaderWeakReference.get().m_context,
                                    R.string.photo_download_first_image, Toast.LENGTH_LONG).show();
                        }
                        imageView.setImageDrawable(bitmapDrawable);
                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    }
                } else {
                    synchronized (m_imageDownloaderWeakReference.get().m_files) {
                        // Marks the URL so that download() returns early for it from now on.
                        m_imageDownloaderWeakReference.get().m_files.put(url, "rejected");
                    }
                    if (bitmapDrawable != null && bitmapDrawable.getBitmap() != null) {
                        bitmapDrawable.getBitmap().recycle();
                    }

                }

            }
            // Returns the permit taken in doInBackground.
            m_imageDownloaderWeakReference.get().m_availableDownloads.release();
        }

        @Override
        protected void onCancelled(BitmapDrawable bitmapDrawable) {
            if (bitmapDrawable != null && bitmapDrawable.getBitmap() != null) {
                bitmapDrawable.getBitmap().recycle();
            }
            ImageDownloader downloader = m_imageDownloaderWeakReference.get();
            if (downloader != null) {
                downloader.m_listener.doneDownloading();
            }
            if (m_permitTaken && downloader != null) {
                m_permitTaken = false;
                downloader.m_availableDownloads.release();
            }
        }

        public void copy(InputStream in, OutputStream out) throws IOException {
            byte[] b = new byte[IO_BUFFER_SIZE];
            int read;
            while ((read = in.read(b)) != -1) {
                out.write(b, 0, read);
            }
        }
    }

    /**
     * Returns null for a rejected URL or a missing file, and decodes the file on every call. After
     * an OutOfMemoryError it retries once, after a pause of up to 1 s.
     */
    public BitmapDrawable getBitmapFromCache(String strUrl) {
        String fileLocation;
        synchronized (m_files) {
            try {
                fileLocation = m_files.get(strUrl);
                if ((fileLocation != null) && !fileLocation.equals("rejected")) {
                    BitmapDrawable b;
                    try {
                        b = new BitmapDrawable(m_context.getResources(), fileLocation);
                    } catch (OutOfMemoryError e) {
                        b = null;
                        System.gc();
                        try {
                            // wait releases the monitor on m_files, so other threads can use the
                            // map during the pause.
                            m_files.wait(1000);
                        } catch (InterruptedException e1) {
                        }
                    }
                    if (b == null) {
                        try {
                            b = new BitmapDrawable(m_context.getResources(), fileLocation);
                        } catch (OutOfMemoryError e) {
                            b = null;
                        }
                    }
                    return b;
                } else if (fileLocation != null) {
                    return null;
                }

                // not in memory
                File file = new File(getPathForUrl(strUrl));
                if (!file.exists()) {
                    return null;
                }

                BitmapDrawable b;
                try {
                    b = new BitmapDrawable(m_context.getResources(), file.getAbsolutePath());
                } catch (OutOfMemoryError e) {
                    b = null;
                    System.gc();
                    try {
                        m_files.wait(1000);
                    } catch (InterruptedException e1) {
                    }
                }

                if (b == null) {
                    try {
                        b = new BitmapDrawable(m_context.getResources(), file.getAbsolutePath());
                    } catch (OutOfMemoryError e) {
                        b = null;
                    }
                }
                return b;

            } catch (Throwable t) {
                Log.e(LOG_TAG, "Total failure getting bitmap from cache.", t);
                return null;
            }
        }
    }

    /**
     * True only when the listener declined this URL before.
     */
    private boolean isRejected(String strUrl) {
        synchronized (m_files) {
            String fileLocation = m_files.get(strUrl);
            return ((fileLocation != null) && fileLocation.equals("rejected"));
        }
    }

    // change url to md5 byte array to file cache for file naming
    private String getPathForUrl(String strUrl) {
        // Stays empty if MD5 is unavailable.
        String path = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(strUrl.getBytes(), 0, strUrl.length());
            byte[] md5sum = digest.digest();
            StringBuilder builder = new StringBuilder();
            for (byte b : md5sum) {
                builder.append(Integer.toHexString((b & 0xFF) | 0x100).substring(1, 3));
            }
            String fileName = builder.toString() + ".png";
            // For example, <cacheDir>/ followed by 32 hex characters and ".png".
            path = m_context.getCacheDir().getAbsolutePath() + File.separator + fileName;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return path;
    }


    /**
     * A fake Drawable that will be attached to the imageView while the download
     * is in progress.
     *
     * <p>
     * Contains a reference to the actual download task, so that a download task
     * can be stopped if a new binding is required, and makes sure that only the
     * last started download process can bind its result, independently of the
     * download finish order.
     * </p>
     */
    static class DownloadedDrawable extends BitmapDrawable {
        private final WeakReference<BitmapDownloaderTask> bitmapDownloaderTaskReference;

        DownloadedDrawable(Context context, BitmapDownloaderTask bitmapDownloaderTask) {
            // Shows the loading graphic while the task runs.
            super(context.getResources(), BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.graphic_loading_pictures));
            // Held weakly so the placeholder does not keep a finished task alive.
            bitmapDownloaderTaskReference = new WeakReference<>(bitmapDownloaderTask);
        }

        BitmapDownloaderTask getBitmapDownloaderTask() {
            return bitmapDownloaderTaskReference.get();
        }
    }
}
