/*
 * Renders a chest menu for each participant of a trade session and turns clicks on it into calls
 * on the trade service. The layout comes from the trade config's "menu" section: a divider, the
 * viewer's own offered titles with an add button, the other player's offers, cancel and ready
 * buttons, and a status item with a countdown. Each button item carries an action string in its
 * persistent data, and the click handler reads that string back to pick the service call. open may
 * create and show a new inventory, while refresh only redraws one the viewer already has open.
 * Closing the menu during an active session reopens it on the next tick unless the service marked
 * the close as an intended switch to another inventory.
 */
package com.zenleto.kastcustomtitle.trade;

import com.zenleto.kastcustomtitle.KastCustomTitlePlugin;
import com.zenleto.kastcustomtitle.util.ColorUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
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
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Registers itself as an event listener when constructed, so a single instance handles clicks,
 * drags, closes and quits for every inventory tagged with its Holder.
 */
public final class TradeMenu implements Listener {
    private final KastCustomTitlePlugin plugin;
    private final TitleTradeService tradeService;
    /**
     * Persistent-data key holding the button action ("add_offer", "cancel_trade", "toggle_ready"
     * or "remove_offer") that onClick dispatches on.
     */
    private final NamespacedKey keyAction;
    /**
     * Persistent-data key holding the offered title on removable offer items, read back when such
     * an item is right-clicked.
     */
    private final NamespacedKey keyTitle;

    /**
     * Marks an inventory as a trade menu and records whose menu it is; getInventory returns null,
     * so the type is only ever used through instanceof checks on getHolder.
     */
    public static final class Holder implements InventoryHolder {
        private final UUID viewerUuid;

        private Holder(UUID viewerUuid) {
            this.viewerUuid = viewerUuid;
        }

        public UUID getViewerUuid() {
            return viewerUuid;
        }

        @Override
        public Inventory getInventory() {
            return null;
        }
    }

    public TradeMenu(KastCustomTitlePlugin plugin, TitleTradeService tradeService) {
        this.plugin = plugin;
        this.tradeService = tradeService;
        this.keyAction = new NamespacedKey(plugin, "ctitle_trade_action");
        this.keyTitle = new NamespacedKey(plugin, "ctitle_trade_title");
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    public void open(Player viewer) {
        // May create a new inventory and open it for the viewer.
        render(viewer, true);
    }

    public void refresh(Player viewer) {
        // Redraws only a menu the viewer already has open; nothing is opened if none matches.
        render(viewer, false);
    }

    private void render(Player viewer, boolean allowOpen) {
        // Players without a session get nothing, whichever entry point was used.
        TradeSession session = tradeService.getSession(viewer.getUniqueId());
        if (session == null) return;

        // The configured size is rounded to a valid chest size, so for example 50 becomes 54.
        int size = normalizeInventorySize(tradeService.getTradeCfg().cfg().getInt("menu.size", 54));
        String title = ColorUtil.colorize(
                tradeService.getTradeCfg().cfg().getString("menu.title", "&0Обмен с игроком {player}")
                        .replace("{player}", session.getOtherName(viewer.getUniqueId()))
        );

        Inventory inv = null;
        // An open inventory is reused only when it is this viewer's trade menu with the same size
        // and the same title; if the other player's name in the title changes, a new inventory is
        // needed.
        if (viewer.getOpenInventory() != null && viewer.getOpenInventory().getTopInventory() != null) {
            Inventory current = viewer.getOpenInventory().getTopInventory();
            if (current.getHolder() instanceof Holder) {
                Holder holder = (Holder) current.getHolder();
                if (holder.getViewerUuid().equals(viewer.getUniqueId())
                        && current.getSize() == size
                        && title.equals(viewer.getOpenInventory().getTitle())) {
                    inv = current;
                }
            }
        }

        if (inv == null) {
            // With refresh, a viewer who has no matching menu open is left alone instead of having
            // the menu pushed onto them.
            if (!allowOpen) return;
            inv = Bukkit.createInventory(new Holder(viewer.getUniqueId()), size, title);
        }

        // Clearing first drops items in slots the renderers no longer fill, such as an offer that
        // has just been removed.
        inv.clear();
        renderContents(inv, viewer, session);
        // Skips openInventory when the viewer is already looking at this inventory, so reusing it
        // stays an in-place redraw.
        if (allowOpen && inv.getViewers().stream().noneMatch(h -> h.getUniqueId().equals(viewer.getUniqueId()))) {
            viewer.openInventory(inv);
        }
    }

    /**
     * Renderers run in this order, and a later one overwrites an earlier one on a shared slot; a
     * slot listed for both the divider and the status ends up showing the status item.
     */
    private void renderContents(Inventory inv, Player viewer, TradeSession session) {
        List<Integer> leftSlots = tradeService.getTradeCfg().cfg().getIntegerList("menu.left-offer-slots");
        List<Integer> rightSlots = tradeService.getTradeCfg().cfg().getIntegerList("menu.right-offer-slots");

        placeDivider(inv);
        placeOwnOffers(inv, leftSlots, session, viewer.getUniqueId());
        placeOtherOffers(inv, rightSlots, session, viewer.getUniqueId());
        placeCancel(inv);
        placeReady(inv, session, viewer.getUniqueId());
        placeStatus(inv, session, viewer.getUniqueId());
    }

    private void placeDivider(Inventory inv) {
        ConfigurationSection sec = tradeService.getTradeCfg().cfg().getConfigurationSection("menu.divider");
        if (sec == null) return;

        ItemStack item = buildSimpleItem(parseMaterial(sec.getString("material"), Material.GRAY_STAINED_GLASS_PANE),
                sec.getString("display_name", " "), sec.getStringList("lore"));
        // Null or out-of-range divider slots are skipped silently.
        for (Integer slot : sec.getIntegerList("slots")) {
            if (slot == null || slot < 0 || slot >= inv.getSize()) continue;
            inv.setItem(slot, item);
        }
    }

    private void placeOwnOffers(Inventory inv, List<Integer> slots, TradeSession session, UUID viewerUuid) {
        ConfigurationSection addSec = tradeService.getTradeCfg().cfg().getConfigurationSection("menu.add-title");
        ConfigurationSection offeredSec = tradeService.getTradeCfg().cfg().getConfigurationSection("menu.offered-title");

        // Offers fill the left slots in list order, the slot right after the last offer gets the
        // add button, and later slots stay empty. With 8 slots and 3 offers, indexes 0–2 show
        // offers, index 3 shows the add button, and 4–7 are blank. Once the offers reach the slot
        // count, no add button appears.
        List<String> offers = session.getOffers(viewerUuid);
        for (int i = 0; i < slots.size(); i++) {
            int slot = slots.get(i);
            if (i < offers.size()) {
                inv.setItem(slot, buildOfferedItem(offeredSec, offers.get(i), true));
            } else if (i == offers.size()) {
                // Each property falls back to its built-in default when the add-title section is
                // absent.
                ItemStack addItem = buildSimpleItem(
                        parseMaterial(addSec == null ? null : addSec.getString("material"), Material.ITEM_FRAME),
                        addSec == null ? "&eДобавить титул" : addSec.getString("display_name", "&eДобавить титул"),
                        addSec == null ? new ArrayList<>() : addSec.getStringList("lore")
                );
                ItemMeta meta = addItem.getItemMeta();
                if (meta != null) {
                    meta.getPersistentDataContainer().set(keyAction, PersistentDataType.STRING, "add_offer");
                    addItem.setItemMeta(meta);
                }
                inv.setItem(slot, addItem);
            }
        }
    }

    private void placeOtherOffers(Inventory inv, List<Integer> slots, TradeSession session, UUID viewerUuid) {
        ConfigurationSection offeredSec = tradeService.getTradeCfg().cfg().getConfigurationSection("menu.offered-title");
        List<String> offers = session.getOtherOffers(viewerUuid);
        // Stops at the shorter of the two lists, so offers beyond the configured right-hand slots
        // are not shown.
        for (int i = 0; i < slots.size() && i < offers.size(); i++) {
            inv.setItem(slots.get(i), buildOfferedItem(offeredSec, offers.get(i), false));
        }
    }

    private void placeCancel(Inventory inv) {
        ConfigurationSection sec = tradeService.getTradeCfg().cfg().getConfigurationSection("menu.cancel-button");
        if (sec == null) return;

        ItemStack item = buildSimpleItem(parseMaterial(sec.getString("material"), Material.RED_CONCRETE),
                sec.getString("display_name", "&c&lОтмена"), sec.getStringList("lore"));
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.getPersistentDataContainer().set(keyAction, PersistentDataType.STRING, "cancel_trade");
            item.setItemMeta(meta);
        }
        // Defaults to slot 46, and the button is not placed if the slot lies outside the
        // inventory.
        int slot = sec.getInt("slot", 46);
        if (slot >= 0 && slot < inv.getSize()) {
            inv.setItem(slot, item);
        }
    }

    private void placeReady(Inventory inv, TradeSession session, UUID viewerUuid) {
        boolean ready = session.isReady(viewerUuid);
        // A ready viewer sees the unready button, and vice versa. Both carry the same toggle_ready
        // action, so a click always flips the state.
        String path = ready ? "menu.unready-button" : "menu.ready-button";
        ConfigurationSection sec = tradeService.getTradeCfg().cfg().getConfigurationSection(path);
        if (sec == null) return;

        ItemStack item = buildSimpleItem(parseMaterial(sec.getString("material"),
                        ready ? Material.YELLOW_CONCRETE : Material.GREEN_CONCRETE),
                sec.getString("display_name", ready ? "&e&lУбрать готово" : "&a&lГотово"),
                sec.getStringList("lore"));
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.getPersistentDataContainer().set(keyAction, PersistentDataType.STRING, "toggle_ready");
            item.setItemMeta(meta);
        }
        int slot = sec.getInt("slot", 47);
        if (slot >= 0 && slot < inv.getSize()) {
            inv.setItem(slot, item);
        }
    }

    private void placeStatus(Inventory inv, TradeSession session, UUID viewerUuid) {
        ConfigurationSection sec = tradeService.getTradeCfg().cfg().getConfigurationSection("menu.status");
        if (sec == null) return;

        int secondsLeft = 0;
        // A countdown end of 0 or less means no countdown. Otherwise the remaining time is rounded
        // up: 2300 ms left gives ceil(2.3) = 3. A time already past is clamped to 0.
        if (session.getCountdownEndAt() > 0L) {
            secondsLeft = (int) Math.ceil((session.getCountdownEndAt() - System.currentTimeMillis()) / 1000.0D);
            if (secondsLeft < 0) secondsLeft = 0;
        }

        Map<String, String> placeholders = new LinkedHashMap<>();
        placeholders.put("{self_name}", session.getName(viewerUuid));
        placeholders.put("{other_name}", session.getOtherName(viewerUuid));
        placeholders.put("{self_status}", tradeService.applyPlaceholders(session.isReady(viewerUuid) ? "&aГотов" : "&cНе готов", null));
        placeholders.put("{other_status}", tradeService.applyPlaceholders(session.isOtherReady(viewerUuid) ? "&aГотов" : "&cНе готов", null));
        placeholders.put("{countdown}", String.valueOf(secondsLeft));
        // The countdown line is empty when no seconds remain, and the lore loop below drops lines
        // that come out empty, so a lore line holding only {countdown_line} disappears.
        placeholders.put("{countdown_line}", secondsLeft > 0
                ? tradeService.applyPlaceholders(
                tradeService.getTradeCfg().cfg().getString("menu.status.countdown-line", "&eДо завершения: &f{countdown}"),
                Map.of("{countdown}", String.valueOf(secondsLeft))
        )
                : "");

        ItemStack item = new ItemStack(parseMaterial(sec.getString("material"), Material.PURPLE_STAINED_GLASS_PANE));
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(tradeService.applyPlaceholders(sec.getString("display_name", "&5Статус обмена"), placeholders));
            List<String> lore = new ArrayList<>();
            for (String line : sec.getStringList("lore")) {
                String applied = tradeService.applyPlaceholders(line, placeholders);
                if (!applied.isEmpty()) {
                    lore.add(applied);
                }
            }
            meta.setLore(lore);
            item.setItemMeta(meta);
        }

        int slot = sec.getInt("slot", 49);
        if (slot >= 0 && slot < inv.getSize()) {
            inv.setItem(slot, item);
        }
    }

    /**
     * Own offers (removable) use "removable-lore" and get the remove_offer action plus the title.
     * The other player's offers use "view-lore" and get no action, so clicks on them do nothing.
     */
    private ItemStack buildOfferedItem(ConfigurationSection sec, String title, boolean removable) {
        Material material = parseMaterial(sec == null ? null : sec.getString("material"), Material.NAME_TAG);
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            String name = sec == null ? "{title}" : sec.getString("display_name", "{title}");
            meta.setDisplayName(tradeService.applyPlaceholders(name, Map.of("{title}", title)));

            List<String> lore = new ArrayList<>();
            List<String> sourceLore = sec == null
                    ? new ArrayList<>()
                    : sec.getStringList(removable ? "removable-lore" : "view-lore");
            for (String line : sourceLore) {
                lore.add(tradeService.applyPlaceholders(line, Map.of("{title}", title)));
            }
            meta.setLore(lore);

            if (removable) {
                meta.getPersistentDataContainer().set(keyAction, PersistentDataType.STRING, "remove_offer");
                meta.getPersistentDataContainer().set(keyTitle, PersistentDataType.STRING, title);
            }
            item.setItemMeta(meta);
        }
        return item;
    }

    private ItemStack buildSimpleItem(Material material, String displayName, List<String> loreLines) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            // A null display name becomes a single space.
            meta.setDisplayName(ColorUtil.colorize(displayName == null ? " " : displayName));
            List<String> lore = new ArrayList<>();
            for (String line : loreLines) lore.add(ColorUtil.colorize(line));
            meta.setLore(lore);
            item.setItemMeta(meta);
        }
        return item;
    }

    private int normalizeInventorySize(int size) {
        // Clamps to 9..54 and rounds up to a multiple of 9: 0 gives 9, 10 gives 18, and 60 gives
        // 54.
        if (size < 9) return 9;
        if (size > 54) return 54;
        int mod = size % 9;
        return mod == 0 ? size : size + (9 - mod);
    }

    private Material parseMaterial(String raw, Material fallback) {
        // Matching is case-insensitive and ignores surrounding spaces; a blank or unknown name
        // yields the fallback.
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

        // Every click is cancelled while a trade menu is on top, including clicks in the player's
        // own lower inventory. Actions only run for raw slots within the top inventory.
        event.setCancelled(true);
        if (event.getRawSlot() < 0 || event.getRawSlot() >= event.getView().getTopInventory().getSize()) return;

        ItemStack current = event.getCurrentItem();
        if (current == null || current.getType() == Material.AIR) return;

        ItemMeta meta = current.getItemMeta();
        if (meta == null) return;

        String action = meta.getPersistentDataContainer().get(keyAction, PersistentDataType.STRING);
        if (action == null || action.isEmpty()) return;

        Player player = (Player) event.getWhoClicked();
        if ("cancel_trade".equals(action)) {
            tradeService.cancelSessionByPlayer(player);
            return;
        }
        if ("toggle_ready".equals(action)) {
            tradeService.toggleReady(player);
            return;
        }
        if ("add_offer".equals(action)) {
            // The transition is marked before the picker opens, so the close event this menu
            // receives is consumed in onClose instead of reopening the trade menu.
            tradeService.markInventoryTransition(player.getUniqueId());
            tradeService.openTradePicker(player, 1);
            return;
        }
        // Removal needs a right click; a left click on an own offer does nothing.
        if ("remove_offer".equals(action) && event.isRightClick()) {
            String title = meta.getPersistentDataContainer().get(keyTitle, PersistentDataType.STRING);
            if (title != null && !title.isEmpty()) {
                tradeService.removeTitleFromOffer(player, title);
            }
        }
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        // Drags are blocked for the same reason as clicks: items may not be placed into or moved
        // within the menu.
        if (event.getView().getTopInventory().getHolder() instanceof Holder) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        if (!(event.getInventory().getHolder() instanceof Holder)) return;
        if (!(event.getPlayer() instanceof Player)) return;

        Player player = (Player) event.getPlayer();
        // Checked in this order, the transition flag is only consumed when a session is active and
        // close protection is on.
        if (!tradeService.hasActiveSession(player.getUniqueId())) return;
        if (!tradeService.isCloseProtectionEnabled()) return;
        if (tradeService.consumeInventoryTransition(player.getUniqueId())) return;

        // Reopen the trade menu on the next tick while the session is still active
        Bukkit.getScheduler().runTask(plugin, () -> {
            // Re-checked on the next tick because the player may have left, or the session may
            // have ended, in between.
            if (!player.isOnline()) return;
            if (!tradeService.hasActiveSession(player.getUniqueId())) return;
            tradeService.openTradeMenu(player);
        });
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Every quit is forwarded, whether or not the player had a trade menu open.
        tradeService.handleQuit(event.getPlayer());
    }
}
