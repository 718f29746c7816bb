/*
 * Persists each player's title data as one row keyed by the UUID string, through a HikariCP pool
 * built from the given config. The constructor creates the table before returning, and each read
 * or write borrows a pooled connection for that one statement. save first tries MySQL/MariaDB
 * upsert syntax and retries with SQLite syntax on any SQLException, while load retries with a
 * query that leaves out the credits column. Errors from a retry are printed, not thrown, so load
 * then returns defaults and save drops the write. close releases the pool and must come last.
 */
package com.zenleto.kastcustomtitle.storage;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

/**
 * JDBC storage backend using HikariCP (SQLite, MySQL, MariaDB).
 * Single table with per-player row. Titles are stored as one string separated by ';' and Base64-encoded items to avoid delimiter issues.
 */
public final class JdbcTitleStorage implements TitleStorage {

    private static final String TABLE = "kast_custom_titles";

    /**
     * Pool shared by every method; opened in the constructor and shut in close.
     */
    private final HikariDataSource ds;

    public JdbcTitleStorage(HikariConfig cfg) {
        this.ds = new HikariDataSource(cfg);
        // Runs before the object is returned, so later statements find the table unless both
        // creation attempts failed.
        initTable();
    }

    private void initTable() {
        String sql = "CREATE TABLE IF NOT EXISTS " + TABLE + " (" +
                "uuid VARCHAR(36) PRIMARY KEY," +
                "titles LONGTEXT NOT NULL," +
                "active LONGTEXT NULL," +
                "created INTEGER NOT NULL," +
                "pending INTEGER NOT NULL," +
                "creation_credits INTEGER NOT NULL DEFAULT 0" +
                ")";
        // If this first CREATE fails, the catch retries with TEXT column types; an error from that
        // second attempt is only printed, leaving the object usable but without a table.
        try (Connection c = ds.getConnection(); Statement st = c.createStatement()) {
            st.execute(sql);
            // Called even on a fresh table, where the column already exists and the ALTER fails
            // and is ignored; on a table made without the column it adds it with default 0.
            ensureCreationCreditsColumn(st);
        } catch (SQLException e) {
            // For SQLite use TEXT types
            try (Connection c = ds.getConnection(); Statement st = c.createStatement()) {
                String sqlite = "CREATE TABLE IF NOT EXISTS " + TABLE + " (" +
                        "uuid TEXT PRIMARY KEY," +
                        "titles TEXT NOT NULL," +
                        "active TEXT NULL," +
                        "created INTEGER NOT NULL," +
                        "pending INTEGER NOT NULL," +
                        "creation_credits INTEGER NOT NULL DEFAULT 0" +
                        ")";
                st.execute(sqlite);
                ensureCreationCreditsColumn(st);
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
        }
    }

    private void ensureCreationCreditsColumn(Statement st) {
        try {
            st.execute("ALTER TABLE " + TABLE + " ADD COLUMN creation_credits INTEGER NOT NULL DEFAULT 0");
        } catch (SQLException ignored) {
            // Column already exists.
        }
    }

    /**
     * Null becomes "" rather than an encoded value, so null and empty strings are stored the same
     * way.
     */
    private static String b64(String s) {
        if (s == null) return "";
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Inverse of b64; input that is not valid Base64 is returned unchanged instead of throwing.
     */
    private static String unb64(String s) {
        if (s == null || s.isEmpty()) return "";
        try {
            byte[] bytes = Base64.getDecoder().decode(s);
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s; // fallback
        }
    }

    /**
     * Titles are Base64-encoded before joining so a ';' inside a title cannot split it. Example:
     * ["a;b"] becomes "YTti" with no separator. Null entries are dropped and an empty list yields
     * "".
     */
    private static String encodeTitles(List<String> titles) {
        if (titles == null || titles.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (String t : titles) {
            if (t == null) continue;
            if (sb.length() > 0) sb.append(';');
            sb.append(b64(t));
        }
        return sb.toString();
    }

    private static List<String> decodeTitles(String raw) {
        List<String> out = new ArrayList<>();
        if (raw == null || raw.isEmpty()) return out;
        // The -1 limit keeps trailing empty parts and the loop then skips every empty part, so ""
        // or ";;" yields an empty list; a title that was empty when saved is therefore not
        // restored.
        String[] parts = raw.split(";", -1);
        for (String p : parts) {
            if (p == null || p.isEmpty()) continue;
            out.add(unb64(p));
        }
        return out;
    }

    /**
     * Returns a fresh PlayerData with default fields (no titles, null active, both flags false,
     * zero credits) when no row matches the UUID.
     */
    @Override
    public PlayerData load(UUID uuid) {
        PlayerData d = new PlayerData();
        String sql = "SELECT titles, active, created, pending, creation_credits FROM " + TABLE + " WHERE uuid=?";
        try (Connection c = ds.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    d.titles.addAll(decodeTitles(rs.getString(1)));
                    String active = rs.getString(2);
                    d.active = (active == null || active.isEmpty()) ? null : unb64(active);
                    // Flags are stored as 0/1 integers; any non-zero value reads as true.
                    d.created = rs.getInt(3) != 0;
                    d.pendingInput = rs.getInt(4) != 0;
                    // Negative stored credits are clamped to 0.
                    d.creationCredits = Math.max(0, rs.getInt(5));
                }
            }
        } catch (SQLException e) {
            // Backward compatibility for databases created before the credits column existed.
            String legacySql = "SELECT titles, active, created, pending FROM " + TABLE + " WHERE uuid=?";
            // Reached on any SQLException from the first query, not only a missing column; this
            // query omits creation_credits and leaves credits at 0.
            try (Connection c = ds.getConnection(); PreparedStatement ps = c.prepareStatement(legacySql)) {
                ps.setString(1, uuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        d.titles.addAll(decodeTitles(rs.getString(1)));
                        String active = rs.getString(2);
                        d.active = (active == null || active.isEmpty()) ? null : unb64(active);
                        d.created = rs.getInt(3) != 0;
                        d.pendingInput = rs.getInt(4) != 0;
                        d.creationCredits = 0;
                    }
                }
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
        }
        return d;
    }

    /**
     * Upserts the row: the first statement uses ON DUPLICATE KEY syntax, and if it throws, the
     * same six values are sent again with SQLite ON CONFLICT(uuid) syntax.
     */
    @Override
    public void save(UUID uuid, PlayerData data) {
        String sql = "INSERT INTO " + TABLE + " (uuid,titles,active,created,pending,creation_credits) VALUES (?,?,?,?,?,?) " +
                "ON DUPLICATE KEY UPDATE titles=VALUES(titles), active=VALUES(active), created=VALUES(created), pending=VALUES(pending), creation_credits=VALUES(creation_credits)";
        try (Connection c = ds.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, uuid.toString());
            ps.setString(2, encodeTitles(data.titles));
            // A null or empty active title is written as SQL NULL, which load turns back into
            // null.
            ps.setString(3, (data.active == null || data.active.isEmpty()) ? null : b64(data.active));
            ps.setInt(4, data.created ? 1 : 0);
            ps.setInt(5, data.pendingInput ? 1 : 0);
            // Credits below zero are saved as 0, matching the clamp in load.
            ps.setInt(6, Math.max(0, data.creationCredits));
            ps.executeUpdate();
        } catch (SQLException mysqlEx) {
            // Try SQLite syntax
            String sqlite = "INSERT INTO " + TABLE + " (uuid,titles,active,created,pending,creation_credits) VALUES (?,?,?,?,?,?) " +
                    "ON CONFLICT(uuid) DO UPDATE SET titles=excluded.titles, active=excluded.active, created=excluded.created, pending=excluded.pending, creation_credits=excluded.creation_credits";
            try (Connection c = ds.getConnection(); PreparedStatement ps = c.prepareStatement(sqlite)) {
                ps.setString(1, uuid.toString());
                ps.setString(2, encodeTitles(data.titles));
                ps.setString(3, (data.active == null || data.active.isEmpty()) ? null : b64(data.active));
                ps.setInt(4, data.created ? 1 : 0);
                ps.setInt(5, data.pendingInput ? 1 : 0);
                ps.setInt(6, Math.max(0, data.creationCredits));
                ps.executeUpdate();
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public List<UUID> listAllUuids() {
        List<UUID> out = new ArrayList<>();
        try (Connection c = ds.getConnection(); Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT uuid FROM " + TABLE)) {
            while (rs.next()) {
                String s = rs.getString(1);
                // Rows whose uuid column does not parse as a UUID are skipped rather than failing
                // the whole listing.
                try { out.add(UUID.fromString(s)); } catch (IllegalArgumentException ignored) {}
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return out;
    }

    @Override
    public void close() {
        // Shuts the pool down, so this must be the last call on this storage.
        ds.close();
    }
}
