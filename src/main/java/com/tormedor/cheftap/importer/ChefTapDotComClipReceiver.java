/*
 * Fetches a recipe from the server for a link delivered by broadcast in the extra
 * "com.cheftap.cheftap_recipe_link", on a background thread. onReceive hands the link to
 * GetRecipeAsyncTask, which calls Server.getRecipeByUrl and logs one of three outcomes: the recipe
 * title, the link that returned no recipe, or the XML-RPC fault.
 */
package com.tormedor.cheftap.importer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.tormedor.cheftap.comms.Server;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.models.Recipe;

import java.lang.ref.WeakReference;

import org.xmlrpc.android.XMLRPCFault;

public class ChefTapDotComClipReceiver extends BroadcastReceiver
{
    private static final String LOG_TAG = "ChefTapDotComClipReceiver";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String url = intent.getStringExtra("com.cheftap.cheftap_recipe_link");
        if(url != null)
        {
            // The thread-pool executor lets several fetches run at once instead of queuing behind
            // other AsyncTasks on the default serial executor; broadcasts without the extra are
            // ignored above.
            new GetRecipeAsyncTask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        }
    }

    private static class GetRecipeAsyncTask extends AsyncTask<String, Void, Void>
    {
        /**
         * Held weakly so the pending task does not keep the receiver's context alive; if it has
         * been collected by the time doInBackground runs, the task returns without fetching.
         */
        private final WeakReference<Context> m_contextWeakReference;

        GetRecipeAsyncTask(Context context) { m_contextWeakReference = new WeakReference<>(context); }

        @Override
        protected Void doInBackground(String... strings)
        {
            Context context = m_contextWeakReference.get();
            if(context == null)
            {
                return null;
            }

            String url = strings[0];

            Server server = new Server(context, null, null);

            try
            {
                Recipe recipe = server.getRecipeByUrl(url);

                if(recipe != null)
                {
                    Log.i(LOG_TAG, "Successfully flipped " + recipe.getTitle());
                }
                else
                {
                    Log.e(LOG_TAG, "Unable to flip " + url);
                }
            }
            catch (XMLRPCFault xmlrpcFault)
            {
                Log.e(LOG_TAG, "Unable to d/l cheftap.com recipe!", xmlrpcFault);
            }

            return null;
        }
    }
}
