/* Stand-in for the Bukkit/Paper API (stubs/): only what KastCustomTitle calls. */
package org.bukkit.plugin;

public interface Plugin {
    String getName();
}
