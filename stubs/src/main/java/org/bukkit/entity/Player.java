/* Stand-in for the Bukkit/Paper API (stubs/): only what KastCustomTitle calls. */
package org.bukkit.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

import standin.StandInServer;

/**
 * A player of the stand-in server; what it is sent is printed as "[to Name] text" and
 * "[sound Name] SOUND volume pitch".
 */
public class Player implements CommandSender, OfflinePlayer {
    private final StandInServer server;
    private final String name;
    private final UUID uuid;
    private final Set<String> permissions = new HashSet<>();
    private final Location location = new Location();
    private boolean online;
    private boolean playedBefore;
    private boolean op;
    private InventoryView openView;

    public Player(StandInServer server, String name, UUID uuid) {
        this.server = server;
        this.name = name;
        this.uuid = uuid;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public boolean hasPlayedBefore() {
        return playedBefore;
    }

    public boolean isOnline() {
        return online;
    }

    /** Called by the server as the player joins or leaves. */
    public void setOnline(boolean online) {
        this.online = online;
        if (online) playedBefore = true;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    public void addPermission(String permission) {
        permissions.add(permission);
    }

    @Override
    public boolean hasPermission(String permission) {
        // An op holds every permission here; Bukkit also weighs each permission's default, so an
        // op can lack one that defaults to false.
        return op || permissions.contains(permission);
    }

    @Override
    public void sendMessage(String message) {
        server.print("[to " + name + "] " + message);
    }

    public Spigot spigot() {
        return new Spigot();
    }

    public Location getLocation() {
        return location;
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        server.print("[sound " + name + "] " + sound.name() + " " + volume + " " + pitch);
    }

    /** The open chest view, or null when none is open. */
    public InventoryView getOpenInventory() {
        return openView;
    }

    /** Closes the view that is open first, as a real server does. */
    public InventoryView openInventory(Inventory inventory) {
        closeInventory();
        openView = new InventoryView(inventory, this);
        inventory.getViewers().add(this);
        return openView;
    }

    public void closeInventory() {
        InventoryView view = openView;
        if (view == null) return;
        openView = null;
        view.getTopInventory().getViewers().remove(this);
        server.getPluginManager().callEvent(new InventoryCloseEvent(view, this));
    }

    /** Chat components, printed as their text with a clickable part as [text](/command). */
    public final class Spigot {
        public void sendMessage(BaseComponent component) {
            StringBuilder out = new StringBuilder();
            flatten(component, out);
            Player.this.sendMessage(out.toString());
        }

        private void flatten(BaseComponent component, StringBuilder out) {
            // Components that are not TextComponent add no text of their own here, though a real
            // client shows, for example, translated text.
            String text = component instanceof TextComponent ? ((TextComponent) component).getText() : "";
            ClickEvent click = component.getClickEvent();
            if (click != null && !text.isEmpty()) {
                out.append('[').append(text).append("](").append(click.getValue()).append(')');
            } else {
                out.append(text);
            }
            if (component.getExtra() != null) {
                for (BaseComponent extra : component.getExtra()) flatten(extra, out);
            }
        }
    }
}
