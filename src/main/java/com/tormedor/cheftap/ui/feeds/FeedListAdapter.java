package com.tormedor.cheftap.ui.feeds;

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

@Deprecated
public class FeedListAdapter
    extends BaseAdapter
{
    private static final String LOG_TAG = "FeedListAdapter";

    private HashMap<String, RSSChannel> m_channelHash = null;
    private ArrayList<RSSItem> m_items = null;
    public int lastPosition = 0;
    private boolean m_faviconsRequested = false;
    /**
     * Five core threads; further photo loads wait in the executor's queue.
     */
    private final ScheduledThreadPoolExecutor m_threadPool = new ScheduledThreadPoolExecutor(5);

    // A static map to track what photo is visible in what view as we update in a background task
    private static final HashMap<ImageView, CachedPhoto> m_photoQueue = new HashMap<ImageView, CachedPhoto>();

    public FeedListAdapter(ArrayList<RSSItem> items, HashMap<String, RSSChannel> channelHash) {
        m_channelHash = channelHash;
        m_items = items;
    }

    public void setItems(final ArrayList<RSSItem> items, final HashMap<String, RSSChannel> hashMap)
    {
        m_items = items;
        m_channelHash = hashMap;
        notifyDataSetChanged();
    }

    /**
     * shutdownNow interrupts running loaders. The photo map is static and shared by every adapter,
     * so clearing it makes pending posts of all adapters apply nothing. This blocks the caller for
     * up to 5 seconds.
     */
    public void shutdown()
    {
        m_threadPool.shutdownNow();
        synchronized (m_photoQueue)
        {
            m_photoQueue.clear();
        }
        try { m_threadPool.awaitTermination(5, TimeUnit.SECONDS); }
        catch (InterruptedException e) {
            Log.i(LOG_TAG, "Waiting for the thread pool to shut down...",  e);
        }
    }

    @Override
    public int getCount()
    {
        // Add one for the "import and such" view
        return m_items.size() + 1;
    }

    @Override
    public long getItemId(int pos)
    {
        return pos;
    }

    @Override
    public Object getItem(int pos)
    {
        // Position 0 is the import row and would index -1 here.
        return m_items.get(pos -1);
    }

    @Override
    public View getView(int pos, View view, ViewGroup parent)
    {
        if (view == null)
        {
            view = View.inflate(parent.getContext(),
                    R.layout.feed_grid_item, null);
        }

        if (pos == 0)
        {
            View importView = ViewHolder.get(view, R.id.import_notice);
            importView.setVisibility(View.VISIBLE);
            return view;
        }

        View importView = ViewHolder.get(view, R.id.import_notice);
        importView.setVisibility(View.GONE);

        final Context ctx = parent.getContext();
        RSSItem item = m_items.get(pos - 1);

        ImageView photoView = ViewHolder.get(view, R.id.image);
        final TextView titleView = ViewHolder.get(view, R.id.title);
        View backgroundView = ViewHolder.get(view, R.id.background);
        CachedPhoto thumbPhoto = item.getCachedPhoto(ctx);
        final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) titleView.getLayoutParams();
        if (thumbPhoto == null)
        {
            // No photo.  Make the brown background visible because the title is on it.
            backgroundView.setVisibility(View.VISIBLE);

            // Move the title back to the top because it's on the background
            params.addRule(RelativeLayout.ALIGN_TOP, R.id.image);
        }
        else
        {
            backgroundView.setVisibility(View.GONE);

            // Move the title to the bottom because we have a photo behind it
            params.addRule(RelativeLayout.ALIGN_TOP, 0);

            photoView.setBackgroundColor(parent.getContext().getResources().getColor(R.color.ct_v2_brown_scrim_trans));
        }
        schedulePhoto(photoView, thumbPhoto);

        titleView.setText(item.title);

        ImageView channelIconView = ViewHolder.get(view, R.id.blog_icon);
        // Clears any icon left on a recycled view; it stays empty if no icon loads.
        channelIconView.setImageDrawable(null);

        TextView channelNameView = ViewHolder.get(view, R.id.blog_title);

        // Set the channel name from the channel hash map
        RSSChannel channel = m_channelHash.get(item.feedId);
        if (channel != null)
        {
            if (channel.imageName != null && channel.imageName.length() > 0)
            {
                try
                {
                    InputStream in = new FileInputStream(CachedPhoto.CACHE_DIRECTORY
                            + channel.imageName);

                    BitmapDrawable drawable = new BitmapDrawable(ctx.getApplicationContext().getResources(), in);

                    try {
                        in.close();
                    } catch (IOException e) {
                        Log.i(LOG_TAG, "getMain() - Unable to close InputStream", e);
                    }
                    channelIconView.setImageDrawable(drawable);
                }
                catch (FileNotFoundException e)
                {
                    // We have an icon name, but the file is missing
                    channelIconView.setImageBitmap(null);
                    // m_faviconsRequested limits this adapter to one FeedService favicon request,
                    // whether the icon file is missing or the channel has no icon name.
                    if (!m_faviconsRequested)
                    {
                        m_faviconsRequested = true;
                        Intent intent = new Intent(ctx, FeedService.class);
                        intent.putExtra("com.cheftap.load_feedme_favicons", true);
                        ctx.startService(intent);
                    }
                }
            }
            else
            {
                // We don't have any icon name in the channel.
                if (!m_faviconsRequested)
                {
                    // Just try once
                    m_faviconsRequested = true;
                    Intent intent = new Intent(ctx, FeedService.class);
                    intent.putExtra("com.cheftap.load_feedme_favicons", true);
                    ctx.startService(intent);
                }
            }

            // Fall back to the feed's host when the channel has no title.
            if (TextUtils.isEmpty(channel.title))
            {
                // Shows the authority of feedUrl when the title is null or empty.
                channelNameView.setText(Uri.parse(channel.feedUrl).getAuthority());
            }
            else
            {
                channelNameView.setText(channel.title);
            }
        }
        else
        {
            // No matching channel in the hash map: display nothing.
            channelNameView.setText("");
        }

        return view;
    }

    /**
     * Queues a background load of the photo into the view, unless the view is already tagged with it.
     */
    private void schedulePhoto(final ImageView view, final CachedPhoto p)
    {
        if (p == null) {
            synchronized (m_photoQueue)
            {
                m_photoQueue.remove(view);
            }
            view.setTag(null);
            view.setImageBitmap(null);
            return;
        }

        synchronized (m_photoQueue)
        {
            m_photoQueue.put(view, p);
        }

        try
        {
            // Check if we have the right tag already - if so no need to bother with the photo at all
            final String tag = (String) view.getTag();
            if (tag != null && tag.equals(p.getId())) {
                return;
            }

            // Release the previous bitmap before switching the view to the new photo
            final BitmapDrawable bitmapDrawable = (BitmapDrawable) view.getDrawable();
            if (bitmapDrawable != null)
            {
                final Bitmap oldBitmap = bitmapDrawable.getBitmap();
                if (oldBitmap != null) {
                    oldBitmap.recycle();
                }
            }

            view.setImageBitmap(null);
            // The tag records the photo id now expected in this view. A later getView for the same
            // photo returns at the tag check without reloading.
            view.setTag(p.getId()); // set expectations for this ui view: either new image or no image

            m_threadPool.execute(new PhotoLoader(view, p));
        }
        catch (Throwable e) 
        {
            Log.w(LOG_TAG, e);
            // Clean up if something happened
            synchronized (m_photoQueue)
            {
                m_photoQueue.remove(view);
            }
        }
    }

    /**
     * Loads one photo off the UI thread. m_photoQueue holds the latest photo asked for each view.
     * A loader whose photo, compared by identity, is no longer that entry gives up, so a recycled
     * view does not show an earlier row's image.
     */
    private static class PhotoLoader implements Runnable
    {
        private ImageView m_view = null;
        private CachedPhoto m_photo = null;
        private BitmapDrawable m_bitmap = null;

        public PhotoLoader(ImageView view, CachedPhoto p) {
            m_view = view;
            m_photo = p;
        }

        @Override
        public void run()
        {
            synchronized (m_photoQueue)
            {
                // This is checked before any disk or network work, so a superseded request costs
                // nothing.
                final CachedPhoto p = m_photoQueue.get(m_view);
                if (p != m_photo) {
                    return; // this is an obsolete request and can be cancelled
                }
            }

            loadBitmap();

            if (m_bitmap == null) 
            {
                // On a cache miss, download the photo and try the thumbnail stream again. If the
                // bitmap is still null, the posted task does nothing.
                m_photo = CachedPhoto.downloadPhoto(m_view.getContext(), m_photo, m_photo.getSource(m_view.getContext()), -1, -1);
                loadBitmap();
            }

            // Views are only touched on the UI thread. The entry is checked again there because
            // the view may have been rebound while the bitmap loaded.
            m_view.post(() ->
            {
                if (m_bitmap == null) {
                    return;
                }

                boolean ok = false;
                synchronized (m_photoQueue)
                {
                    if (m_photoQueue.get(m_view) == m_photo)
                    {
                        // Removing the entry marks the request done; a later schedulePhoto for
                        // this view adds a new one.
                        m_photoQueue.remove(m_view);
                        ok = true;
                    }
                }

                if (ok) {
                    m_view.setImageDrawable(m_bitmap);
                }
            });
        }

        private void loadBitmap()
        {
            InputStream in = m_photo.getThumbInputStream(m_view.getContext());
            if (in != null)
            {
                m_bitmap = new BitmapDrawable(m_view.getContext().getApplicationContext().getResources(), in);
                try {
                    in.close();
                } catch (IOException e) {
                    Log.i(LOG_TAG, "getMain() - Unable to close InputStream", e);
                }
            }
        }
    }
}
