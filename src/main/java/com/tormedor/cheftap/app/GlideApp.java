package com.tormedor.cheftap.app;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.LifecycleListener;

import java.util.Collections;
import java.util.Set;

/**
 * Entry point to the app's typed Glide requests: GlideApp.with(context) in place of
 * Glide.with(context).
 */
public final class GlideApp
{
    private static GlideRequests m_sRequests = null;

    private GlideApp() { }

    /**
     * The requests are tied to the application, not to an activity: they start at once and are
     * never paused, as Glide's own requests for an application context are. So they may be made,
     * and waited on, from a background thread.
     */
    @NonNull
    public static synchronized GlideRequests with(@NonNull Context context) {
        if (m_sRequests == null) {
            Context appContext = context.getApplicationContext();
            m_sRequests = new GlideRequests(Glide.get(appContext), new Lifecycle() {
                @Override
                public void addListener(@NonNull LifecycleListener listener) {
                    listener.onStart();
                }

                @Override
                public void removeListener(@NonNull LifecycleListener listener) {
                }
            }, new com.bumptech.glide.manager.RequestManagerTreeNode() {
                @NonNull
                @Override
                public Set<RequestManager> getDescendants() {
                    return Collections.emptySet();
                }
            }, appContext);
        }
        return m_sRequests;
    }
}
