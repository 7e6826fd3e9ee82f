package com.tormedor.cheftap.importer.services;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import com.tormedor.cheftap.http.ResponseListener;
import com.tormedor.cheftap.importer.async.ImportResponseListener;
import com.tormedor.cheftap.importer.async.WebParseListener;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.models.Photo;
import com.tormedor.cheftap.models.Recipe;
import com.tormedor.cheftap.providers.ChefTapDataAccess;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ImportService extends Service implements ResponseListener, ImportResponseListener, WebParseListener
{
    ChefTapDataAccess m_dataAccess;

    /**
     * Set when the service object is created; the watchdog measures elapsed time from here.
     */
    private long m_timestamp = System.currentTimeMillis();

    /**
     * While true, the watchdog never restarts the service.
     */
    private boolean m_pinterest = false;

    /**
     * Handler that receives the intents delivered to the service and dispatches the import
     * commands, handling any pending intents first.
     */
    private final class ServiceHandler extends Handler
    {
        private final ArrayList<Intent> m_pendingIntents = new ArrayList<>();

        public ServiceHandler(Looper looper)
        {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg)
        {
            // A null message yields a null intent, which handleIntent only logs.
            final Intent msgIntent = ( msg != null ? (Intent)msg.obj : null );

            // Stuff that we do at the time of each new intent

            loadBlacklist();
            // Intents queued in m_pendingIntents run before the new one, in queue order, and the
            // queue is cleared under the same lock so none runs twice.
            synchronized( m_pendingIntents )
            {
                if( m_pendingIntents.size() > 0 )
                {
                    for (final Intent intent : m_pendingIntents)
                    {
                        handleIntent(intent);
                    }
                    m_pendingIntents.clear();
                }
            }

            handleIntent( msgIntent );
        }

        /**
         * Dispatches a single intent by its action.
         *
         * @param intent the intent to handle, may be null
         */
        private void handleIntent( final Intent intent )
        {
            if( intent == null )
            {
                Log.i( "ImportService", "handleIntent null intent!");
                return;
            }

            final String action = intent.getAction();
            if( action == null)
            {
                Log.i("ImportService", "handleIntent null action!");
                return;
            }

            switch( action )
            {
                case "com.tormedor.cheftap.isImporting":

                    broadcastImportStatus();

                    // Watchdog: restarts the service once more than 2 minutes (2 × 60000 = 120000
                    // ms) have passed since m_timestamp, unless m_pinterest is set.
                    if( ( ( System.currentTimeMillis() - m_timestamp ) > ( 60000l * 2l))
                        && ( m_pinterest == false ))
                    {
                        Log.i( "ImportService", "Watchdog timed out");
                        restartService();
                    }
                    break;

                case "com.tormedor.cheftap.cancelImporter":
                    stopSelf();
                    break;

                case "com.tormedor.cheftap.startImport":
                    startImport();
                    break;

                case "com.tormedor.cheftap.cancelImport":
                    cancelImport();
                    break;
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // No binding is offered; the service is driven only by started intents.
        return null;
    }

    /**
     * Params in order: recipe id, photo URL, file name. Adds the downloaded photo to that recipe.
     */
    private class PhotoDownloader extends AsyncTask<String, Void, Void>
    {
        @Override
        protected Void doInBackground(String ... params)
        {
            final String recipeId = params[0];
            final String url = params[1];
            final String fileName = params[2];

            Recipe recipe = null;
            // Keeps retrying until a recipe is loaded; after a thrown error it waits 500 ms before
            // the next try.
            while( recipe == null )
            {
                try
                {
                    recipe = m_dataAccess.getRecipeNoItems( recipeId );
                }
                catch( Throwable t )
                {
                    Log.w("ImportService", t);

                    try
                    {
                        Thread.sleep(500);
                    }
                    catch( InterruptedException ie )
                    {
                        // Ignore
                    }
                }
            }

            try
            {
                final Photo photo = Photo.downloadPhoto(ImportService.this, null, recipeId, url, fileName, -1, -1);
                recipe.addPhoto( photo );
            }
            catch( Throwable t )
            {
                Log.w("ImportService", t);
            }

            // Saved even when the download failed, so recipe changes are kept without the photo.
            m_dataAccess.saveRecipeNoItems( recipe );

            return null;
        }
    }

    /**
     * Params in order: recipe id (String), recipe name (String), candidate image URLs
     * (ArrayList<String>). Tries the URLs in list order.
     */
    private static class FeaturedImageDownloader extends AsyncTask<Object, Void, Void>
    {
        private final WeakReference<ImportService> m_importServiceWeakReference;
        FeaturedImageDownloader(ImportService context)
        {
            m_importServiceWeakReference = new WeakReference<>(context);
        }

        @Override
        protected Void doInBackground(Object ... params)
        {
            try
            {
                // The weak reference lets the service be collected while the task runs; if it is
                // gone, nothing is done.
                if (m_importServiceWeakReference.get() == null)
                {
                    return null;
                }

                final String recipeId = (String) params[0];
                final String recipeName = (String) params[1];
                // This is the caller's list itself, so the removals below also change it.
                ArrayList<String> urls = (ArrayList<String>) params[2];

                final Recipe recipeNoItems = m_importServiceWeakReference.get().m_dataAccess.getRecipeNoItems(recipeId);
                if (recipeNoItems == null)
                {
                    return null;
                }

                // Already have a featured image
                if (recipeNoItems.getPhotos().size() > 0)
                {
                    return null;
                }

                // Check blacklisting and look for duplicates
                for( int i = 0; i < urls.size(); i++ )
                {
                    // Walks backwards so remove(j) never shifts entries this pass has yet to
                    // visit. Null and blacklisted entries are dropped, and later copies of urls[i]
                    // are removed as duplicates.
                    for( int j = ( urls.size()-1 ); j > -1; j-- )
                    {
                        final String val = urls.get( j );

                        if(( val == null )
                        || ( val.contains( "gravatar.com" ))
                        || ( val.contains( "doubleclick.net"))
                        || ( val.contains( "2mdn.net"))
                        || ( val.contains( "failsafe-footer"))
                        || ( val.contains( "data:image/svg+xml")))
                        {
                            urls.remove( j );
                        }
                        else if( j > i )
                        {
                            final String compare = urls.get( i );
                            if( compare.equals( urls.get(j)))
                            {
                                urls.remove( j );
                            }
                        }
                    }
                }

                // Unpack concatenated entries
                ArrayList<String> fixUrls = new ArrayList<>();
                for( String url : urls )
                {
                    url = url.trim();
                    if( url.contains( " "))
                    {
                        final String[] subUrls = url.split("\\s+");
                        for( String subUrl : subUrls )
                        {
                            subUrl = subUrl.replaceAll("^\\S+http", "http");
                            if( subUrl.startsWith("http") )
                            {
                                fixUrls.add( subUrl );
                            }
                        }
                    }
                    else
                    {
                        fixUrls.add( url );
                    }
                }
                urls = fixUrls;

                for( String url : urls )
                {
                    try
                    {
                        // Request a larger size from resizable image urls
                        if ((url.contains(".jpg?w="))
                                && (url.contains("guim.co.uk") == false))
                        {
                            Log.i("ImportService", "Found resizable image: " + url);

                            int w = 720;
                            int h = 482;

                            // Example: "pic.jpg?w=300&h=200" becomes "pic.jpg?w=720&h=482".
                            url = url.replaceAll("jpg\\?w=\\d+", "jpg?w=" + w);
                            url = url.replaceAll("h=\\d+", "h=" + h);

                            Log.i("ImportService", "New url: " + url);
                        }
                        else if (url.contains("img.food.com"))
                        {
                            url = url.replace("/small/", "/large/");
                        }

                        Photo photo = null;
                        photo = Photo.downloadPhoto(m_importServiceWeakReference.get(), null, recipeId, url, recipeName, 118, 176);
                        // The first photo that downloads becomes the main photo and is saved, and
                        // no further URLs are tried.
                        if (photo != null)
                        {
                            Log.i("ImportService", "Found featured image: " + url);
                            photo.setMain(true);
                            recipeNoItems.addPhoto(photo);
                            m_importServiceWeakReference.get().m_dataAccess.saveRecipeNoItems(recipeNoItems);
                            return null;
                        }
                    }
                    catch (Throwable t)
                    {
                        Log.w("ImportService", t);
                    }
                }
                return null;
            }
            catch (Throwable t)
            {
                Log.w("ImportService", t);
                return null;
            }
        }
    }
}
