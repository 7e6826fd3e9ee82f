package com.tormedor.cheftap.app;

import com.bumptech.glide.request.RequestOptions;

/**
 * The request options of GlideRequests: every default set on it is turned into a GlideOptions.
 */
public class GlideOptions extends RequestOptions
{
}
