/* Stand-in for the Bukkit/Paper API (stubs/): only what KastCustomTitle calls. */
package org.bukkit;

public enum Material {
    AIR, ARROW, BARRIER, BOOK, GRAY_STAINED_GLASS_PANE, GREEN_CONCRETE, ITEM_FRAME, NAME_TAG,
    PURPLE_STAINED_GLASS_PANE, RED_CONCRETE, YELLOW_CONCRETE;

    public boolean isAir() {
        return this == AIR;
    }
}
