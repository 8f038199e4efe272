/*
 * DashboardAdapter calls bind once per tile with its title string and R.raw.tile.
 */
package dev.bravevex.sixninemusic;

import dev.bravevex.sixninemusic.databinding.ItemBinding;

/**
 * Fills a dashboard tile.
 */
public interface ItemBindingUtils {
    void bind(ItemBinding binding, String title, int imageRes);
}
