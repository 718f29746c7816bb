/* Stand-in for the Bukkit/Paper API (stubs/): only what KastCustomTitle calls. */
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

import standin.StandInServer;

/** Static access to the running server, as the real API offers it. */
public final class Bukkit {
    private static StandInServer server;

    private Bukkit() {}

    public static void setServer(StandInServer running) {
        server = running;
    }

    public static PluginManager getPluginManager() {
        return server.getPluginManager();
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    public static ConsoleCommandSender getConsoleSender() {
        return server.getConsoleSender();
    }

    public static boolean dispatchCommand(CommandSender sender, String commandLine) {
        return server.dispatchCommand(sender, commandLine);
    }

    public static Inventory createInventory(InventoryHolder holder, int size, String title) {
        // No size check here; Bukkit rejects a size that is not a multiple of 9, up to 54, with an
        // IllegalArgumentException.
        return new Inventory(holder, size, title);
    }

    public static Collection<Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    public static Player getPlayer(UUID uuid) {
        Player player = server.getKnownPlayer(uuid);
        return player != null && player.isOnline() ? player : null;
    }

    public static Player getPlayerExact(String name) {
        Player player = server.getKnownPlayer(name);
        return player != null && player.isOnline() ? player : null;
    }

    public static OfflinePlayer getOfflinePlayer(UUID uuid) {
        Player player = server.getKnownPlayer(uuid);
        return player != null ? player : new Player(server, null, uuid);
    }

    public static OfflinePlayer getOfflinePlayer(String name) {
        Player player = server.getKnownPlayer(name);
        return player != null ? player : new Player(server, name, StandInServer.offlineUuid(name));
    }
}
