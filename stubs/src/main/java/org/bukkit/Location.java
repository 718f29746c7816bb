/* Stand-in for the Bukkit/Paper API (stubs/): only what KastCustomTitle calls. */
package org.bukkit;

/** Where a player stands; the stand-in has no world, so every location is the same. */
public final class Location {
}
