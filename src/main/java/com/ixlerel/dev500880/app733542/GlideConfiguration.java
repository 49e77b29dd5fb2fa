package com.ixlerel.dev500880.app733542;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder builder) {
        // Decoding prefers full ARGB_8888, at four bytes per pixel, over a smaller format.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
