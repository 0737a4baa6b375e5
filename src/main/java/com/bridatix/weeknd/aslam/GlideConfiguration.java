package com.bridatix.weeknd.aslam;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;

public class GlideConfiguration implements a {
    @Override
    public final void a(final GlideBuilder builder) {
        // Decodes images at 32 bits per pixel rather than a smaller format.
        builder.decodeFormat = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
