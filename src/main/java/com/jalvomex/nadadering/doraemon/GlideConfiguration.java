package com.jalvomex.nadadering.doraemon;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {
    /**
     * ARGB_8888 takes four bytes per pixel, twice RGB_565, for full colour and alpha.
     */
    @Override
    public final void a(f_2 builder) {
        // Prefer ARGB_8888 when decoding images
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
