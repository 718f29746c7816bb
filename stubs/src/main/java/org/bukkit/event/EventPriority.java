/* Stand-in for the Bukkit/Paper API (stubs/): only what KastCustomTitle calls. */
package org.bukkit.event;

/** Handlers run from the first constant to the last. */
public enum EventPriority {
    /**
     * Bukkit also has LOWEST, LOW, HIGH and MONITOR.
     */
    NORMAL, HIGHEST
}
