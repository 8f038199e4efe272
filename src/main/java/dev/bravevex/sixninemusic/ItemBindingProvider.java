/*
 * Supplies the ItemBindingUtils that DashboardAdapter casts its dashboard to when binding tiles.
 */
package dev.bravevex.sixninemusic;

public interface ItemBindingProvider {
    ItemBindingUtils getItemBindingUtils();
}
