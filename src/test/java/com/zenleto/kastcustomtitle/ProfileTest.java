/*
 * Drives a staff profile view of another player through console lines. Bob's titles are seeded
 * straight into the store. Alice is refused until she gets the permission. Clicking a title slot
 * then removes it from Bob, and when it was his active title, a console command clears his suffix
 * meta.
 */
package com.zenleto.kastcustomtitle;

import static com.zenleto.kastcustomtitle.TestServer.assertHas;
import static com.zenleto.kastcustomtitle.TestServer.uuid;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Staff look at another player's titles and remove them. */
class ProfileTest {
    private static final UUID BOB = uuid("Bob");

    @Test
    void clickingATitleRemovesItAndClearsTheActiveMeta(@TempDir File root) throws Exception {
        try (TestServer s = new TestServer(root)) {
            s.store().addTitle(BOB, "Hero");
            s.store().addTitle(BOB, "Mage");
            s.store().setActive(BOB, "Hero");
            // Bob joins and quits first, so he has played before but is offline when his profile
            // is opened. Alice's first profile command runs before she holds
            // kastcustomtitle.profile, and the next one names a player the server never saw.
            List<String> out = s.run("join Bob", "quit Bob", "join Alice", "cmd Alice /ctitle profile Bob",
                    "perm Alice kastcustomtitle.profile", "cmd Alice /ctitle profile Nobody", "cmd Alice /ctitle profile Bob",
                    "inv Alice", "click Alice 10");
            assertHas(out, "[to Alice] §cНедостаточно прав.");
            assertHas(out, "[to Alice] §cИгрок не найден: Nobody");
            assertHas(out, "[inv Alice] §0Профиль игрока: Bob (54)");
            // Hero, added first, sits in slot 10, the slot the click removes, and Mage follows in
            // slot 11.
            assertHas(out, "  11 NAME_TAG §fТитул игрока | §7Титул: Mage | §cНажмите, чтобы удалить.");
            assertHas(out, "[dispatch] lp user Bob meta clear suffix");
            assertHas(out, "[to Alice] §aТитул удален у игрока §fBob§a: §fHero");
            // Only Hero goes and Mage stays; because Hero was active, the active entry is gone as
            // well.
            assertEquals(List.of("Mage"), s.store().getTitles(BOB));
            assertNull(s.store().getActive(BOB));

            // On reopening, Mage moves up into slot 10; removing a title that was not active
            // dispatches no console command at all.
            out = s.run("inv Alice", "click Alice 10");
            assertHas(out, "  10 NAME_TAG §fТитул игрока | §7Титул: Mage | §cНажмите, чтобы удалить.");
            assertTrue(out.stream().noneMatch(line -> line.startsWith("[dispatch]")), String.join("\n", out));
            assertEquals(List.of(), s.store().getTitles(BOB));
        }
    }
}
