/*
 * Chooses and builds the title storage backend from the plugin config. readType maps the
 * storage.type string to a Type, falling back to YAML, and create turns that Type into either a
 * YAML file store or a JDBC store whose HikariCP pool settings, URL, credentials and driver come
 * from the matching storage.* section.
 */
package com.zenleto.kastcustomtitle.storage;

import com.zenleto.kastcustomtitle.KastCustomTitlePlugin;
import com.zaxxer.hikari.HikariConfig;

import java.io.File;
import java.util.Locale;

import org.bukkit.configuration.file.FileConfiguration;

public final class StorageFactory {

    public enum Type { YAML, SQLITE, MYSQL, MARIADB }

    private StorageFactory() {}

    public static Type readType(FileConfiguration cfg) {
        // Matching trims and ignores case, so " sqlite " picks SQLITE; a missing key or an unknown
        // name such as "postgres" falls back to YAML.
        String raw = cfg.getString("storage.type", "YAML");
        if (raw == null) return Type.YAML;
        try {
            return Type.valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return Type.YAML;
        }
    }

    public static TitleStorage create(KastCustomTitlePlugin plugin, Type type) {
        // YAML needs no pool and returns before any Hikari config is built.
        if (type == Type.YAML) {
            return new YamlTitleStorage(plugin);
        }

        FileConfiguration cfg = plugin.getConfig();

        HikariConfig hc = new HikariConfig();
        hc.setPoolName("KastCustomTitle-DB");
        // Up to 10 pooled connections with at least 1 kept idle; a request for a connection waits
        // at most 10,000 ms (10 seconds) before failing.
        hc.setMaximumPoolSize(10);
        hc.setMinimumIdle(1);
        hc.setConnectionTimeout(10_000);

        switch (type) {
            case SQLITE -> {
                String fileName = cfg.getString("storage.sqlite.file", "titles.db");
                // A relative file name resolves inside the plugin data folder, e.g. the default
                // gives <dataFolder>/titles.db, and its absolute path goes into the JDBC URL.
                File dbFile = new File(plugin.getDataFolder(), fileName);
                String url = "jdbc:sqlite:" + dbFile.getAbsolutePath();
                hc.setJdbcUrl(url);
                hc.setDriverClassName("org.sqlite.JDBC");
            }
            case MYSQL -> {
                String host = cfg.getString("storage.mysql.host", "localhost");
                int port = cfg.getInt("storage.mysql.port", 3306);
                String database = cfg.getString("storage.mysql.database", "minecraft");
                String params = cfg.getString("storage.mysql.params", "?useUnicode=true&characterEncoding=utf8&useSSL=false&allowPublicKeyRetrieval=true");
                if (params == null) params = "";
                String url = "jdbc:mysql://" + host + ":" + port + "/" + database + params;
                hc.setJdbcUrl(url);
                hc.setUsername(cfg.getString("storage.mysql.username", "root"));
                hc.setPassword(cfg.getString("storage.mysql.password", ""));
                hc.setDriverClassName("com.mysql.cj.jdbc.Driver");
            }
            case MARIADB -> {
                String host = cfg.getString("storage.mariadb.host", "localhost");
                int port = cfg.getInt("storage.mariadb.port", 3306);
                String database = cfg.getString("storage.mariadb.database", "minecraft");
                String params = cfg.getString("storage.mariadb.params", "?useUnicode=true&characterEncoding=utf8&useSSL=false&allowPublicKeyRetrieval=true");
                if (params == null) params = "";
                // Same URL layout and defaults as MYSQL, but with the mariadb scheme and the
                // MariaDB driver class.
                String url = "jdbc:mariadb://" + host + ":" + port + "/" + database + params;
                hc.setJdbcUrl(url);
                hc.setUsername(cfg.getString("storage.mariadb.username", "root"));
                hc.setPassword(cfg.getString("storage.mariadb.password", ""));
                hc.setDriverClassName("org.mariadb.jdbc.Driver");
            }
            default -> { return new YamlTitleStorage(plugin); }
        }

        return new JdbcTitleStorage(hc);
    }
}
