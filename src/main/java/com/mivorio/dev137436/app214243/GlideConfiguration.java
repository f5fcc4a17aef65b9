package com.mivorio.dev137436.app214243;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

    @Override
    public final void a(GlideBuilder builder) {
        // Prefers the ARGB_8888 decode format on every builder this module receives.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
