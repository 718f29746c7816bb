/*
 * Builds a chest menu that lists a player's saved titles, with optional pane, clear and create
 * buttons, and handles clicks on it. Each button or title item carries an action string (title
 * items also carry the raw title text) in its persistent data, and the click handler acts on that
 * tag, not on the slot or the name. The menu is recognized by comparing the open view's title with
 * the colorized configured title, so open and onClick must read the same key. Apply and clear run
 * console commands built from main-config templates and update the player store. Create spends a
 * credit and hands the player to the chat capture listener.
 */
package com.zenleto.kastcustomtitle.gui;

import com.zenleto.kastcustomtitle.KastCustomTitlePlugin;
import com.zenleto.kastcustomtitle.data.PlayerStore;
import com.zenleto.kastcustomtitle.listen.ListenerRegistry;
import com.zenleto.kastcustomtitle.util.ColorUtil;
import com.zenleto.kastcustomtitle.util.ConfigMessageUtil;
import com.zenleto.kastcustomtitle.util.ItemStackUtil;
import com.zenleto.kastcustomtitle.util.SlotRangeUtil;
import com.zenleto.kastcustomtitle.util.YamlFile;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public final class TitleMenu implements Listener {
    private final KastCustomTitlePlugin plugin;
    private final PlayerStore store;
    private final YamlFile menuCfg;
    /**
     * Persistent-data key for the item's action: "apply", "clear" or "create"; onClick dispatches
     * on it.
     */
    private final NamespacedKey keyAction;
    /**
     * Persistent-data key for the uncolorized title text on apply items; applyTitle reads it back.
     */
    private final NamespacedKey keyTitle;

    public TitleMenu(
        KastCustomTitlePlugin plugin,
        PlayerStore store,
        YamlFile menuCfg
    ) {
        this.plugin = plugin;
        this.store = store;
        this.menuCfg = menuCfg;
        this.keyAction = new NamespacedKey(plugin, "ctitle_action");
        this.keyTitle = new NamespacedKey(plugin, "ctitle_title");
        // Registration happens in the constructor, so each instance adds its own click handler.
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    public void open(Player player) {
        // The default of 54 is a full six-row chest; any configured value is clamped and rounded
        // first.
        int size = normalizeInventorySize(
            menuCfg.cfg().getInt("menu.size", 54)
        );
        String title = ColorUtil.colorize(
            menuCfg
                .cfg()
                .getString("menu.title", "&8Кастомные титулы")
        );

        // The holder is null, so onClick can recognize this menu only by its title string.
        Inventory inv = Bukkit.createInventory(null, size, title);
        // Order matters: panes and buttons go in before titles, because placePlayerTitles drops
        // any content slot that already holds an item.
        placePane(inv);
        placeClearButton(inv);
        placeCreateButton(inv, player);
        placePlayerTitles(inv, player);

        player.openInventory(inv);
    }

    /**
     * Clamps to 9..54, then rounds up to a multiple of 9. For example, 20 gives mod 2 and returns
     * 27; 60 returns 54; 0 returns 9.
     */
    private int normalizeInventorySize(int size) {
        if (size < 9) return 9;
        if (size > 54) return 54;
        int mod = size % 9;
        return mod == 0 ? size : size + (9 - mod);
    }

    private void placePane(Inventory inv) {
        ConfigurationSection pane =
            menuCfg.cfg().getConfigurationSection("gui.pane");
        if (pane == null) {
            return;
        }

        ItemStack glass = ItemStackUtil.createItem(
            ItemStackUtil.parseMaterial(
                pane.getString("material"),
                Material.GRAY_STAINED_GLASS_PANE
            ),
            pane.getString("display_name", " "),
            null
        );

        // Null and out-of-range slots are skipped, so a pane layout written for a larger menu
        // still works with a smaller size.
        for (Integer slot : pane.getIntegerList("slots")) {
            if (slot != null && slot >= 0 && slot < inv.getSize()) {
                inv.setItem(slot, glass);
            }
        }
    }

    private void placeClearButton(Inventory inv) {
        ConfigurationSection sec =
            menuCfg.cfg().getConfigurationSection("gui.clear");
        if (sec == null) {
            return;
        }

        ItemStack button = ItemStackUtil.createItem(
            ItemStackUtil.parseMaterial(
                sec.getString("material"),
                Material.BARRIER
            ),
            sec.getString("display_name", " "),
            sec.getStringList("lore")
        );

        // The "clear" tag is what makes the button clickable. Without meta, the button is placed
        // untagged and clicks on it do nothing.
        ItemMeta meta = button.getItemMeta();
        if (meta != null) {
            meta
                .getPersistentDataContainer()
                .set(keyAction, PersistentDataType.STRING, "clear");
            button.setItemMeta(meta);
        }

        // With the default 49 the button sits in the bottom row of a 54-slot menu. In menus of 49
        // slots or fewer it is not placed.
        int slot = sec.getInt("slot", 49);
        if (slot >= 0 && slot < inv.getSize()) {
            inv.setItem(slot, button);
        }
    }

    private void placeCreateButton(Inventory inv, Player player) {
        ConfigurationSection sec =
            menuCfg.cfg().getConfigurationSection("gui.create");
        if (sec == null) {
            return;
        }

        // The slot is checked before credits are read, so no store lookup happens when the button
        // cannot fit.
        int slot = sec.getInt("slot", 50);
        if (slot < 0 || slot >= inv.getSize()) {
            return;
        }

        // The count is read once at open time and is not refreshed while the menu stays open.
        int available = store.getCreationCredits(player.getUniqueId());
        ItemStack button = new ItemStack(
            ItemStackUtil.parseMaterial(
                sec.getString("material"),
                Material.BOOK
            )
        );

        ItemMeta meta = button.getItemMeta();
        if (meta != null) {
            // Both placeholder spellings get the same number. With 3 credits, "{available}" and
            // "{available_creations}" both become "3".
            String displayName = sec
                .getString("display_name", "&eСоздать кастомный титул")
                .replace("{available_creations}", String.valueOf(available))
                .replace("{available}", String.valueOf(available));
            meta.setDisplayName(ColorUtil.colorize(displayName));

            List<String> lore = new ArrayList<>();
            for (String line : sec.getStringList("lore")) {
                lore.add(
                    ColorUtil.colorize(
                        line
                            .replace(
                                "{available_creations}",
                                String.valueOf(available)
                            )
                            .replace("{available}", String.valueOf(available))
                    )
                );
            }
            meta.setLore(lore);
            meta
                .getPersistentDataContainer()
                .set(keyAction, PersistentDataType.STRING, "create");
            button.setItemMeta(meta);
        }

        inv.setItem(slot, button);
    }

    private void placePlayerTitles(Inventory inv, Player player) {
        // The order of this list decides the slot order, first title in the first free content
        // slot.
        List<String> titles = store.getTitles(player.getUniqueId());
        ConfigurationSection itemSec =
            menuCfg.cfg().getConfigurationSection("title-item");

        Material material = ItemStackUtil.parseMaterial(
            itemSec == null ? null : itemSec.getString("material"),
            Material.NAME_TAG
        );
        String displayName = (itemSec == null
            ? "&fСохраненный титул"
            : itemSec.getString("display_name", "&fСохраненный титул"));
        // When the section exists but has no lore, getStringList yields an empty list and the
        // items get no lore lines.
        List<String> loreTemplate = itemSec == null
            ? List.of("&7Титул: {title}")
            : itemSec.getStringList("lore");

        // Copied into a new ArrayList so removeIf works whatever list type parseSlots returns;
        // "10-43" is used when no range is configured.
        List<Integer> contentSlots = new ArrayList<>(
            SlotRangeUtil.parseSlots(
                menuCfg.cfg(),
                "title-range",
                inv.getSize(),
                "10-43"
            )
        );
        // Skip slots already taken by panes or buttons
        contentSlots.removeIf(slot -> {
            // Null entries are dropped so inv.getItem never gets a null index.
            if (slot == null) {
                return true;
            }
            ItemStack existing = inv.getItem(slot);
            return existing != null && existing.getType() != Material.AIR;
        });

        // Stops at whichever runs out first. With 30 free slots and 35 titles, only the first 30
        // are shown.
        for (int i = 0; i < contentSlots.size() && i < titles.size(); i++) {
            String title = titles.get(i);
            ItemStack item = new ItemStack(material);
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                meta.setDisplayName(ColorUtil.colorize(displayName));
                List<String> lore = new ArrayList<>();
                for (String line : loreTemplate) {
                    lore.add(
                        ColorUtil.colorize(line.replace("{title}", title))
                    );
                }
                meta.setLore(lore);
                // The raw title is stored alongside the action so applyTitle can colorize it
                // itself and save the uncolorized form.
                meta
                    .getPersistentDataContainer()
                    .set(keyAction, PersistentDataType.STRING, "apply");
                meta
                    .getPersistentDataContainer()
                    .set(keyTitle, PersistentDataType.STRING, title);
                item.setItemMeta(meta);
            }
            inv.setItem(contentSlots.get(i), item);
        }
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        // Only players can use the menu; other clickers are ignored before any config read.
        if (!(event.getWhoClicked() instanceof Player)) {
            return;
        }

        // The expected title is rebuilt on every click, so it always matches what open would
        // produce from the current config.
        String expectedTitle = ColorUtil.colorize(
            menuCfg
                .cfg()
                .getString("menu.title", "&8Кастомные титулы")
        );
        if (
            event.getView().getTitle() == null ||
            !event.getView().getTitle().equals(expectedTitle)
        ) {
            return;
        }

        // Cancelled before the slot check, so every click in the view, including the player's own
        // inventory below, is blocked and nothing can be moved in or out.
        event.setCancelled(true);
        Player player = (Player) event.getWhoClicked();

        // Raw slots below the top inventory's size belong to the menu. Higher ones are the
        // player's inventory, and negative ones are clicks outside the window.
        if (
            event.getRawSlot() < 0 ||
            event.getRawSlot() >= event.getView().getTopInventory().getSize()
        ) {
            return;
        }

        ItemStack item = event.getCurrentItem();
        if (item == null || item.getType() == Material.AIR) {
            return;
        }

        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return;
        }

        String action = meta
            .getPersistentDataContainer()
            .get(keyAction, PersistentDataType.STRING);
        // Untagged items such as pane glass end here without effect.
        if (action == null || action.isEmpty()) {
            return;
        }

        // Matching ignores case, but the tags written by this class are always lowercase.
        if ("apply".equalsIgnoreCase(action)) {
            applyTitle(player, meta);
        } else if ("clear".equalsIgnoreCase(action)) {
            clearTitle(player);
        } else if ("create".equalsIgnoreCase(action)) {
            startCreateFlow(player);
        }
    }

    private void startCreateFlow(Player player) {
        // Checked first so no credit is spent when chat input cannot be captured.
        if (ListenerRegistry.getChatCapture() == null) {
            player.sendMessage(
                ColorUtil.colorize("&cЧат-обработчик не инициализирован.")
            );
            return;
        }

        // The one-time limit is applied only when enabled, and before any credit is taken.
        if (
            plugin.getConfig().getBoolean("limits.one-time-create", false) &&
            store.hasCreated(player.getUniqueId())
        ) {
            sendConfigMessage(
                player,
                "messages.already-created",
                "&cВы уже создали кастомный титул.",
                null,
                null
            );
            return;
        }

        // This call both checks and spends a credit. On failure the current count is re-read for
        // the message.
        if (!store.tryConsumeCreationCredit(player.getUniqueId())) {
            int available = store.getCreationCredits(player.getUniqueId());
            sendConfigMessage(
                player,
                "messages.no-creation-credits",
                "&cУ вас нет доступных созданий титула.",
                "{available_creations}",
                String.valueOf(available)
            );
            return;
        }

        // The count is read after the credit is spent. A player with 2 credits sees 1 in the
        // prompt.
        player.closeInventory();
        int available = store.getCreationCredits(player.getUniqueId());
        sendConfigMessage(
            player,
            "messages.prompt-create",
            "&eНапишите желаемый титул в чат. Для отмены: &fотмена",
            "{available_creations}",
            String.valueOf(available)
        );

        // Called last, after the menu is closed and the prompt sent, so the next chat line is
        // taken as the title.
        ListenerRegistry.getChatCapture().startAwaiting(player);
    }

    private void applyTitle(Player player, ItemMeta meta) {
        String chosen = meta
            .getPersistentDataContainer()
            .get(keyTitle, PersistentDataType.STRING);
        if (chosen == null || chosen.isEmpty()) {
            return;
        }

        // Lowercased so "Prefix" counts as prefix. Any value other than "prefix" falls through to
        // the suffix template.
        final String type = plugin
            .getConfig()
            .getString("luckperms.type", "suffix")
            .toLowerCase();
        final int priority = plugin.getConfig().getInt("luckperms.priority",
            100
        );

        boolean clearBefore = plugin
            .getConfig()
            .getBoolean("luckperms.clear-before-apply", true);
        String clearBeforeCmd = plugin
            .getConfig()
            .getString(
                "luckperms.clear-before-apply-command",
                "lp user %player_name% meta clear suffix"
            );

        // The clear runs before the set command so the old meta is removed first and does not wipe
        // the new value.
        if (clearBefore) {
            Bukkit.dispatchCommand(
                Bukkit.getConsoleSender(),
                clearBeforeCmd.replace("%player_name%", player.getName())
            );
        }

        // Resolves to luckperms.apply-command-template-prefix or ...-suffix.
        String templateKey =
            "luckperms.apply-command-template-" +
            ("prefix".equals(type) ? "prefix" : "suffix");
        // Trimmed, so a blank template counts as missing and the built-in default below is used.
        String template = plugin.getConfig().getString(templateKey, "").trim();

        if (template.isEmpty()) {
            if ("prefix".equals(type)) {
                template =
                    "lp user %player_name% meta setprefix {priority} \"{value}\"";
            } else {
                template =
                    "lp user %player_name% meta setsuffix {priority} \"{value}\"";
            }
        }

        // Backslashes and quotes are escaped so the value stays one quoted argument
        String escaped = ColorUtil.colorize(chosen)
            .replace("\\", "\\\\")
            .replace("\"", "\\\"");
        // Player Steve, priority 100 and title a"b give: lp user Steve meta setsuffix 100 "a\"b".
        String cmd = template
            .replace("%player_name%", player.getName())
            .replace("{priority}", String.valueOf(priority))
            .replace("{value}", escaped);

        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
        // The store keeps the uncolorized title, the same text held in the item's persistent data.
        store.setActive(player.getUniqueId(), chosen);

        sendConfigMessage(
            player,
            "messages.applied-lines",
            "&aТитул применен: {title}",
            "{title}",
            chosen
        );
        player.closeInventory();
        player.playSound(
            player.getLocation(),
            Sound.ENTITY_PLAYER_LEVELUP,
            1f,
            1.25f
        );
    }

    private void clearTitle(Player player) {
        // Read from its own key, separate from clear-before-apply-command, though the default
        // string is the same.
        String clearCmd = plugin
            .getConfig()
            .getString("luckperms.clear-command", "lp user %player_name% meta clear suffix");
        Bukkit.dispatchCommand(
            Bukkit.getConsoleSender(),
            clearCmd.replace("%player_name%", player.getName())
        );
        // The store is cleared only after the console command has been dispatched.
        store.clearActive(player.getUniqueId());
        sendConfigMessage(
            player,
            "messages.cleared-lines",
            "&aТитул сброшен.",
            null,
            null
        );
        player.closeInventory();
        player.playSound(
            player.getLocation(),
            Sound.ENTITY_PLAYER_LEVELUP,
            1f,
            1.25f
        );
    }

    /**
     * The placeholder map is built only when both parts are non-null, since Map.of rejects nulls.
     * Otherwise null is passed on.
     */
    private void sendConfigMessage(
        Player player,
        String path,
        String fallback,
        String placeholder,
        String value
    ) {
        ConfigMessageUtil.sendMessages(
            player,
            plugin.getConfig(),
            path,
            fallback,
            placeholder != null && value != null
                ? Map.of(placeholder, value)
                : null
        );
    }
}
