/*
 * Configures Glide once for the app through an annotated AppGlideModule: a 40 MB in-memory LRU
 * cache, a 120 MB disk cache in internal cache storage, and RGB_565 as the preferred decode format
 * for every request.
 */
package com.ralretec.config;

import android.content.Context;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.module.AppGlideModule;
import com.bumptech.glide.request.RequestOptions;

import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;

@GlideModule
public class MuliGlideModule extends AppGlideModule {

    /**
     * 120 × 1024 × 1024 = 125,829,120 bytes; the L suffix keeps the product in long arithmetic.
     */
    private static final long DISK_CACHE_SIZE = 120L * 1024 * 1024;
    private static final long MEMORY_CACHE_SIZE = 40L * 1024 * 1024;

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        builder.setMemoryCache(new LruResourceCache(MEMORY_CACHE_SIZE));
        builder.setDiskCache(new InternalCacheDiskCacheFactory(context, DISK_CACHE_SIZE));
        // RGB_565 takes two bytes per pixel against four for ARGB_8888 but has no alpha.
        builder.setDefaultRequestOptions(new RequestOptions().format(DecodeFormat.PREFER_RGB_565));
    }

    @Override
    public boolean isManifestParsingEnabled() {
        // Returning false skips the lookup of manifest-declared Glide modules.
        return false;
    }
}
