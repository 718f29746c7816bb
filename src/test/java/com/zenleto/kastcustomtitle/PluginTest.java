/*
 * Starts and stops a TestServer against a temporary root to check start-up files, storage threads,
 * reload, the moderation-count placeholder and tab completion. Files are preset or written before
 * start, or changed while running and read again by reload. The helper writePending seeds the
 * pending-titles file so that the placeholder and reminders have a known count. Expected lines are
 * matched with assertHas against the recorded output.
 */
package com.zenleto.kastcustomtitle;

import static com.zenleto.kastcustomtitle.TestServer.assertHas;
import static com.zenleto.kastcustomtitle.TestServer.uuid;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Start and stop, reload, the placeholder and tab completion. */
class PluginTest {

    /**
     * Writes one pending entry per title, all from Bob, with keys and createdAt counting up from
     * 1000, so later titles count as newer.
     */
    static void writePending(File root, String... titles) throws IOException {
        StringBuilder yaml = new StringBuilder("pending:\n");
        for (int i = 0; i < titles.length; i++) {
            yaml.append("  '").append(1000 + i).append("_abcd':\n    playerUuid: ").append(uuid("Bob"))
                    .append("\n    playerName: Bob\n    title: ").append(titles[i]).append("\n    createdAt: ").append(1000 + i).append('\n');
        }
        File file = new File(root, "plugins/KastCustomTitle/pending_titles.yml");
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), yaml);
    }

    @Test
    void enableWritesTheFilesAndWiresEveryPartThenDisableStopsThem(@TempDir File root) throws Exception {
        // Reminders every second and the SQLite storage backend, with one pending title.
        TestServer.preset(root, "menus/moderation.yml", "second-messages: 60", "second-messages: 1");
        TestServer.preset(root, "config.yml", "type: YAML", "type: SQLITE");
        writePending(root, "Old");
        try (TestServer s = new TestServer(root)) {
        List<String> out = s.run("join Alice", "perm Alice kastcustomtitle.moderation", "cmd Alice /ctitle", "inv Alice",
                "papi Alice %kast_total_title_moderation%", "wait 25");
        assertHas(out, "[KastCustomTitle] KastCustomTitle enabled.");
        for (String path : List.of("config.yml", "menus/title.yml", "menus/profile.yml", "menus/moderation.yml",
                "menus/trade.yml", "pending_titles.yml", "players")) {
            // Each config, menu and data path must exist after enabling.
            assertTrue(s.data(path).exists(), path);
        }
        assertHas(out, "[inv Alice] §8Кастомные титулы (54)");
        assertHas(out, "[papi Alice] 1");
        assertHas(out, "[to Alice] §eТитулов на модерации: §f1§e. Откройте: §f/ctitle moderation");

        // SQLite storage runs threads whose names start with KastCustomTitle-DB; they must be
        // alive while the plugin runs.
        assertTrue(storagePoolThreads());

        // After an explicit stop the placeholder stays unexpanded and the storage threads have
        // ended.
        s.close();
        assertHas(s.run("papi Alice %kast_total_title_moderation%"), "[papi Alice] %kast_total_title_moderation%");
        assertFalse(storagePoolThreads());
        }
    }

    private static boolean storagePoolThreads() {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.isAlive() && t.getName().startsWith("KastCustomTitle-DB"));
    }

    @Test
    void reloadReadsTheFilesAgainForAdminsOnly(@TempDir File root) throws Exception {
        try (TestServer s = new TestServer(root)) {
            s.run("join Alice");
            // These edits happen while the server runs, so they must take effect only through
            // reload.
            TestServer.preset(root, "menus/title.yml", "&8Кастомные титулы", "&8Мои титулы");
            TestServer.preset(root, "menus/moderation.yml", "second-messages: 60", "second-messages: 1");
            writePending(root, "New");

            // Without op Alice lacks the admin permission.
            assertHas(s.run("cmd Alice /ctitle reload"), "[to Alice] §cНедостаточно прав.");
            List<String> out = s.run("op Alice", "cmd Alice /ctitle reload", "cmd Alice /ctitle", "inv Alice",
                    "papi Alice %kast_total_title_moderation%", "wait 25");
            assertHas(out, "[to Alice] §aКонфигурация перезагружена.");
            // The menu title changed on disk now shows, and the pending file written after start
            // is counted.
            assertHas(out, "[inv Alice] §8Мои титулы (54)");
            assertHas(out, "[papi Alice] 1");
            assertHas(out, "[to Alice] §eТитулов на модерации: §f1§e. Откройте: §f/ctitle moderation");
        }
    }

    @Test
    void placeholderCountsTitlesWaitingForModeration(@TempDir File root) throws Exception {
        writePending(root, "One", "Two");
        try (TestServer s = new TestServer(root)) {
            // The placeholder is expanded inside surrounding text and counts both pending titles.
            assertHas(s.run("join Alice", "papi Alice Ждут: %kast_total_title_moderation%"), "[papi Alice] Ждут: 2");
        }
    }

    @Test
    void tabOffersWhatTheSenderMayUse(@TempDir File root) throws Exception {
        try (TestServer s = new TestServer(root)) {
            s.run("join Alice", "join Bob", "op Alice");
            // Each step checks a case: non-op Bob sees only trade, "tr" narrows to trade, "trade
            // accept B" gives Bob, "credits give A" gives Alice, and Bob gets nothing after
            // "credits give ".
            List<String> out = s.run("tab Bob /ctitle ", "tab Alice /ctitle ", "tab Alice /ctitle tr",
                    "tab Alice /ctitle trade ", "tab Alice /ctitle trade accept B", "tab Alice /ctitle credits ",
                    "tab Alice /ctitle credits give A", "tab Bob /ctitle credits give ");
            assertHas(out, "[tab Bob] trade");
            assertHas(out, "[tab Alice] trade, profile, moderation, credits, reload");
            assertHas(out, "[tab Alice] trade");
            assertHas(out, "[tab Alice] accept, deny, Alice, Bob");
            assertHas(out, "[tab Alice] Bob");
            assertHas(out, "[tab Alice] give, set");
            assertHas(out, "[tab Alice] Alice");
            assertHas(out, "[tab Bob] ");
        }
    }
}
