/* Stand-in for the Bukkit/Paper API (stubs/): only what KastCustomTitle calls. */
package org.bukkit.inventory;

import org.bukkit.entity.Player;

/** What a player sees: the chest on top, above the player's own inventory. */
public class InventoryView {
    private final Inventory top;
    private final Player player;

    public InventoryView(Inventory top, Player player) {
        this.top = top;
        this.player = player;
    }

    public Inventory getTopInventory() {
        return top;
    }

    public Player getPlayer() {
        return player;
    }

    public String getTitle() {
        return top.getTitle();
    }
}
