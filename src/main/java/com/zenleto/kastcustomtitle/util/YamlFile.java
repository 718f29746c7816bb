package com.zenleto.kastcustomtitle.util;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * A YAML file under the plug-in's data folder, such as menus/title.yml.
 */
public final class YamlFile {
    private final JavaPlugin plugin;
    private final String path;
    private final File file;
    /**
     * Starts out empty, so cfg() before any load returns an empty configuration rather than null.
     */
    private FileConfiguration cfg = new YamlConfiguration();

    public YamlFile(JavaPlugin plugin, String path) {
        this.plugin = plugin;
        this.path = path;
        this.file = new File(plugin.getDataFolder(), path);
    }

    /** Saves the copy bundled in the jar when the file is missing, then reads it. */
    public void loadDefaultFromJar() {
        // Copies the bundled file only when none exists, so edits on disk survive.
        if (!file.exists()) plugin.saveResource(path, false);
        reload();
    }

    /** A missing file reads as empty. */
    public void reload() {
        // Replaces the object itself, so anyone still holding an earlier cfg() keeps the old
        // values.
        cfg = YamlConfiguration.loadConfiguration(file);
    }

    public FileConfiguration cfg() {
        return cfg;
    }

    public File file() {
        return file;
    }

    public void save() {
        try {
            // Failures are logged, not thrown, so callers cannot tell that a save failed.
            cfg.save(file);
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "Не удалось сохранить " + file, e);
        }
    }
}
