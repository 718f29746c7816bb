/*
 * Shows one player's titles in a paged chest inventory and lets a permitted viewer remove a title
 * by clicking it. open builds each page from profile.yml: it works out the content slots and
 * clamps the page, then draws pane, titles and navigation. It keeps the target, page and a
 * slot-to-title map in a Holder. onClick, registered from the constructor, recognizes these
 * inventories by that holder and turns pages. On a title click it removes the title, clears the
 * LuckPerms meta by console command if the title was active, and reopens the page.
 */
package com.zenleto.kastcustomtitle.gui;

import com.zenleto.kastcustomtitle.KastCustomTitlePlugin;
import com.zenleto.kastcustomtitle.data.PlayerStore;
import com.zenleto.kastcustomtitle.util.ColorUtil;
import com.zenleto.kastcustomtitle.util.ItemStackUtil;
import com.zenleto.kastcustomtitle.util.SlotRangeUtil;
import com.zenleto.kastcustomtitle.util.YamlFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class ProfileMenu implements Listener {
    public static final String PERMISSION = "kastcustomtitle.profile";

    private final KastCustomTitlePlugin plugin;
    private final PlayerStore store;
    private final YamlFile cfg;

    public ProfileMenu(KastCustomTitlePlugin plugin, PlayerStore store, YamlFile profileCfg) {
        this.plugin = plugin;
        this.store = store;
        this.cfg = profileCfg;
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    /**
     * Holder serves only as a marker and state carrier for onClick; getInventory returns null. The
     * slotToTitle map is handed in empty and filled by placeTitles after the inventory exists.
     */
    private static final class Holder implements InventoryHolder {
        private final UUID targetUuid;
        private final String targetName;
        private final int page;
        private final int pages;
        private final Map<Integer, String> slotToTitle;

        private Holder(UUID targetUuid, String targetName, int page, int pages, Map<Integer, String> slotToTitle) {
            this.targetUuid = targetUuid;
            this.targetName = targetName;
            this.page = page;
            this.pages = pages;
            this.slotToTitle = slotToTitle;
        }

        @Override
        public Inventory getInventory() {
            return null;
        }
    }

    public void open(Player viewer, UUID targetUuid, String targetName) {
        open(viewer, targetUuid, targetName, 1);
    }

    public void open(Player viewer, UUID targetUuid, String targetName, int page) {
        // The size is clamped to 9..54 and rounded up to a full row: 3 becomes 9, 20 becomes 27,
        // 60 becomes 54.
        int size = normalizeInventorySize(cfg.cfg().getInt("menu.size", 54));
        String title = cfg.cfg().getString("menu.title", "&0Профиль игрока: {player}").replace("{player}", targetName == null ? "?" : targetName);
        List<String> allTitles = store.getTitles(targetUuid);

        ConfigurationSection navPrev = cfg.cfg().getConfigurationSection("navigation.prev");
        ConfigurationSection navNext = cfg.cfg().getConfigurationSection("navigation.next");
        ConfigurationSection navInfo = cfg.cfg().getConfigurationSection("navigation.info");

        // An absent navigation section yields -1, which matches no slot, so no content slot is
        // reserved for it.
        int prevSlot = navPrev == null ? -1 : navPrev.getInt("slot", 45);
        int nextSlot = navNext == null ? -1 : navNext.getInt("slot", 53);
        int infoSlot = navInfo == null ? -1 : navInfo.getInt("slot", 49);

        List<Integer> contentSlots = new ArrayList<>(SlotRangeUtil.parseSlots(cfg.cfg(), "title-range", size, "10-43"));
        List<Integer> paneSlots = cfg.cfg().getIntegerList("pane.slots");
        // Pane and navigation slots are taken out of the content list. Navigation slots stay
        // reserved even when there is only one page and no buttons are drawn.
        if (paneSlots != null && !paneSlots.isEmpty()) contentSlots.removeIf(paneSlots::contains);
        contentSlots.removeIf(s -> s != null && (s == prevSlot || s == nextSlot || s == infoSlot));
        if (contentSlots.isEmpty()) {
            // Fallback: never produce an empty menu because of bad slot config.
            for (int i = 0; i < size; i++) {
                if (paneSlots != null && paneSlots.contains(i)) continue;
                if (i == prevSlot || i == nextSlot || i == infoSlot) continue;
                contentSlots.add(i);
            }
        }

        // Example: 30 titles over 28 content slots gives 2 pages, and a request for page 5 is
        // clamped to 2, showing titles 28 and 29. With no titles, pages is 1 and the page list is
        // empty.
        int perPage = Math.max(1, contentSlots.size());
        int pages = Math.max(1, (int) Math.ceil(allTitles.size() / (double) perPage));
        int safePage = Math.min(Math.max(1, page), pages);
        int from = (safePage - 1) * perPage;
        int to = Math.min(allTitles.size(), from + perPage);
        // The sublist is a view of the list returned by getTitles, which is already a copy.
        List<String> pageTitles = allTitles.subList(Math.min(from, allTitles.size()), Math.min(to, allTitles.size()));

        Map<Integer, String> slotToTitle = new HashMap<>();
        // The same slotToTitle map goes into the holder and into placeTitles, so later clicks see
        // the slots filled here.
        Inventory inv = Bukkit.createInventory(new Holder(targetUuid, targetName, safePage, pages, slotToTitle), size, ColorUtil.colorize(title));

        // Order matters: titles, the barrier and navigation are drawn after the pane and overwrite
        // it in any shared slot.
        placePane(inv);
        placeTitles(inv, pageTitles, contentSlots, slotToTitle);
        placeNavigation(inv, navPrev, navNext, navInfo, safePage, pages);

        viewer.openInventory(inv);
    }

    private int normalizeInventorySize(int size) {
        if (size < 9) return 9;
        if (size > 54) return 54;
        int mod = size % 9;
        return mod == 0 ? size : size + (9 - mod);
    }

    private void placePane(Inventory inv) {
        ConfigurationSection pane = cfg.cfg().getConfigurationSection("pane");
        if (pane == null) return;
        ItemStack glass = ItemStackUtil.createItem(
                ItemStackUtil.parseMaterial(pane.getString("material"), Material.GRAY_STAINED_GLASS_PANE),
                pane.getString("display_name", " "),
                null
        );
        for (Integer slot : pane.getIntegerList("slots")) {
            if (slot == null || slot < 0 || slot >= inv.getSize()) continue;
            inv.setItem(slot, glass);
        }
    }

    private void placeTitles(Inventory inv, List<String> pageTitles, List<Integer> contentSlots, Map<Integer, String> slotToTitle) {
        ConfigurationSection titleItem = cfg.cfg().getConfigurationSection("title-item");
        // Without a title-item section nothing is placed, not even the empty-list barrier.
        if (titleItem == null) return;

        if (pageTitles.isEmpty()) {
            ItemStack barrier = new ItemStack(Material.BARRIER);
            ItemMeta meta = barrier.getItemMeta();
            if (meta != null) {
                meta.setDisplayName(ColorUtil.colorize("&cУ игрока нет титулов"));
                barrier.setItemMeta(meta);
            }
            // The barrier goes in slot 22, or in the last slot of a smaller inventory (slot 8 for
            // size 9). It is not added to slotToTitle, so clicking it does nothing.
            inv.setItem(Math.min(22, inv.getSize() - 1), barrier);
            return;
        }

        Material material = ItemStackUtil.parseMaterial(titleItem.getString("material"), Material.NAME_TAG);
        // The loop stops at the shorter list. Every item shares one display name and shows its
        // title only through {title} in the lore. Only slots placed here are recorded for clicks.
        for (int i = 0; i < pageTitles.size() && i < contentSlots.size(); i++) {
            String title = pageTitles.get(i);
            int slot = contentSlots.get(i);

            ItemStack item = new ItemStack(material);
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                meta.setDisplayName(ColorUtil.colorize(titleItem.getString("display_name", " ")));
                List<String> lore = new ArrayList<>();
                for (String line : titleItem.getStringList("lore")) {
                    lore.add(ColorUtil.colorize(line.replace("{title}", title)));
                }
                meta.setLore(lore);
                item.setItemMeta(meta);
            }
            inv.setItem(slot, item);
            slotToTitle.put(slot, title);
        }
    }

    private void placeNavigation(Inventory inv, ConfigurationSection navPrev, ConfigurationSection navNext, ConfigurationSection navInfo, int page, int pages) {
        // Buttons appear only with more than one page, matching the pages check in onClick;
        // out-of-range slots are skipped.
        if (pages <= 1) return;
        if (navPrev != null) {
            int slot = navPrev.getInt("slot", 45);
            if (slot >= 0 && slot < inv.getSize()) inv.setItem(slot, buildNavItem(navPrev, page, pages));
        }
        if (navNext != null) {
            int slot = navNext.getInt("slot", 53);
            if (slot >= 0 && slot < inv.getSize()) inv.setItem(slot, buildNavItem(navNext, page, pages));
        }
        if (navInfo != null) {
            int slot = navInfo.getInt("slot", 49);
            if (slot >= 0 && slot < inv.getSize()) inv.setItem(slot, buildNavItem(navInfo, page, pages));
        }
    }

    /**
     * The same builder serves prev, next and info. {page} and {pages} are replaced in both name
     * and lore, and the material defaults to ARROW.
     */
    private ItemStack buildNavItem(ConfigurationSection sec, int page, int pages) {
        List<String> lore = new ArrayList<>();
        for (String line : sec.getStringList("lore")) {
            lore.add(ColorUtil.colorize(line.replace("{page}", String.valueOf(page)).replace("{pages}", String.valueOf(pages))));
        }
        return ItemStackUtil.createItem(
                ItemStackUtil.parseMaterial(sec.getString("material"), Material.ARROW),
                sec.getString("display_name", " ").replace("{page}", String.valueOf(page)).replace("{pages}", String.valueOf(pages)),
                lore
        );
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;
        if (!(event.getInventory().getHolder() instanceof Holder)) return;

        // The click is cancelled before the slot check, so clicks in the viewer's own inventory
        // below are blocked too while this menu is open.
        event.setCancelled(true);
        Player viewer = (Player) event.getWhoClicked();
        // Only raw slots below the top inventory's size belong to the menu; any other click stops
        // here.
        if (event.getRawSlot() < 0 || event.getRawSlot() >= event.getView().getTopInventory().getSize()) return;

        Holder holder = (Holder) event.getInventory().getHolder();
        if (holder.pages > 1) {
            ConfigurationSection navPrev = cfg.cfg().getConfigurationSection("navigation.prev");
            ConfigurationSection navNext = cfg.cfg().getConfigurationSection("navigation.next");
            // An absent navigation section has no button, as in open(), so its default slot stays
            // free for content.
            int prevSlot = navPrev == null ? -1 : navPrev.getInt("slot", 45);
            int nextSlot = navNext == null ? -1 : navNext.getInt("slot", 53);
            // Prev on the first page or next on the last page does nothing, but it still returns
            // before title handling.
            if (event.getRawSlot() == prevSlot) {
                if (holder.page > 1) open(viewer, holder.targetUuid, holder.targetName, holder.page - 1);
                return;
            }
            if (event.getRawSlot() == nextSlot) {
                if (holder.page < holder.pages) open(viewer, holder.targetUuid, holder.targetName, holder.page + 1);
                return;
            }
        }

        String clickedTitle = holder.slotToTitle.get(event.getRawSlot());
        if (clickedTitle == null) return;
        // open itself checks no permission; removal needs kastcustomtitle.profile or
        // kastcustomtitle.admin.
        if (!viewer.hasPermission(PERMISSION) && !viewer.hasPermission("kastcustomtitle.admin")) {
            viewer.sendMessage(ChatColor.RED + "Недостаточно прав.");
            return;
        }

        // The active title is read before removal because removeTitle clears it when it matches.
        String activeBefore = store.getActive(holder.targetUuid);
        boolean removed = store.removeTitle(holder.targetUuid, clickedTitle);
        if (!removed) {
            viewer.sendMessage(ChatColor.RED + "Титул не найден или уже удален.");
            return;
        }

        if (activeBefore != null && ColorUtil.toCanonicalHexTags(activeBefore).equals(ColorUtil.toCanonicalHexTags(clickedTitle))) {
            String clearCmd = plugin.getConfig().getString("luckperms.clear-command", null);
            String type = plugin.getConfig().getString("luckperms.type", "suffix").toLowerCase();
            // With no clear-command set, the default is "lp user %player_name% meta clear suffix",
            // or prefix when luckperms.type contains "prefix".
            if (clearCmd == null || clearCmd.trim().isEmpty()) clearCmd = "lp user %player_name% meta clear " + (type.contains("prefix") ? "prefix" : "suffix");
            String targetName = resolvePlayerName(holder.targetUuid, holder.targetName);
            // The command runs as the console, with %player_name% replaced by the resolved name.
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), clearCmd.replace("%player_name%", targetName));
        }

        viewer.sendMessage(ColorUtil.colorize("&aТитул удален у игрока &f" + resolvePlayerName(holder.targetUuid, holder.targetName) + "&a: &f" + clickedTitle));
        // Reopens the same page, and open clamps it, so removing the only title on page 2 lands on
        // page 1.
        open(viewer, holder.targetUuid, holder.targetName, holder.page);
    }

    private String resolvePlayerName(UUID uuid, String fallback) {
        // Prefers the server's stored name for the UUID, then the name given to open, then the
        // UUID string.
        try {
            String fromOffline = Bukkit.getOfflinePlayer(uuid).getName();
            if (fromOffline != null && !fromOffline.isEmpty()) return fromOffline;
        } catch (Exception ignored) {
        }
        if (fallback != null && !fallback.isEmpty()) return fallback;
        return uuid.toString();
    }

}
