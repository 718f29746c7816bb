package com.zenleto.kastcustomtitle.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class ItemStackUtil {

    private ItemStackUtil() {}

    /** Blank or unknown names, matched case-insensitively after trimming, give the fallback. */
    public static Material parseMaterial(String raw, Material fallback) {
        // Trimming and Locale.ROOT let " name_tag " parse as NAME_TAG whatever the server locale.
        if (raw == null || raw.trim().isEmpty()) return fallback;
        try {
            return Material.valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return fallback;
        }
    }

    /** A colourised name (a single space when null) and lore; a null lore gives none. */
    public static ItemStack createItem(Material material, String displayName, List<String> loreLines) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        // AIR has no meta, so the item comes back without a name or lore.
        if (meta != null) {
            meta.setDisplayName(ColorUtil.colorize(displayName == null ? " " : displayName));
            if (loreLines != null) {
                List<String> lore = new ArrayList<>();
                for (String line : loreLines) lore.add(ColorUtil.colorize(line));
                meta.setLore(lore);
            }
            // getItemMeta returns a copy, so the changes only take effect once the meta is set
            // back.
            item.setItemMeta(meta);
        }
        return item;
    }
}
