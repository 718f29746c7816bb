/*
 * Drives the moderation menu by commands, clicks and chat, and checks its item list, the messages
 * to moderator and author, and the stored titles. A second test counts queue reminders over a set
 * number of ticks, and a third seeds an old-format pending file to check how it is rewritten and
 * ordered. The "inv" step prints each slot as "slot MATERIAL name | lore".
 */
package com.zenleto.kastcustomtitle;

import static com.zenleto.kastcustomtitle.TestServer.assertHas;
import static com.zenleto.kastcustomtitle.TestServer.uuid;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The moderation menu, its reminders and the pending-title file. */
class ModerationTest {
    private static final UUID ALICE = uuid("Alice");
    /**
     * The shared start of each pending item line; each test adds the title and the click hints
     * after it.
     */
    private static final String ITEM = "NAME_TAG §eЗаявка на титул | §7Игрок: §fAlice | §7Титул: ";
    private static final String QUEUE = "[to Mod] §eТитулов на модерации: §f1§e. Откройте: §f/ctitle moderation";

    @Test
    void leftClickAcceptsRightClickDeniesWithAReason(@TempDir File root) throws Exception {
        try (TestServer s = new TestServer(root)) {
            s.store().setCreationCredits(ALICE, 2);
            // Alice spends both credits, queuing One and then Two.
            s.run("join Alice", "join Mod", "perm Mod kastcustomtitle.moderation", "cmd Alice /ctitle", "click Alice 50",
                    "chat Alice One", "wait 1", "cmd Alice /ctitle", "click Alice 50", "chat Alice Two", "wait 1");
            assertHas(s.run("cmd Alice /ctitle moderation"), "[to Alice] §cНедостаточно прав.");

            List<String> out = s.run("cmd Mod /ctitle moderation", "inv Mod");
            // Newest first: Two fills slot 10 and One slot 11.
            assertHas(out, "  10 " + ITEM + "Two | §aЛКМ §7— одобрить | §cПКМ §7— отклонить");
            assertHas(out, "  11 " + ITEM + "One | §aЛКМ §7— одобрить | §cПКМ §7— отклонить");

            // A left click approves Two and gives it to Alice, and One moves up into slot 10.
            out = s.run("click Mod 10", "wait 1", "inv Mod");
            assertHas(out, "[to Mod] §aОдобрено: Alice");
            assertHas(out, "[to Alice] §aВаш титул одобрен модератором.");
            assertEquals(List.of("Two"), s.store().getTitles(ALICE));
            assertHas(out, "  10 " + ITEM + "One | §aЛКМ §7— одобрить | §cПКМ §7— отклонить");

            // A right click asks for a reason in chat. The reason is passed to Alice and her
            // credit is returned, so 2 spent minus 1 returned leaves 1 available.
            out = s.run("click Mod 10 right", "chat Mod слишком длинно", "wait 1");
            assertHas(out, "[to Mod] §eНапишите причину отклонения в чат. Для отмены: cancel");
            assertHas(out, "[to Mod] §aОтклонено: Alice");
            assertHas(out, "[to Alice] §cВаш титул отклонен. Причина: §fслишком длинно");
            assertHas(out, "[to Alice] §eПопытка создания возвращена. Доступно: §f1");
            assertEquals(0, s.plugin().getModerationService().pendingCount());
            assertEquals(List.of("Two"), s.store().getTitles(ALICE));
        }
    }

    @Test
    void moderatorsAreRemindedEverySecondMessagesAndAfterJoining(@TempDir File root) throws Exception {
        // Reminders every 2 seconds, with one pending title written before start.
        TestServer.preset(root, "menus/moderation.yml", "second-messages: 60", "second-messages: 2");
        PluginTest.writePending(root, "Old");
        try (TestServer s = new TestServer(root)) {
            // Mod has the permission before joining, so both the join reminder and the periodic
            // ones reach him.
            List<String> out = s.run("perm Mod kastcustomtitle.moderation", "join Mod", "join Bob", "wait 99");
            // The notifier at ticks 20, 60 and 100, and the join reminder 40 ticks after joining.
            assertEquals(4, out.stream().filter(QUEUE::equals).count(), String.join("\n", out));
            // Players without the moderation permission get no reminders.
            assertTrue(out.stream().noneMatch(line -> line.startsWith("[to Bob]")));
        }
    }

    @Test
    void oldEntriesAreMigratedAndListedNewestFirst(@TempDir File root) throws Exception {
        File pending = new File(root, "plugins/KastCustomTitle/pending_titles.yml");
        pending.getParentFile().mkdirs();
        // Three old-style entries: one keyed by the UUID with no playerUuid field, one with no
        // createdAt, and a normal one with createdAt 2000.
        Files.writeString(pending.toPath(), "pending:\n"
                + "  '" + ALICE + "':\n    playerName: Alice\n    title: Old\n    createdAt: 500\n"
                + "  zero:\n    playerUuid: " + ALICE + "\n    playerName: Alice\n    title: Zero\n"
                + "  new:\n    playerUuid: " + ALICE + "\n    playerName: Alice\n    title: New\n    createdAt: 2000\n");
        try (TestServer s = new TestServer(root)) {
            // After start-up each entry carries playerUuid, so splitting on it gives three
            // matches.
            assertEquals(3, Files.readString(pending.toPath()).split("playerUuid: " + ALICE, -1).length - 1);
            // Being op is enough to open the moderation menu.
            List<String> out = s.run("join Mod", "op Mod", "cmd Mod /ctitle moderation", "inv Mod");
            // Sorted by createdAt, newest first: New (2000), then Old (500), then Zero, which has
            // no createdAt and comes last.
            assertHas(out, "  10 " + ITEM + "New | §aЛКМ §7— одобрить | §cПКМ §7— отклонить");
            assertHas(out, "  11 " + ITEM + "Old | §aЛКМ §7— одобрить | §cПКМ §7— отклонить");
            assertHas(out, "  12 " + ITEM + "Zero | §aЛКМ §7— одобрить | §cПКМ §7— отклонить");
        }
    }
}
