package com.mivorio.dev847049.app961748;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.a_2;

public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        builder.g = a_2.PREFER_ARGB_8888;
    }
}
