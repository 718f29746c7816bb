/* Stand-in for PlaceholderAPI (stubs/): only what KastCustomTitle calls. */
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.OfflinePlayer;

/** A set of placeholders %identifier_...%, answered by onRequest. */
public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() {
        return false;
    }

    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }

    public boolean register() {
        return PlaceholderAPI.register(this);
    }

    public boolean unregister() {
        return PlaceholderAPI.unregister(this);
    }
}
