/* Stand-in for the Bukkit/Paper API (stubs/): only what KastCustomTitle calls. */
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;

/** A chest inventory with a title, as Bukkit.createInventory makes it. */
public class Inventory {
    private final InventoryHolder holder;
    private final String title;
    private final ItemStack[] items;
    private final List<Player> viewers = new ArrayList<>();

    /**
     * In Bukkit, Inventory is an interface and plug-ins get chests from Bukkit.createInventory;
     * this stub builds them with this public constructor instead.
     */
    public Inventory(InventoryHolder holder, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) throw new IllegalArgumentException("Chest size must be a multiple of 9 from 9 to 54: " + size);
        this.holder = holder;
        this.title = title;
        this.items = new ItemStack[size];
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    public String getTitle() {
        return title;
    }

    public int getSize() {
        return items.length;
    }

    public ItemStack getItem(int slot) {
        return items[slot];
    }

    public void setItem(int slot, ItemStack item) {
        items[slot] = item;
    }

    public void clear() {
        java.util.Arrays.fill(items, null);
    }

    public List<Player> getViewers() {
        return viewers;
    }
}
