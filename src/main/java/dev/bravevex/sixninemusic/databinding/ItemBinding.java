/*
 * Inflates R.layout.item and keeps direct references to its child views, so callers set the image
 * and title without searching the tree again.
 */
package dev.bravevex.sixninemusic.databinding;

import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import dev.bravevex.sixninemusic.R;

/**
 * The binding of the tile layout R.layout.item, as data binding would generate it.
 */
public class ItemBinding extends ViewDataBinding {

    public final FrameLayout itemRoot;
    public final ImageView itemImage;
    public final TextView itemTitle;

    private ItemBinding(View root) {
        super(root);
        // findViewById returns null for an id the layout lacks, and that field then stays null.
        itemRoot = root.findViewById(R.id.item_root);
        itemImage = root.findViewById(R.id.item_image);
        itemTitle = root.findViewById(R.id.item_title);
    }

    /**
     * With attachToRoot true, LayoutInflater returns root itself rather than the tile.
     */
    public static ItemBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return new ItemBinding(inflater.inflate(R.layout.item, root, attachToRoot));
    }
}
