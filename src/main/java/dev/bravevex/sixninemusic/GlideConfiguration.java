package dev.bravevex.sixninemusic;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

@SuppressWarnings("UnusedDeclaration")
public class GlideConfiguration implements a {
    @Override
    public final void a(final GlideBuilder builder) {
        // ARGB_8888 uses 4 bytes per pixel, twice as many as RGB_565.
        builder.g = DecodeFormat.PREFER_ARGB_8888; // higher quality images at the cost of higher memory usage
    }
}
