/*
 * Checks that switching the storage type with a reload copies existing data from the per-player
 * YAML files into a JDBC table and sends later writes there. For each type it seeds titles, an
 * active title and creation credits, rewrites config.yml from YAML to that type, and reloads as an
 * operator. It then adds one more title and reads the row back over raw JDBC. Finally it deletes
 * the player files and starts a fresh server on the same root, so the values can only come from
 * the database.
 */
package com.zenleto.kastcustomtitle;

import static com.zenleto.kastcustomtitle.TestServer.assertHas;
import static com.zenleto.kastcustomtitle.TestServer.uuid;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** The JDBC backends: SQLite in the data folder, MySQL and MariaDB on this machine's MariaDB. */
class StorageTest {
    private static final UUID ALICE = uuid("Alice");

    /**
     * SQLite lives in the plug-in's data folder, so each temp root gets its own database; the
     * MYSQL and MARIADB types both connect to the same local MariaDB database.
     */
    private static Connection connect(String type, File root) throws SQLException {
        return type.equals("SQLITE")
                ? DriverManager.getConnection("jdbc:sqlite:" + new File(root, "plugins/KastCustomTitle/titles.db"))
                : DriverManager.getConnection("jdbc:mariadb://localhost:3306/test", "root", "");
    }

    @ParameterizedTest
    @ValueSource(strings = {"SQLITE", "MYSQL", "MARIADB"})
    void reloadWithAnotherTypeFillsItFromTheMirrorAndReadsGoThere(String type, @TempDir File root) throws Exception {
        // The shared server table is dropped so a row left by an earlier run cannot satisfy the
        // checks; SQLite needs no drop because each temp folder starts empty.
        if (!type.equals("SQLITE")) {
            try (Connection c = connect(type, root)) {
                c.createStatement().execute("DROP TABLE IF EXISTS kast_custom_titles");
            }
        }
        // The three titles cover a hex colour with a ';', a § code, and a Cyrillic title ending in
        // two ';', so separators and multi-byte text must survive encoding.
        List<String> titles = new ArrayList<>(List.of("&#ff0000Hero;x", "§aMage", "Ёж;;"));
        try (TestServer s = new TestServer(root)) {
            titles.forEach(title -> s.store().addTitle(ALICE, title));
            s.store().setActive(ALICE, "§aMage");
            s.store().setCreationCredits(ALICE, 3);
            // config.yml is edited after the start, so the new type takes effect through the
            // reload command rather than the constructor.
            TestServer.preset(root, "config.yml", "type: YAML", "type: " + type);
            assertHas(s.run("join Alice", "op Alice", "cmd Alice /ctitle reload"), "[to Alice] §aКонфигурация перезагружена.");
            // Added after the reload, this title can only reach the table through the newly chosen
            // backend.
            s.store().addTitle(ALICE, "New");
            titles.add("New");

            try (Connection c = connect(type, root);
                 PreparedStatement ps = c.prepareStatement("SELECT titles, active, creation_credits FROM kast_custom_titles WHERE uuid=?")) {
                ps.setString(1, ALICE.toString());
                ResultSet rs = ps.executeQuery();
                assertTrue(rs.next());
                List<String> encoded = titles.stream()
                        .map(title -> Base64.getEncoder().encodeToString(title.getBytes(StandardCharsets.UTF_8))).toList();
                // Each title is Base64 of its UTF-8 bytes, and the list is joined by ';' in
                // insertion order, so a ';' inside a title never splits it; the active title is
                // encoded the same way.
                assertEquals(String.join(";", encoded), rs.getString(1));
                assertEquals(Base64.getEncoder().encodeToString("§aMage".getBytes(StandardCharsets.UTF_8)), rs.getString(2));
                assertEquals(3, rs.getInt(3));
            }
        }

        // Removing every player YAML means the next server, reading the same edited config.yml,
        // can only load these values from the database.
        for (File mirror : new File(root, "plugins/KastCustomTitle/players").listFiles()) assertTrue(mirror.delete());
        try (TestServer s = new TestServer(root)) {
            assertEquals(titles, s.store().getTitles(ALICE));
            assertEquals("§aMage", s.store().getActive(ALICE));
            assertEquals(3, s.store().getCreationCredits(ALICE));
        }
    }
}
