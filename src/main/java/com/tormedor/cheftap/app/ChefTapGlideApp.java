/*
 * Empty AppGlideModule subclass that changes no Glide registry or options.
 */
package com.tormedor.cheftap.app;

import com.bumptech.glide.module.AppGlideModule;

public class ChefTapGlideApp extends AppGlideModule {}
