/* Stand-in for the Bukkit/Paper API (stubs/): only what KastCustomTitle calls. */
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends Event implements Cancellable {
    private final InventoryView view;
    private final Player player;
    private final int rawSlot;
    private final boolean rightClick;
    private boolean cancelled;

    public InventoryClickEvent(InventoryView view, Player player, int rawSlot, boolean rightClick) {
        this.view = view;
        this.player = player;
        this.rawSlot = rawSlot;
        this.rightClick = rightClick;
    }

    public Player getWhoClicked() {
        return player;
    }

    public InventoryView getView() {
        return view;
    }

    /** The top inventory of the view. */
    public Inventory getInventory() {
        return view.getTopInventory();
    }

    public int getRawSlot() {
        return rawSlot;
    }

    /** The item in the clicked slot of the top inventory; slots below it hold nothing here. */
    public ItemStack getCurrentItem() {
        return rawSlot >= 0 && rawSlot < view.getTopInventory().getSize() ? view.getTopInventory().getItem(rawSlot) : null;
    }

    public boolean isLeftClick() {
        // Every click that is not right counts as left here; Bukkit's middle, number-key and drop
        // clicks are neither.
        return !rightClick;
    }

    public boolean isRightClick() {
        return rightClick;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
