package com.zenleto.kastcustomtitle.util;

import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * Sends configured chat messages: a list is one chat line per entry, a string one line.
 */
public final class ConfigMessageUtil {

    private ConfigMessageUtil() {}

    /**
     * Sends the value at path, or the fallback when the path is missing; an empty fallback sends
     * nothing.
     */
    public static void sendMessages(Player player, ConfigurationSection cfg, String path, String fallback,
                                    Map<String, String> placeholders) {
        List<String> lines;
        // The list check comes first because a list path also counts as contained.
        if (cfg.isList(path)) {
            lines = cfg.getStringList(path);
        } else if (cfg.contains(path)) {
            // A path that is present but blank still sends one line; the fallback is only used for
            // a missing path.
            lines = List.of(cfg.getString(path, ""));
        } else if (fallback != null && !fallback.isEmpty()) {
            lines = List.of(fallback);
        } else {
            return;
        }
        for (String line : lines) {
            // The prefix is stripped before placeholders are applied, so a placeholder value that
            // starts with [message] is kept as it is.
            player.sendMessage(applyPlaceholders(stripMessagePrefix(line), placeholders));
        }
    }

    /** Replaces each key by its value (a null map replaces nothing), then colourises. */
    public static String applyPlaceholders(String text, Map<String, String> placeholders) {
        String out = text == null ? "" : text;
        if (placeholders != null) {
            for (Map.Entry<String, String> entry : placeholders.entrySet()) {
                // Entries are applied in the map's iteration order, so a value containing another
                // key may be replaced again.
                out = out.replace(entry.getKey(), entry.getValue());
            }
        }
        return ColorUtil.colorize(out);
    }

    /** Drops a leading [message] tag, in any case, and the spaces after it. */
    public static String stripMessagePrefix(String line) {
        if (line == null) return "";
        return line.replaceFirst("(?i)^\\[message]\\s*", "");
    }
}
