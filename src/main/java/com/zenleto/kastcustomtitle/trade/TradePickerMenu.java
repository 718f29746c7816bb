/*
 * Shows a paged chest menu listing the viewer's titles that can still be added to their side of an
 * active trade, and turns clicks in it into page changes or an offer addition. open reads the
 * session and layout config, filters the titles, cuts out the current page and fills pane, title,
 * navigation and empty-state items. Each clickable item carries an action tag (and, for titles,
 * the title itself) in its persistent data, which onClick reads back. Every reopen triggered from
 * a click first marks an inventory transition, so onClose consumes that mark instead of treating
 * the switch as the player leaving.
 */
package com.zenleto.kastcustomtitle.trade;

import com.zenleto.kastcustomtitle.KastCustomTitlePlugin;
import com.zenleto.kastcustomtitle.data.PlayerStore;
import com.zenleto.kastcustomtitle.util.ColorUtil;
import com.zenleto.kastcustomtitle.util.SlotRangeUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public final class TradePickerMenu implements Listener {
    private final KastCustomTitlePlugin plugin;
    private final TitleTradeService tradeService;
    private final PlayerStore store;
    private final NamespacedKey keyAction;
    private final NamespacedKey keyTitle;

    /**
     * Tags an inventory as this menu's and keeps the page shown and the page count, so click
     * handling can bound paging without rebuilding the list. getInventory returns null because the
     * holder only serves as a type marker and page store.
     */
    public static final class Holder implements InventoryHolder {
        private final UUID viewerUuid;
        private final int page;
        private final int pages;
        private Holder(UUID viewerUuid, int page, int pages) {
            this.viewerUuid = viewerUuid;
            this.page = page;
            this.pages = pages;
        }
        @Override
        public Inventory getInventory() { return null; }
    }

    public TradePickerMenu(KastCustomTitlePlugin plugin, TitleTradeService tradeService, PlayerStore store) {
        this.plugin = plugin;
        this.tradeService = tradeService;
        this.store = store;
        this.keyAction = new NamespacedKey(plugin, "ctitle_trade_picker_action");
        this.keyTitle = new NamespacedKey(plugin, "ctitle_trade_picker_title");
        // Registering here means the handlers below are active as soon as the menu object exists.
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    public void open(Player viewer, int page) {
        TradeSession session = tradeService.getSession(viewer.getUniqueId());
        // Without a session there is nothing to add an offer to, so the call does nothing.
        if (session == null) return;

        // The configured size is clamped to 9..54 and rounded up to a whole row; 54 is used when
        // the key is absent.
        int size = normalizeInventorySize(tradeService.getTradeCfg().cfg().getInt("picker.size", 54));
        List<Integer> contentSlots = SlotRangeUtil.parseSlots(tradeService.getTradeCfg().cfg(), "picker.title-slots", size, "10-43");
        // At least 1 so the page count below never divides by zero when no content slots are
        // configured.
        int perPage = Math.max(1, contentSlots.size());

        List<String> available = new ArrayList<>();
        List<String> ownTitles = store.getTitles(viewer.getUniqueId());
        List<String> ownOffers = session.getOffers(viewer.getUniqueId());
        List<String> otherOwned = store.getTitles(session.getOtherUuid(viewer.getUniqueId()));

        // A title is listed only if the viewer owns it, has not already offered it, and the
        // partner does not already own it; the store's order is kept.
        for (String title : ownTitles) {
            if (ownOffers.contains(title) || otherOwned.contains(title)) continue;
            available.add(title);
        }

        // The empty-state title is chosen whenever no title passes the filter, so the player sees
        // why the menu is blank.
        String title = ColorUtil.colorize(tradeService.getTradeCfg().cfg().getString(
                available.isEmpty() ? "picker.empty-title" : "picker.title",
                available.isEmpty() ? "&0Выбор титула &8(Закрыть ESC)" : "&0Добавить титул"
        ));

        // Example: 30 titles and 28 slots give ceil(30/28) = 2 pages; page 2 then spans indices
        // 28..30. An empty list still yields 1 page, and safePage pulls a request such as 0 or 5
        // back into 1..pages.
        int pages = Math.max(1, (int) Math.ceil(available.size() / (double) perPage));
        int safePage = Math.max(1, Math.min(page, pages));
        int from = (safePage - 1) * perPage;
        int to = Math.min(available.size(), from + perPage);

        Inventory inv = Bukkit.createInventory(new Holder(viewer.getUniqueId(), safePage, pages), size, title);
        // Pane goes first so the title, navigation and empty items placed after it overwrite pane
        // glass in any shared slot.
        placePane(inv);
        // The min guards keep both subList bounds within the list, so a slice past the end yields
        // an empty list rather than an exception.
        placeTitles(inv, contentSlots, available.subList(Math.min(from, available.size()), Math.min(to, available.size())));
        placeNavigation(inv, safePage, pages);
        placeEmptyItem(inv, available.isEmpty());
        viewer.openInventory(inv);
    }

    private void placePane(Inventory inv) {
        ConfigurationSection sec = tradeService.getTradeCfg().cfg().getConfigurationSection("picker.pane");
        if (sec == null) return;

        ItemStack item = buildSimpleItem(
                parseMaterial(sec.getString("material"), Material.GRAY_STAINED_GLASS_PANE),
                sec.getString("display_name", " "),
                sec.getStringList("lore")
        );
        // Null or out-of-range slot numbers from the config are skipped instead of throwing.
        for (Integer slot : sec.getIntegerList("slots")) {
            if (slot == null || slot < 0 || slot >= inv.getSize()) continue;
            inv.setItem(slot, item);
        }
    }

    private void placeTitles(Inventory inv, List<Integer> slots, List<String> titles) {
        ConfigurationSection sec = tradeService.getTradeCfg().cfg().getConfigurationSection("picker.title-item");
        // With no title-item section, a name tag named after the title with one default hint line
        // is used.
        Material material = parseMaterial(sec == null ? null : sec.getString("material"), Material.NAME_TAG);
        String displayName = sec == null ? "{title}" : sec.getString("display_name", "{title}");
        List<String> loreTemplate = sec == null ? List.of("&7Нажмите, чтобы добавить титул.") : sec.getStringList("lore");

        // Stops at whichever list runs out first; since the page slice is at most perPage long,
        // every title on the page gets a slot.
        for (int i = 0; i < slots.size() && i < titles.size(); i++) {
            String title = titles.get(i);
            ItemStack item = new ItemStack(material);
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                meta.setDisplayName(tradeService.applyPlaceholders(displayName, Map.of("{title}", title)));
                List<String> lore = new ArrayList<>();
                for (String line : loreTemplate) {
                    lore.add(tradeService.applyPlaceholders(line, Map.of("{title}", title)));
                }
                meta.setLore(lore);
                // The raw title is stored beside the action so the click handler identifies the
                // title without parsing the coloured display name.
                meta.getPersistentDataContainer().set(keyAction, PersistentDataType.STRING, "pick_title");
                meta.getPersistentDataContainer().set(keyTitle, PersistentDataType.STRING, title);
                item.setItemMeta(meta);
            }
            inv.setItem(slots.get(i), item);
        }
    }

    private void placeNavigation(Inventory inv, int page, int pages) {
        // Single-page menus get no navigation at all.
        if (pages <= 1) return;
        // The fallback slots form the bottom row of a 54-slot menu; in smaller menus they fall
        // outside and the item is skipped unless the config sets a slot. The info item gets no
        // action, so clicking it does nothing.
        placeNavItem(inv, "picker.navigation.prev", 45, page, pages, "prev_page");
        placeNavItem(inv, "picker.navigation.info", 49, page, pages, null);
        placeNavItem(inv, "picker.navigation.next", 53, page, pages, "next_page");
    }

    private void placeNavItem(Inventory inv, String path, int fallbackSlot, int page, int pages, String action) {
        ConfigurationSection sec = tradeService.getTradeCfg().cfg().getConfigurationSection(path);
        // A missing section means that button is not shown, even when there are several pages.
        if (sec == null) return;
        ItemStack item = buildSimpleItem(
                parseMaterial(sec.getString("material"), Material.ARROW),
                sec.getString("display_name", " ").replace("{page}", String.valueOf(page)).replace("{pages}", String.valueOf(pages)),
                replacePageLore(sec.getStringList("lore"), page, pages)
        );
        if (action != null) {
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                meta.getPersistentDataContainer().set(keyAction, PersistentDataType.STRING, action);
                item.setItemMeta(meta);
            }
        }
        int slot = sec.getInt("slot", fallbackSlot);
        if (slot >= 0 && slot < inv.getSize()) inv.setItem(slot, item);
    }

    private void placeEmptyItem(Inventory inv, boolean empty) {
        if (!empty) return;
        ConfigurationSection sec = tradeService.getTradeCfg().cfg().getConfigurationSection("picker.empty-item");
        if (sec == null) return;
        // Defaults to slot 22, or the last slot in a smaller menu: for size 9, min(22, 8) = 8.
        int slot = sec.getInt("slot", Math.min(22, inv.getSize() - 1));
        if (slot >= 0 && slot < inv.getSize()) {
            inv.setItem(slot, buildSimpleItem(
                    parseMaterial(sec.getString("material"), Material.BARRIER),
                    sec.getString("display_name", "&cНет доступных титулов"),
                    sec.getStringList("lore")
            ));
        }
    }

    private List<String> replacePageLore(List<String> lines, int page, int pages) {
        List<String> out = new ArrayList<>();
        for (String line : lines) {
            out.add(line.replace("{page}", String.valueOf(page)).replace("{pages}", String.valueOf(pages)));
        }
        return out;
    }

    private ItemStack buildSimpleItem(Material material, String displayName, List<String> loreLines) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(ColorUtil.colorize(displayName == null ? " " : displayName));
            List<String> lore = new ArrayList<>();
            for (String line : loreLines) lore.add(ColorUtil.colorize(line));
            meta.setLore(lore);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Examples: 0 becomes 9, 20 has remainder 2 and rounds up to 27, 60 is capped at 54.
     */
    private int normalizeInventorySize(int size) {
        if (size < 9) return 9;
        if (size > 54) return 54;
        int mod = size % 9;
        return mod == 0 ? size : size + (9 - mod);
    }

    /**
     * Accepts material names in any case; a blank or unknown name gives the fallback instead of an
     * error.
     */
    private Material parseMaterial(String raw, Material fallback) {
        if (raw == null || raw.trim().isEmpty()) return fallback;
        try {
            return Material.valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return fallback;
        }
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;
        if (!(event.getView().getTopInventory().getHolder() instanceof Holder)) return;
        // Every click is cancelled while this menu is on top, including in the player's own
        // inventory, so nothing can be shift-clicked or placed into it; only then are clicks
        // outside the menu dropped.
        event.setCancelled(true);
        if (event.getRawSlot() < 0 || event.getRawSlot() >= event.getView().getTopInventory().getSize()) return;
        ItemStack current = event.getCurrentItem();
        if (current == null || current.getType() == Material.AIR) return;
        ItemMeta meta = current.getItemMeta();
        if (meta == null) return;

        Player player = (Player) event.getWhoClicked();
        Holder holder = (Holder) event.getView().getTopInventory().getHolder();
        String action = meta.getPersistentDataContainer().get(keyAction, PersistentDataType.STRING);
        if (action == null || action.isEmpty()) return;

        // Paging is bounded by the holder's values; a prev click on page 1 or next on the last
        // page matches no branch and does nothing.
        if ("prev_page".equals(action) && holder.page > 1) {
            // Marked before open so the close event fired by replacing the inventory is consumed
            // rather than triggering the trade-menu reopen.
            tradeService.markInventoryTransition(player.getUniqueId());
            open(player, holder.page - 1);
            return;
        }
        if ("next_page".equals(action) && holder.page < holder.pages) {
            tradeService.markInventoryTransition(player.getUniqueId());
            open(player, holder.page + 1);
            return;
        }
        if ("pick_title".equals(action)) {
            String title = meta.getPersistentDataContainer().get(keyTitle, PersistentDataType.STRING);
            // Only a successful addition returns the player to the trade menu; on failure the
            // picker stays open.
            if (title != null && tradeService.addTitleToOffer(player, title)) {
                tradeService.markInventoryTransition(player.getUniqueId());
                tradeService.openTradeMenu(player);
            }
        }
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        // Drags are blocked too, since they bypass the click handler and could move items into the
        // menu.
        if (event.getView().getTopInventory().getHolder() instanceof Holder) event.setCancelled(true);
    }

    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        if (!(event.getInventory().getHolder() instanceof Holder)) return;
        if (!(event.getPlayer() instanceof Player)) return;
        Player player = (Player) event.getPlayer();
        // Without an active session or with close protection off, closing the picker simply closes
        // it.
        if (!tradeService.hasActiveSession(player.getUniqueId()) || !tradeService.isCloseProtectionEnabled()) return;
        if (tradeService.consumeInventoryTransition(player.getUniqueId())) return;
        // The trade menu is reopened one tick later rather than inside the close event, and the
        // player and session are checked again because either may have gone in between.
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (player.isOnline() && tradeService.hasActiveSession(player.getUniqueId())) {
                tradeService.openTradeMenu(player);
            }
        });
    }
}
