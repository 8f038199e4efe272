/*
 * Fills a dashboard tile: sets the title text and has Glide load the image resource into the
 * tile's image view.
 */
package dev.bravevex.sixninemusic;

import com.bumptech.glide.Glide;

import dev.bravevex.sixninemusic.databinding.ItemBinding;

public class DefaultItemBindingUtils implements ItemBindingUtils {

    @Override
    public void bind(ItemBinding binding, String title, int imageRes) {
        binding.itemTitle.setText(title);
        Glide.with(binding.itemImage.getContext()).load(imageRes).into(binding.itemImage);
    }
}
