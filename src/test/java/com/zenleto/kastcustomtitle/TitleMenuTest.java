/*
 * Exercises a player's own title menu through console lines. Seeded titles appear as name tags
 * from slot 10, with hex colours rendered in the §x form; slot 49 clears the active title, and
 * slot 50 shows the creation credits. Applying a title dispatches console commands, clearing the
 * suffix before setting it unless the config turns that off, and the store keeps the title's raw
 * spelling as the active one. The last test writes a player YAML by hand to check that colour
 * codes are normalised and matched in any spelling.
 */
package com.zenleto.kastcustomtitle;

import static com.zenleto.kastcustomtitle.TestServer.assertHas;
import static com.zenleto.kastcustomtitle.TestServer.uuid;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The player's own title menu: open, apply, clear; stored titles in any colour spelling. */
class TitleMenuTest {
    private static final UUID ALICE = uuid("Alice");

    @Test
    void menuShowsTitlesClearAndCreateWithCredits(@TempDir File root) throws Exception {
        try (TestServer s = new TestServer(root)) {
            s.store().addTitle(ALICE, "&#ff0000Hero");
            s.store().setCreationCredits(ALICE, 2);
            List<String> out = s.run("join Alice", "cmd Alice /ctitle", "inv Alice");
            assertHas(out, "[inv Alice] §8Кастомные титулы (54)");
            // &#ff0000 is rendered as §x followed by each hex digit behind its own §, giving
            // §x§f§f§0§0§0§0, and name and lore parts are printed joined by ' | '.
            assertHas(out, "  10 NAME_TAG §fСохраненный титул | §7Титул: §x§f§f§0§0§0§0Hero | §eНажмите, чтобы применить.");
            assertHas(out, "  49 BARRIER §cСбросить титул | §7Убрать активный титул.");
            assertHas(out, "  50 BOOK §eСоздать кастомный титул | §7Доступно созданий: §f2 | §7Титул проверит модератор.");
        }
    }

    @Test
    void clickingATitleClearsThenSetsTheSuffixAsConsole(@TempDir File root) throws Exception {
        try (TestServer s = new TestServer(root)) {
            s.store().addTitle(ALICE, "&#ff0000Hero \"1\"");
            List<String> out = s.run("join Alice", "cmd Alice /ctitle", "click Alice 10");
            int clear = out.indexOf("[dispatch] lp user Alice meta clear suffix");
            // The dispatched title is wrapped in double quotes, and its inner quotes are
            // backslash-escaped, so Hero "1" is sent as "…Hero \"1\"".
            int set = out.indexOf("[dispatch] lp user Alice meta setsuffix 100 \"§x§f§f§0§0§0§0Hero \\\"1\\\"\"");
            // Only the order is checked: the clear line must appear before the set line, wherever
            // both fall in the output.
            assertTrue(clear >= 0 && set > clear, String.join("\n", out));
            // The store keeps the &# spelling, while the command and the chat message get the §
            // form.
            assertEquals("&#ff0000Hero \"1\"", s.store().getActive(ALICE));
            assertHas(out, "[to Alice] §aТитул применен: §x§f§f§0§0§0§0Hero \"1\"");
            assertHas(out, "[sound Alice] ENTITY_PLAYER_LEVELUP 1.0 1.25");
        }
    }

    @Test
    void prefixTypeSetsThePrefix(@TempDir File root) throws Exception {
        // Two edits to the default config: the title type becomes prefix, and clear-before-apply
        // is switched off; the two leading spaces restrict the first edit to an indented type key.
        TestServer.preset(root, "config.yml", "  type: suffix", "  type: prefix", "clear-before-apply: true", "clear-before-apply: false");
        try (TestServer s = new TestServer(root)) {
            s.store().addTitle(ALICE, "Hero");
            List<String> out = s.run("join Alice", "cmd Alice /ctitle", "click Alice 10");
            assertHas(out, "[dispatch] lp user Alice meta setprefix 100 \"Hero\"");
            // With clear-before-apply false, no clear command of any kind is dispatched.
            assertTrue(out.stream().noneMatch(line -> line.contains("meta clear")), String.join("\n", out));
        }
    }

    @Test
    void clearButtonClearsTheActiveTitle(@TempDir File root) throws Exception {
        try (TestServer s = new TestServer(root)) {
            s.store().addTitle(ALICE, "Hero");
            s.store().setActive(ALICE, "Hero");
            List<String> out = s.run("join Alice", "cmd Alice /ctitle", "click Alice 49");
            assertHas(out, "[dispatch] lp user Alice meta clear suffix");
            assertHas(out, "[to Alice] §aТитул сброшен.");
            assertNull(s.store().getActive(ALICE));
        }
    }

    @Test
    void storedTitlesCompareEqualInEveryHexSpelling(@TempDir File root) throws Exception {
        try (TestServer s = new TestServer(root)) {
            // The file is written while the server runs and before Alice has joined, and getTitles
            // still returns what it holds.
            Files.writeString(s.data("players/" + ALICE + ".yml").toPath(),
                    "titles:\n- '&#FF0000Hero'\n- '§x§0§0§F§F§0§0Mage'\nactive: '&#FF0000Hero'\n");
            // Both upper-case spellings come back as lower-case &# codes: &#FF0000 becomes
            // &#ff0000 and §x§0§0§F§F§0§0 becomes &#00ff00.
            assertEquals(List.of("&#ff0000Hero", "&#00ff00Mage"), s.store().getTitles(ALICE));
            // Removing by the &x spelling matches the stored &#ff0000Hero, and since that was the
            // active title, the active entry is cleared too.
            assertTrue(s.store().removeTitle(ALICE, "&x&f&f&0&0&0&0Hero"));
            assertNull(s.store().getActive(ALICE));
            // An upper-case &# spelling also matches, which empties the list.
            assertTrue(s.store().removeTitle(ALICE, "&#00FF00Mage"));
            assertEquals(List.of(), s.store().getTitles(ALICE));
        }
    }
}
