package com.pelvitix.monlaferte;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {

    @Override
    public void a(GlideBuilder builder) {
        // Prefers 32-bit ARGB_8888 bitmaps, trading memory for color quality.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
