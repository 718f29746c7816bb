/*
 * Stores each player's data as its own YAML file named by UUID under the plugin's players folder.
 * load and save both open the file through cfg, which creates an empty file when none exists, so
 * even loading an unknown player leaves a file behind that listAllUuids will later report.
 */
package com.zenleto.kastcustomtitle.storage;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class YamlTitleStorage implements TitleStorage {

    private final File playersDir;

    public YamlTitleStorage(JavaPlugin plugin) {
        this.playersDir = new File(plugin.getDataFolder(), "players");
        // Creates the folder once up front so later file creation and listing find it.
        if (!playersDir.exists()) playersDir.mkdirs();
    }

    private File file(UUID uuid) {
        return new File(playersDir, uuid.toString() + ".yml");
    }

    private FileConfiguration cfg(UUID uuid) {
        File f = file(uuid);
        if (!f.exists()) {
            try { f.createNewFile(); } catch (IOException ignored) { }
        }
        return YamlConfiguration.loadConfiguration(f);
    }

    @Override
    public PlayerData load(UUID uuid) {
        FileConfiguration c = cfg(uuid);
        PlayerData d = new PlayerData();
        d.created = c.getBoolean("created", false);
        d.pendingInput = c.getBoolean("pending", false);
        // Keys here are "creation-credits" and "pending", unlike the JDBC column names; negative
        // credits are clamped to 0.
        d.creationCredits = Math.max(0, c.getInt("creation-credits", 0));
        d.active = c.getString("active", null);
        List<String> list = c.getStringList("titles");
        if (list != null) d.titles.addAll(list);
        return d;
    }

    @Override
    public void save(UUID uuid, PlayerData data) {
        FileConfiguration c = cfg(uuid);
        c.set("created", data.created);
        c.set("pending", data.pendingInput);
        c.set("creation-credits", Math.max(0, data.creationCredits));
        c.set("active", data.active);
        // The titles list is copied before being set, so later edits to data.titles do not change
        // the configuration before it is written.
        c.set("titles", new ArrayList<>(data.titles));
        // Write failures are rethrown unchecked, so callers of save see them.
        try { c.save(file(uuid)); } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    @Override
    public List<UUID> listAllUuids() {
        List<UUID> out = new ArrayList<>();
        File[] files = playersDir.listFiles((dir, name) -> name != null && name.endsWith(".yml"));
        if (files == null) return out;
        for (File f : files) {
            String name = f.getName();
            // Drops the four-character ".yml" suffix that the filter guarantees; file names that
            // are not UUIDs are skipped.
            String base = name.substring(0, name.length() - 4);
            try {
                out.add(UUID.fromString(base));
            } catch (IllegalArgumentException ignored) {}
        }
        return out;
    }

    @Override
    public void close() {
        // no-op for YAML
    }
}
