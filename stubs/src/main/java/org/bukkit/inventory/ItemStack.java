/* Stand-in for the Bukkit/Paper API (stubs/): only what KastCustomTitle calls. */
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {
    private final Material type;
    private ItemMeta meta = new ItemMeta();

    public ItemStack(Material type) {
        this.type = type;
    }

    public Material getType() {
        return type;
    }

    /** A copy, as on a real server: changes count once they are set back. Air has none. */
    public ItemMeta getItemMeta() {
        return type.isAir() ? null : meta.copy();
    }

    public boolean setItemMeta(ItemMeta meta) {
        // A null meta throws here; Bukkit clears the meta instead.
        this.meta = meta.copy();
        return true;
    }
}
