/* Stand-in for the Bukkit/Paper API (stubs/): only what KastCustomTitle calls. */
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public class InventoryCloseEvent extends Event {
    private final InventoryView view;
    private final Player player;

    public InventoryCloseEvent(InventoryView view, Player player) {
        this.view = view;
        this.player = player;
    }

    public Inventory getInventory() {
        return view.getTopInventory();
    }

    /**
     * Bukkit returns a HumanEntity here; this stub returns a Player.
     */
    public Player getPlayer() {
        return player;
    }
}
