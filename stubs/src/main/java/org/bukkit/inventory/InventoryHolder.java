/* Stand-in for the Bukkit/Paper API (stubs/): only what KastCustomTitle calls. */
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
