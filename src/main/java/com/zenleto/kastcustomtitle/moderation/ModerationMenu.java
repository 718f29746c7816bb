/*
 * Builds and runs a paged 54-slot chest menu that lists pending title requests for moderators.
 * open reads the layout from the moderation YAML: filler pane slots, optional fixed title slots
 * and navigation items. It then fills one page from PendingTitleStore.list() and tags each title
 * item with its pending id in the item's persistent data. onClick recognises the menu by its
 * Holder, cancels every click in it and routes tagged items. Arrows reopen another page, a left
 * click accepts through ModerationService and reopens the same page, and a right click starts the
 * deny-reason prompt.
 */
package com.zenleto.kastcustomtitle.moderation;

import com.zenleto.kastcustomtitle.KastCustomTitlePlugin;
import com.zenleto.kastcustomtitle.util.ColorUtil;
import com.zenleto.kastcustomtitle.util.YamlFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public final class ModerationMenu implements Listener {

    /**
     * Checked when a menu click is handled, and by ModeratorNotifier to pick who receives
     * reminders.
     */
    public static final String PERMISSION = "kastcustomtitle.moderation";

    private final KastCustomTitlePlugin plugin;
    private final PendingTitleStore pendingStore;
    private final YamlFile moderationCfg;
    /**
     * Written onto title items in open and read back in onClick to learn which request or arrow
     * was clicked.
     */
    private final NamespacedKey keyPendingId;
    private final ModerationService moderationService;

    public ModerationMenu(KastCustomTitlePlugin plugin,
                          PendingTitleStore pendingStore,
                          YamlFile moderationCfg,
                          ModerationService moderationService) {
        this.plugin = plugin;
        this.pendingStore = pendingStore;
        this.moderationCfg = moderationCfg;
        this.moderationService = moderationService;
        this.keyPendingId = new NamespacedKey(plugin, "pending_id");
        // Building the menu also registers its click handler, and each instance built registers
        // its own.
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    public void open(Player moderator) {
        open(moderator, 1);
    }

    /**
     * Pages are 1-based, and any requested page is clamped further down, so page 0 shows page 1
     * and a page past the end shows the last one.
     */
    public void open(Player moderator, int page) {
        int size = 54;
        String title = ColorUtil.colorize(moderationCfg.cfg().getString("gui.title", "&8Модерация титулов"));

        ConfigurationSection pane = moderationCfg.cfg().getConfigurationSection("gui.pane");
        Set<Integer> blocked = new HashSet<>();
        ItemStack paneItem = null;
        if (pane != null) {
            Material paneMaterial;
            // An unknown material name makes valueOf throw, so the pane falls back to gray glass.
            try {
                paneMaterial = Material.valueOf(pane.getString("material", "GRAY_STAINED_GLASS_PANE"));
            } catch (Exception ex) {
                paneMaterial = Material.GRAY_STAINED_GLASS_PANE;
            }
            paneItem = new ItemStack(paneMaterial);
            ItemMeta paneMeta = paneItem.getItemMeta();
            if (paneMeta != null) {
                paneMeta.setDisplayName(ColorUtil.colorize(pane.getString("display_name", " ")));
                paneItem.setItemMeta(paneMeta);
            }
            for (Integer slot : pane.getIntegerList("slots")) {
                // Pane slots outside 0..53 are dropped, and the rest are filled with the pane and
                // kept out of the title area.
                if (slot == null || slot < 0 || slot >= size) continue;
                blocked.add(slot);
            }
        }

        // Without configured title slots every slot not taken by a pane or a navigation item is used
        List<Integer> titleSlots = new ArrayList<>(moderationCfg.cfg().getIntegerList("title-slots"));
        if (titleSlots.isEmpty()) {
            // Nav slots are reserved whenever their section exists, but placeNavigation only draws
            // them when there is more than one page, so on a single page they stay empty.
            Set<Integer> navSlots = new HashSet<>();
            for (String nav : List.of("prev", "info", "next")) {
                ConfigurationSection navSec = moderationCfg.cfg().getConfigurationSection("navigation." + nav);
                // A nav section with no slot key reserves 49, the same default placeNavItem uses.
                if (navSec != null) navSlots.add(navSec.getInt("slot", 49));
            }
            for (int i = 0; i < size; i++) {
                if (!blocked.contains(i) && !navSlots.contains(i)) titleSlots.add(i);
            }
        } else {
            // Configured slots are checked against the pane but not against navigation, so a nav
            // item placed later overwrites a title in the same slot.
            titleSlots.removeIf(slot -> slot == null || slot < 0 || slot >= size || blocked.contains(slot));
        }
        // At least 1 so the page count below never divides by zero; with no usable slots no titles
        // appear, because the fill loop also stops at titleSlots.size().
        int perPage = Math.max(1, titleSlots.size());

        List<PendingTitle> pending = pendingStore.list();
        // Example: 100 pending with 45 slots gives ceil(100/45.0) = 3 pages, and an empty store
        // still gives 1 page.
        int pages = Math.max(1, (int) Math.ceil(pending.size() / (double) perPage));
        int safePage = Math.max(1, Math.min(page, pages));
        // For page 3 of that example, from = 90 and to = min(100, 135) = 100, so the last page
        // shows 10 titles.
        int from = (safePage - 1) * perPage;
        int to = Math.min(pending.size(), from + perPage);

        Map<Integer, String> slotToPendingId = new HashMap<>();
        // The Holder marks this inventory for onClick and keeps the page and page count the arrows
        // move from.
        Inventory inv = Bukkit.createInventory(new Holder(safePage, pages, slotToPendingId), size, title);

        // The pane goes in first, so navigation items placed later overwrite it in a shared slot.
        if (paneItem != null) {
            for (Integer slot : blocked) {
                inv.setItem(slot, paneItem);
            }
        }

        ConfigurationSection itemSec = moderationCfg.cfg().getConfigurationSection("title-item");
        Material itemMaterial = Material.NAME_TAG;
        String displayName = " ";
        List<String> loreTemplate = new ArrayList<>();
        if (itemSec != null) {
            try {
                // An invalid material name keeps NAME_TAG.
                itemMaterial = Material.valueOf(itemSec.getString("material", "NAME_TAG"));
            } catch (Exception ignored) {
            }
            displayName = itemSec.getString("display_name", " ");
            loreTemplate = itemSec.getStringList("lore");
        }

        // Both bounds are clamped to the list size so subList cannot go out of range.
        List<PendingTitle> pageItems = pending.subList(Math.min(from, pending.size()), Math.min(to, pending.size()));
        for (int i = 0; i < pageItems.size() && i < titleSlots.size(); i++) {
            PendingTitle pt = pageItems.get(i);
            ItemStack item = new ItemStack(itemMaterial);
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                meta.setDisplayName(ColorUtil.colorize(displayName));
                List<String> lore = new ArrayList<>();
                for (String line : loreTemplate) {
                    // Each template line is copied per request with {title} and {player} filled
                    // from that request.
                    lore.add(ColorUtil.colorize(line
                            .replace("{title}", pt.getTitleCanonical())
                            .replace("{player}", pt.getPlayerName())));
                }
                meta.setLore(lore);
                // Without item meta the item is still placed but carries no id, so clicking it
                // does nothing.
                meta.getPersistentDataContainer().set(keyPendingId, PersistentDataType.STRING, pt.getId());
                item.setItemMeta(meta);
            }
            int slot = titleSlots.get(i);
            inv.setItem(slot, item);
            // Records which request sits in each slot of this page, stored with the Holder.
            slotToPendingId.put(slot, pt.getId());
        }

        // Navigation goes in last, after panes and titles.
        placeNavigation(inv, safePage, pages);
        moderator.openInventory(inv);
    }

    private void placeNavigation(Inventory inv, int page, int pages) {
        // A single page gets no navigation at all, including the info item.
        if (pages <= 1) return;
        placeNavItem(inv, moderationCfg.cfg().getConfigurationSection("navigation.prev"), page, pages, "prev");
        // Info passes a null action, so it is drawn without a tag and clicks on it are ignored.
        placeNavItem(inv, moderationCfg.cfg().getConfigurationSection("navigation.info"), page, pages, null);
        placeNavItem(inv, moderationCfg.cfg().getConfigurationSection("navigation.next"), page, pages, "next");
    }

    private void placeNavItem(Inventory inv, ConfigurationSection sec, int page, int pages, String action) {
        if (sec == null) return;
        Material material;
        try {
            material = Material.valueOf(sec.getString("material", "ARROW"));
        } catch (Exception ex) {
            material = Material.ARROW;
        }
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            // {page} and {pages} are replaced in the name and each lore line; on page 2 of 3,
            // "{page}/{pages}" becomes "2/3".
            meta.setDisplayName(ColorUtil.colorize(sec.getString("display_name", " ")
                    .replace("{page}", String.valueOf(page))
                    .replace("{pages}", String.valueOf(pages))));
            List<String> lore = new ArrayList<>();
            for (String line : sec.getStringList("lore")) {
                lore.add(ColorUtil.colorize(line
                        .replace("{page}", String.valueOf(page))
                        .replace("{pages}", String.valueOf(pages))));
            }
            meta.setLore(lore);
            // Navigation actions share the pending id key with title items
            if (action != null) {
                meta.getPersistentDataContainer().set(keyPendingId, PersistentDataType.STRING, action);
            }
            item.setItemMeta(meta);
        }
        int slot = sec.getInt("slot", 49);
        // A slot outside the inventory skips the item without error.
        if (slot >= 0 && slot < inv.getSize()) {
            inv.setItem(slot, item);
        }
    }

    @EventHandler
    public void onClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player)) return;
        // Only this menu's inventories are handled, and clicks in any other inventory pass through
        // untouched.
        if (!(e.getInventory().getHolder() instanceof Holder)) return;

        // Cancelled before the permission check, so items can never be taken out of the menu, with
        // or without permission.
        e.setCancelled(true);
        Player mod = (Player) e.getWhoClicked();
        if (!mod.hasPermission(PERMISSION)) return;
        // Raw slots at or past the top inventory's size belong to the player's own inventory,
        // which is ignored here though the click stays cancelled.
        if (e.getRawSlot() < 0 || e.getRawSlot() >= e.getView().getTopInventory().getSize()) return;

        if (e.getCurrentItem() == null || e.getCurrentItem().getType().isAir()) return;

        Holder holder = (Holder) e.getInventory().getHolder();
        ItemMeta im = e.getCurrentItem().getItemMeta();
        if (im == null) return;
        String pendingId = im.getPersistentDataContainer().get(keyPendingId, PersistentDataType.STRING);
        // Pane items and other untagged items stop here.
        if (pendingId == null || pendingId.isEmpty()) return;

        if ("prev".equals(pendingId)) {
            // Arrows only move within 1..pages as recorded in the Holder, and reopening is
            // deferred to the next tick with runTask rather than done inside the click event.
            if (holder.page > 1) Bukkit.getScheduler().runTask(plugin, () -> open(mod, holder.page - 1));
            return;
        }
        if ("next".equals(pendingId)) {
            if (holder.page < holder.pages) Bukkit.getScheduler().runTask(plugin, () -> open(mod, holder.page + 1));
            return;
        }

        // Left click accepts, right click asks for a deny reason
        if (e.isLeftClick()) {
            // accept re-reads the request from the store, so a request another moderator already
            // decided only produces a notice.
            moderationService.accept(mod, pendingId);
            // Reopening at the same page lets open clamp it if accepting emptied the last page.
            Bukkit.getScheduler().runTask(plugin, () -> open(mod, holder.page));
        } else if (e.isRightClick()) {
            // startDenyReason closes the menu itself and asks for the reason in chat.
            moderationService.startDenyReason(mod, pendingId);
        }
    }

    /**
     * Carries the page, page count and slot-to-id map of one opened menu, and lets onClick tell
     * this menu apart from other inventories.
     */
    private static final class Holder implements InventoryHolder {
        private final int page;
        private final int pages;
        private final Map<Integer, String> slotToPendingId;

        private Holder(int page, int pages, Map<Integer, String> slotToPendingId) {
            this.page = page;
            this.pages = pages;
            this.slotToPendingId = slotToPendingId;
        }

        @Override
        public Inventory getInventory() {
            return null;
        }
    }
}
