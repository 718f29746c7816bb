/*
 * Runs a TestServer on a fresh temporary root through scripted steps (join, cmd, console, click,
 * chat, wait, quit) and checks the recorded "[to Name]" lines and the store's state. The steps
 * cover the credits commands and creating a title by chat. preset rewrites a config line before
 * the server starts, which changes limits and timings. Clicking slot 50 in the title menu starts
 * the chat prompt, and each test checks whether the credit is spent, refunded or kept.
 */
package com.zenleto.kastcustomtitle;

import static com.zenleto.kastcustomtitle.TestServer.assertHas;
import static com.zenleto.kastcustomtitle.TestServer.uuid;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Creation credits and creating a title in chat, with its limits and refunds. */
class CreationTest {
    private static final UUID ALICE = uuid("Alice");
    /**
     * Expected lines use the section sign for colour codes and are prefixed with the recipient.
     */
    private static final String PROMPT = "[to Alice] §eНапишите желаемый титул в чат. Для отмены: §fотмена";
    private static final String REMINDER = "[to Alice] §eВы создаете титул: напишите его в чат или §fотмена§e для отмены.";
    private static final String QUEUED = "[to Alice] §eТитул отправлен на модерацию.";

    @Test
    void staffGiveAndSetCreditsAndJoiningPlayersAreTold(@TempDir File root) throws Exception {
        try (TestServer s = new TestServer(root)) {
            // Bob lacks admin and is refused. Then give 2 reports 2, set -3 reports 0, set 4
            // stores 4, "x" is rejected as an amount, and Nobody is unknown. Rejoining tells Alice
            // she has 4.
            List<String> out = s.run("join Alice", "join Bob", "cmd Bob /ctitle credits give Alice 5",
                    "console ctitle credits give Alice 2", "console ctitle credits set Alice -3",
                    "console ctitle credits set Alice 4", "console ctitle credits give Alice x",
                    "console ctitle credits give Nobody 1", "quit Alice", "join Alice");
            assertHas(out, "[to Bob] §cНедостаточно прав.");
            assertHas(out, "[to CONSOLE] §aСоздания титула у Alice: 2");
            assertHas(out, "[to CONSOLE] §aСоздания титула у Alice: 0");
            assertHas(out, "[to CONSOLE] §cНеверное количество: x");
            assertHas(out, "[to CONSOLE] §cИгрок не найден: Nobody");
            assertHas(out, "[to Alice] §eУ вас есть доступные создания кастомного титула: §f4");
            assertEquals(4, s.store().getCreationCredits(ALICE));
        }
    }

    @Test
    void typedTitleSpendsACreditAndIsQueuedForModerators(@TempDir File root) throws Exception {
        // The reminder interval drops from 10 seconds to 1, so reminders show up within the wait.
        TestServer.preset(root, "config.yml", "interval-seconds: 10", "interval-seconds: 1");
        try (TestServer s = new TestServer(root)) {
            s.store().setCreationCredits(ALICE, 1);
            List<String> out = s.run("join Alice", "join Mod", "perm Mod kastcustomtitle.moderation", "cmd Alice /ctitle",
                    "click Alice 50", "wait 20", "chat Alice &#FF0000Knight", "wait 1");
            assertEquals(0, s.store().getCreationCredits(ALICE));
            assertHas(out, PROMPT);
            // Exactly two reminders are expected while the prompt is open; the message joins all
            // output so a failure shows it.
            assertEquals(2, out.stream().filter(REMINDER::equals).count(), String.join("\n", out));
            // The typed title is taken by the prompt and never appears as ordinary chat.
            assertFalse(out.stream().anyMatch(line -> line.startsWith("<Alice>")));
            assertHas(out, QUEUED);
            assertHas(out, "[to Mod] §eТитулов на модерации: §f1§e. Откройте: §f/ctitle moderation");
            // The hex colour is stored in lower case, so "&#FF0000" is saved as "&#ff0000".
            assertTrue(Files.readString(s.data("pending_titles.yml").toPath()).contains("title: '&#ff0000Knight'"));
            assertFalse(s.store().isPending(ALICE));
            // After the title is submitted the prompt ends, so no further reminders come.
            assertFalse(s.run("wait 25").contains(REMINDER));
        }
    }

    @Test
    void visibleLengthIsMeasuredWithoutColourCodes(@TempDir File root) throws Exception {
        // With a limit of 5, "Knight" (6 letters) is refused. The gradient "Hero" plus "!" counts
        // 5 visible characters, because the &l, §a, gradient and hex codes are not counted.
        TestServer.preset(root, "config.yml", "max-plain-length: 32", "max-plain-length: 5");
        try (TestServer s = new TestServer(root)) {
            s.store().setCreationCredits(ALICE, 1);
            List<String> out = s.run("join Alice", "cmd Alice /ctitle", "click Alice 50", "chat Alice Knight",
                    "wait 1", "chat Alice <gradient:#ff0000:#0000ff>&l§aHero</gradient>&#00FF00!", "wait 1");
            assertHas(out, "[to Alice] §cСлишком длинный титул. Максимум: 5 символов.");
            assertHas(out, QUEUED);
            // Only the second attempt reaches the queue.
            assertEquals(1, s.plugin().getModerationService().pendingCount());
        }
    }

    @Test
    void cancellingLeavingOrAnInterruptedPromptGivesTheCreditBack(@TempDir File root) throws Exception {
        try (TestServer s = new TestServer(root)) {
            s.store().setCreationCredits(ALICE, 1);
            // The cancel word is matched regardless of case, and cancelling returns the credit.
            List<String> out = s.run("join Alice", "cmd Alice /ctitle", "click Alice 50", "chat Alice ОТМЕНА", "wait 1");
            assertHas(out, "[to Alice] §7Возвращено +1 создание. Доступно: §f1");
            // Quitting with the prompt open also refunds, leaving 1.
            s.run("cmd Alice /ctitle", "click Alice 50", "quit Alice");
            assertEquals(1, s.store().getCreationCredits(ALICE));
            // The prompt is left open when this server closes; the next server on the same root
            // finds it on join and refunds with the interrupted message.
            s.run("join Alice", "cmd Alice /ctitle", "click Alice 50");
        }
        try (TestServer s = new TestServer(root)) {
            assertHas(s.run("join Alice"), "[to Alice] §7Ввод титула был прерван. Возвращено +1 создание. Доступно: §f1");
            assertFalse(s.store().isPending(ALICE));
        }
    }

    @Test
    void oneTimeAndMaxTitleLimitsRefuseOrRefund(@TempDir File root) throws Exception {
        // With one-time creation on, a player already marked as having created a title is refused
        // when clicking, and no credit is spent.
        TestServer.preset(root, "config.yml", "one-time-create: false", "one-time-create: true");
        try (TestServer s = new TestServer(root)) {
            s.store().setCreationCredits(ALICE, 1);
            s.store().setCreated(ALICE, true);
            assertHas(s.run("join Alice", "cmd Alice /ctitle", "click Alice 50"), "[to Alice] §cВы уже создали кастомный титул.");
            assertEquals(1, s.store().getCreationCredits(ALICE));

            s.store().setCreated(ALICE, false);
            s.run("cmd Alice /ctitle", "click Alice 50");
            // The created flag is set after the prompt opens, so the check at submit refuses the
            // title and the credit comes back to 1.
            s.store().setCreated(ALICE, true);
            List<String> out = s.run("chat Alice Knight", "wait 1");
            assertHas(out, "[to Alice] §cВы уже создавали кастомный титул.");
            assertEquals(1, s.store().getCreationCredits(ALICE));
        }
        // With max-titles 1 and one title already owned, the title typed in chat is refused, the
        // credit is refunded and nothing is queued.
        TestServer.preset(root, "config.yml", "max-titles: 15", "max-titles: 1");
        try (TestServer s = new TestServer(root)) {
            s.store().addTitle(ALICE, "Hero");
            List<String> out = s.run("join Alice", "cmd Alice /ctitle", "click Alice 50", "chat Alice Knight", "wait 1");
            assertHas(out, "[to Alice] §cВы достигли лимита титулов.");
            assertHas(out, "[to Alice] §7Возвращено +1 создание. Доступно: §f1");
            assertEquals(0, s.plugin().getModerationService().pendingCount());
        }
    }
}
