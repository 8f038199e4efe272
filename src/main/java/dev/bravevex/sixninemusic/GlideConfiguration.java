/*
 * Glide module whose only setting makes images decode as ARGB_8888; registerComponents adds
 * nothing, so Glide's default loaders stay in place.
 */
package dev.bravevex.sixninemusic;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.load.DecodeFormat;

@SuppressWarnings("UnusedDeclaration")
public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(final Context context, final GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888); // higher quality images at the cost of higher memory usage
    }

    @Override
    public final void registerComponents(final Context context, final Glide glide) {
    }
}
