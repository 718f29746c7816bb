/*
 * Exposes the number of titles awaiting moderation to PlaceholderAPI under the "kast" identifier,
 * reading it fresh from the plugin's moderation service on each request.
 */
package com.zenleto.kastcustomtitle.placeholder;

import com.zenleto.kastcustomtitle.KastCustomTitlePlugin;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;

/**
 * PlaceholderAPI: %kast_total_title_moderation% — количество титулов, ожидающих модерации.
 */
public final class KastCustomTitlePlaceholders extends PlaceholderExpansion {

    private final KastCustomTitlePlugin plugin;

    public KastCustomTitlePlaceholders(KastCustomTitlePlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getIdentifier() {
        return "kast";
    }

    @Override
    public String getAuthor() {
        return "ExampleAuthor";
    }

    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    /**
     * Returning true keeps the expansion registered when PlaceholderAPI reloads its expansions.
     */
    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer player, String params) {
        // Matching ignores case, so "TOTAL_TITLE_MODERATION" also works; while the plugin has no
        // moderation service the value is "0".
        if ("total_title_moderation".equalsIgnoreCase(params)) {
            return String.valueOf(plugin.getModerationService() == null ? 0
                    : plugin.getModerationService().pendingCount());
        }
        // Null tells PlaceholderAPI that this expansion does not handle the requested parameter.
        return null;
    }
}
