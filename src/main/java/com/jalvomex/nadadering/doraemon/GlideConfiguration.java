/*
 * A Glide module that asks for full ARGB_8888 decoding instead of Glide's default format and
 * registers no extra components.
 */
package com.jalvomex.nadadering.doraemon;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // Prefer ARGB_8888 when decoding images
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty, so Glide's built-in loaders stay unchanged.
     */
    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
