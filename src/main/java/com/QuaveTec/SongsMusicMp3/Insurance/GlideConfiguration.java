package com.QuaveTec.SongsMusicMp3.Insurance;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

/**
 * Changes only field g of the builder it is given; everything else is left as passed in.
 */
public class GlideConfiguration implements a {

    @Override
    public final void a(f_2 builder) {
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
