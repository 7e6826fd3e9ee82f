package com.tormedor.cheftap.app;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;

/**
 * The request builder that GlideRequests hands out. Glide keeps a builder's class when it clones
 * one, so each step of a request chain stays a GlideRequest.
 */
public class GlideRequest<TranscodeType> extends RequestBuilder<TranscodeType>
{
    GlideRequest(@NonNull Glide glide, @NonNull RequestManager requestManager, @NonNull Class<TranscodeType> transcodeClass, @NonNull Context context) {
        super(glide, requestManager, transcodeClass, context);
    }
}
