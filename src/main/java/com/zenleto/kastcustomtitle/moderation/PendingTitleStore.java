/*
 * Keeps pending title requests in pending_titles.yml under pending.<id>, each with playerUuid,
 * playerName, title and createdAt fields. Every public method is synchronized on the store, and
 * put and remove save the file at once. getById turns one section into a PendingTitle, list
 * gathers every valid one newest first, and putNew makes fresh ids. Older entries keyed by a
 * player UUID get their playerUuid field filled on load.
 */
package com.zenleto.kastcustomtitle.moderation;

import com.zenleto.kastcustomtitle.util.YamlFile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.java.JavaPlugin;

public final class PendingTitleStore {

    private final YamlFile file;

    public PendingTitleStore(JavaPlugin plugin) {
        this.file = new YamlFile(plugin, "pending_titles.yml");
        // A missing file is created with an empty pending section, and an existing one is loaded
        // and migrated.
        if (!file.file().exists()) {
            file.reload();
            file.cfg().createSection("pending");
            file.save();
        } else {
            file.reload();
            migrateOldKeysIfNeeded();
        }
    }

    public synchronized void reload() {
        file.reload();
        migrateOldKeysIfNeeded();
    }

    // Entries keyed by a player UUID without a playerUuid field get the field filled from the key
    private void migrateOldKeysIfNeeded() {
        ConfigurationSection sec = file.cfg().getConfigurationSection("pending");
        if (sec == null) return;
        boolean changed = false;
        for (String key : sec.getKeys(false)) {
            String base = "pending." + key;
            // Entries that already have playerUuid are skipped, and keys that are not UUIDs are
            // left as they are.
            if (file.cfg().getString(base + ".playerUuid") != null) continue;
            try {
                UUID uuid = UUID.fromString(key);
                file.cfg().set(base + ".playerUuid", uuid.toString());
                changed = true;
            } catch (IllegalArgumentException ignored) {
            }
        }
        // The file is saved only when at least one entry was filled in.
        if (changed) file.save();
    }

    public synchronized int count() {
        ConfigurationSection sec = file.cfg().getConfigurationSection("pending");
        if (sec == null) return 0;
        // Counts every key, including entries getById would reject, so it can exceed
        // list().size().
        return sec.getKeys(false).size();
    }

    public synchronized List<PendingTitle> list() {
        ConfigurationSection sec = file.cfg().getConfigurationSection("pending");
        if (sec == null) return Collections.emptyList();
        List<PendingTitle> out = new ArrayList<>();
        for (String id : sec.getKeys(false)) {
            PendingTitle pt = getById(id);
            if (pt != null) out.add(pt);
        }
        // Sorted by createdAt descending, and entries without createdAt read as 0 and go last.
        out.sort(Comparator.comparingLong(PendingTitle::getCreatedAt).reversed());
        return out;
    }

    public synchronized PendingTitle getById(String id) {
        if (id == null || id.isEmpty()) return null;
        ConfigurationSection sec = file.cfg().getConfigurationSection("pending." + id);
        if (sec == null) return null;
        String uuidStr = sec.getString("playerUuid", null);
        UUID uuid = null;
        if (uuidStr != null) {
            try {
                uuid = UUID.fromString(uuidStr);
            } catch (IllegalArgumentException ignored) {
            }
        }
        // Falls back to reading the key itself as a UUID, and skips the entry if neither yields
        // one.
        if (uuid == null) {
            try {
                uuid = UUID.fromString(id);
            } catch (IllegalArgumentException ignored) {
                return null;
            }
        }
        String playerName = sec.getString("playerName", "Unknown");
        String title = sec.getString("title", "");
        long at = sec.getLong("createdAt", 0L);
        // An entry with a missing or empty title is treated as absent.
        if (title == null || title.isEmpty()) return null;
        return new PendingTitle(id, uuid, playerName, title, at);
    }

    public synchronized String putNew(UUID playerUuid, String playerName, String titleCanonical, long createdAt) {
        // Ids are the current millis, an underscore and the first 8 characters of a random UUID.
        String id = System.currentTimeMillis() + "_" + UUID.randomUUID().toString().substring(0, 8);
        put(new PendingTitle(id, playerUuid, playerName, titleCanonical, createdAt));
        return id;
    }

    public synchronized void put(PendingTitle pending) {
        String base = "pending." + pending.getId();
        // Writing an existing id overwrites its fields.
        file.cfg().set(base + ".playerUuid", pending.getPlayerUuid().toString());
        file.cfg().set(base + ".playerName", pending.getPlayerName());
        file.cfg().set(base + ".title", pending.getTitleCanonical());
        file.cfg().set(base + ".createdAt", pending.getCreatedAt());
        file.save();
    }

    public synchronized void remove(String id) {
        // Setting the path to null deletes the whole section, and an unknown id only rewrites the
        // file.
        file.cfg().set("pending." + id, null);
        file.save();
    }
}
