/* Stand-in for the Bukkit/Paper API (stubs/): only what KastCustomTitle calls. */
package org.bukkit;

import java.util.Locale;

import org.bukkit.plugin.Plugin;

public final class NamespacedKey {
    private final String key;

    public NamespacedKey(Plugin plugin, String key) {
        // No character check here, unlike Bukkit, which throws for invalid keys.
        this.key = plugin.getName().toLowerCase(Locale.ROOT) + ":" + key.toLowerCase(Locale.ROOT);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NamespacedKey && ((NamespacedKey) other).key.equals(key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return key;
    }
}
