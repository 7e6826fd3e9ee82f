/*
 * Glide RequestManager subclass that narrows return types, so each as, load and download call
 * returns a GlideRequest and each default-option setter returns GlideRequests. The base class
 * routes every typed load through as(...), which here builds a GlideRequest, so each downcast
 * below receives that type. Request options handed in as plain RequestOptions are wrapped into
 * GlideOptions before the base stores them.
 */
package com.tormedor.cheftap.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.net.URL;

public class GlideRequests extends RequestManager
{
    /**
     * Passes all four collaborators straight to RequestManager.
     */
    public GlideRequests(@NonNull Glide glide, @NonNull Lifecycle lifecycle, @NonNull RequestManagerTreeNode treeNode, @NonNull Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @NonNull @CheckResult
    @Override public <ResourceType> GlideRequest<ResourceType> as(@NonNull Class<ResourceType> resourceClass) {
        // Every other request builder in the base reaches this factory, which is why the casts in
        // this class hold.
        return new GlideRequest<>(glide, this, resourceClass, context);
    }

    @SuppressWarnings("checkstyle:AbbreviationAsWordInName")
    @Override protected void setRequestOptions(@NonNull RequestOptions toSet) {
        // GlideOptions are kept as given; any other RequestOptions are copied onto a fresh
        // GlideOptions, so stored defaults always have the subclass type.
        if (toSet instanceof GlideOptions) {
            super.setRequestOptions(toSet);
        } else {
            super.setRequestOptions(new GlideOptions().apply(toSet));
        }
    }

    @NonNull @CheckResult @SuppressWarnings("javadoc")
    @Override public GlideRequest<Bitmap> asBitmap() {
        // The base calls as(Bitmap.class), which returns the GlideRequest built above.
        return (GlideRequest<Bitmap>) super.asBitmap();
    }

    @NonNull @CheckResult @SuppressWarnings("javadoc")
    @Override public GlideRequest<GifDrawable> asGif() {
        // GIF requests come from as(GifDrawable.class) with GIF decoding options applied by the
        // base.
        return (GlideRequest<GifDrawable>) super.asGif();
    }

    @NonNull @CheckResult @SuppressWarnings("javadoc")
    @Override public GlideRequest<Drawable> asDrawable() {
        // Base of every load(...) below: each load is a drawable request with its model set.
        return (GlideRequest<Drawable>) super.asDrawable();
    }

    @NonNull @CheckResult @SuppressWarnings("javadoc")
    @Override public GlideRequest<Drawable> load(@Nullable Bitmap bitmap) {
        // In-memory sources such as this Bitmap skip the disk cache in the base implementation.
        return (GlideRequest<Drawable>) super.load(bitmap);
    }

    @NonNull @CheckResult @SuppressWarnings("javadoc")
    @Override public GlideRequest<Drawable> load(@Nullable Drawable drawable) {
        return (GlideRequest<Drawable>) super.load(drawable);
    }

    @NonNull @CheckResult @SuppressWarnings("javadoc")
    @Override public GlideRequest<Drawable> load(@Nullable String string) {
        // A String model is resolved by Glide's registered loaders, for example as a URL or file
        // path.
        return (GlideRequest<Drawable>) super.load(string);
    }

    @NonNull @CheckResult @SuppressWarnings("javadoc")
    @Override public GlideRequest<Drawable> load(@Nullable Uri uri) {
        return (GlideRequest<Drawable>) super.load(uri);
    }

    @NonNull @CheckResult @SuppressWarnings("javadoc")
    @Override public GlideRequest<Drawable> load(@Nullable File file) {
        return (GlideRequest<Drawable>) super.load(file);
    }

    @NonNull @CheckResult @SuppressWarnings("javadoc")
    @Override public GlideRequest<Drawable> load(@RawRes @DrawableRes @Nullable Integer resourceId) {
        // Resource ids are loaded with options that key the cache on the app's configuration.
        return (GlideRequest<Drawable>) super.load(resourceId);
    }

    @CheckResult @SuppressWarnings("javadoc")
    @Deprecated
    @Override public GlideRequest<Drawable> load(@Nullable URL url) {
        // Marked deprecated like its base method.
        return (GlideRequest<Drawable>) super.load(url);
    }

    @NonNull @CheckResult @SuppressWarnings("javadoc")
    @Override public GlideRequest<Drawable> load(@Nullable byte[] model) {
        // Raw bytes are decoded directly and, as with Bitmap, not disk-cached by the base.
        return (GlideRequest<Drawable>) super.load(model);
    }

    @NonNull @CheckResult @SuppressWarnings("javadoc")
    @Override public GlideRequest<Drawable> load(@Nullable Object model) {
        // Catch-all overload used when no narrower model type matches at compile time.
        return (GlideRequest<Drawable>) super.load(model);
    }

    @NonNull @CheckResult
    @Override public GlideRequest<File> downloadOnly() {
        // Returns a File request that only fetches the source into the cache.
        return (GlideRequest<File>) super.downloadOnly();
    }

    @NonNull @CheckResult
    @Override public GlideRequest<File> download(@Nullable Object model) {
        // Same as downloadOnly but with the model already set.
        return (GlideRequest<File>) super.download(model);
    }

    @NonNull @CheckResult
    @Override public GlideRequest<File> asFile() {
        // Yields the cached file instead of a decoded image.
        return (GlideRequest<File>) super.asFile();
    }

    @NonNull
    @Override public synchronized GlideRequests applyDefaultRequestOptions(@NonNull RequestOptions requestOptions) {
        // Merges options into the current defaults; synchronized like the base, and returns this
        // manager for chaining.
        return (GlideRequests) super.applyDefaultRequestOptions(requestOptions);
    }

    @NonNull
    @Override public synchronized GlideRequests setDefaultRequestOptions(@NonNull RequestOptions requestOptions) {
        // Replaces rather than merges the default options.
        return (GlideRequests) super.setDefaultRequestOptions(requestOptions);
    }

    @NonNull
    @SuppressWarnings({"rawtypes", "checkstyle:RedundantModifier"})
    @Override public GlideRequests addDefaultRequestListener(RequestListener<Object> requestListener) {
        // Listener is added to every request this manager starts.
        return (GlideRequests) super.addDefaultRequestListener(requestListener);
    }
}
