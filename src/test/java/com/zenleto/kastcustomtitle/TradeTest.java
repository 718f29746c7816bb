/*
 * Drives title trades between two players end to end through console lines. One player requests a
 * trade, and the other accepts or denies it by naming the sender. Offers are added by clicking a
 * title in the add menu and removed with a right click, and slot 47 toggles readiness. Once both
 * are ready, a countdown runs and the titles swap owners; the swap is refused if a side no longer
 * owns an offered title or would exceed max-titles. Several tests shorten the configured timeout
 * or countdown with preset before the start.
 */
package com.zenleto.kastcustomtitle;

import static com.zenleto.kastcustomtitle.TestServer.assertHas;
import static com.zenleto.kastcustomtitle.TestServer.uuid;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Trade requests, the trade menu and the checks at completion. */
class TradeTest {
    private static final UUID ALICE = uuid("Alice");
    private static final UUID BOB = uuid("Bob");
    /**
     * Shared opening: Alice requests, and Bob accepts by naming her, which leaves both in an open
     * trade session.
     */
    private static final String[] OPEN_TRADE = {"join Alice", "join Bob", "cmd Alice /ctitle trade Bob", "cmd Bob /ctitle trade accept Alice"};

    @Test
    void requestsFollowTheSelfBusyCooldownAndLeavingRules(@TempDir File root) throws Exception {
        try (TestServer s = new TestServer(root)) {
            // Order matters here. A request to herself and one to offline Dave fail. Alice's
            // request to Bob makes Bob busy, so Carol is refused. Alice cannot start a second
            // request while hers is pending. After Bob denies, Alice's repeat request to him hits
            // a cooldown.
            List<String> out = s.run("join Alice", "join Bob", "join Carol", "cmd Alice /ctitle trade Alice",
                    "cmd Alice /ctitle trade Dave", "cmd Alice /ctitle trade Bob", "cmd Carol /ctitle trade Bob",
                    "cmd Alice /ctitle trade Carol", "cmd Bob /ctitle trade deny Alice", "cmd Alice /ctitle trade Bob");
            assertHas(out, "[to Alice] §cНельзя отправить обмен самому себе.");
            assertHas(out, "[to Alice] §cИгрок не в сети.");
            assertHas(out, "[to Alice] §aВы отправили запрос на обмен игроку §fBob§a.");
            assertHas(out, "[to Bob] §eИгрок §fAlice§e предлагает вам обмен титулами.");
            assertHas(out, "[to Bob] [§a§l[Принять]](/ctitle trade accept Alice) [§c§l[Отклонить]](/ctitle trade deny Alice)");
            assertHas(out, "[to Carol] §cЭтот игрок уже занят другой сделкой или запросом.");
            assertHas(out, "[to Alice] §cУ вас уже есть активная сделка или запрос.");
            assertHas(out, "[to Bob] §cВы отклонили запрос от §fAlice§c.");
            assertHas(out, "[to Alice] §cИгрок §fBob§c отклонил ваш запрос на обмен.");
            // Matched by prefix, so any text after the minutes shown does not affect the check.
            assertTrue(out.stream().anyMatch(line -> line.startsWith("[to Alice] §cВы еще не можете отправлять запрос этому игроку: §f2 мин.")));

            // Carol's new request to Bob is cancelled when she quits, so Bob's accept by her name
            // finds no request.
            out = s.run("cmd Carol /ctitle trade Bob", "quit Carol", "cmd Bob /ctitle trade accept Carol");
            assertHas(out, "[to Bob] §cЗапрос на обмен от §fCarol§c был отменен.");
            assertHas(out, "[to Bob] §cАктивный запрос не найден.");
        }
    }

    @Test
    void anUnansweredRequestExpires(@TempDir File root) throws Exception {
        // The request timeout is cut from 60 to 5 before the start so that 'wait 100' lets it
        // expire; both sides are told, and Bob's bare accept then finds nothing.
        TestServer.preset(root, "menus/trade.yml", "request-timeout-seconds: 60", "request-timeout-seconds: 5");
        try (TestServer s = new TestServer(root)) {
            List<String> out = s.run("join Alice", "join Bob", "cmd Alice /ctitle trade Bob", "wait 100", "cmd Bob /ctitle trade accept");
            assertHas(out, "[to Alice] §cИгрок §fBob§c не ответил на ваш запрос на обмен.");
            assertHas(out, "[to Bob] §7Запрос на обмен от §fAlice§7 истек.");
            assertHas(out, "[to Bob] §cАктивный запрос не найден.");
        }
    }

    @Test
    void offersAreAddedRemovedAndSwappedWhenBothAreReady(@TempDir File root) throws Exception {
        TestServer.preset(root, "menus/trade.yml", "ready-countdown-seconds: 5", "ready-countdown-seconds: 1");
        try (TestServer s = new TestServer(root)) {
            s.store().addTitle(ALICE, "Hero");
            s.store().setActive(ALICE, "Hero");
            s.store().addTitle(BOB, "Mage");
            s.run(OPEN_TRADE);
            // Alice's first click on slot 10 opens the add menu listing her titles, where clicking
            // Hero offers it. Bob's view shows the offer in slot 14, and a right click on Alice's
            // slot 10 takes it back.
            List<String> out = s.run("click Alice 10", "inv Alice", "click Alice 10", "inv Bob", "click Alice 10 right");
            assertHas(out, "[inv Alice] §0Добавить титул (54)");
            assertHas(out, "  10 NAME_TAG Hero | §7Нажмите, чтобы добавить титул.");
            assertHas(out, "  14 NAME_TAG Hero | §7Предложение второго игрока.");
            assertHas(out, "[to Alice] §eТитул убран из обмена.");

            // Both offer again, and Bob closes his menu; after one wait, inv Bob shows the trade
            // menu once more. Alice's first 47 marks her ready, so inv Alice shows the yellow slot
            // 47 and a status with only Alice ready. Her next two clicks on 47 unready and
            // re-ready her, and Bob's 47 makes both ready, starting the one-second countdown.
            out = s.run("click Alice 10", "click Alice 10", "click Bob 10", "click Bob 10", "close Bob", "wait 1", "inv Bob",
                    "click Alice 47", "inv Alice", "click Alice 47", "click Alice 47", "click Bob 47");
            assertHas(out, "[inv Bob] §0Обмен с игроком Alice (54)");
            assertHas(out, "  10 NAME_TAG Mage | §7Ваше предложение. | §cПКМ §7— убрать из обмена.");
            assertHas(out, "  47 YELLOW_CONCRETE §e§lУбрать готовность");
            assertHas(out, "  49 PURPLE_STAINED_GLASS_PANE §5Статус обмена | §fAlice: §aГотов | §fBob: §cНе готов");
            assertHas(out, "[to Alice] §eВы убрали готовность.");
            assertHas(out, "[to Bob] §eОба игрока готовы. Сделка завершится через §f1§e сек.");

            // After the countdown, the titles swap owners. Alice gave away her active Hero, so her
            // suffix is cleared, and the session ends.
            out = s.run("wait 45");
            assertHas(out, "[to Alice] §aСделка с игроком §fBob§a завершена.");
            assertHas(out, "[dispatch] lp user Alice meta clear suffix");
            assertEquals(List.of("Mage"), s.store().getTitles(ALICE));
            assertEquals(List.of("Hero"), s.store().getTitles(BOB));
            assertFalse(s.plugin().getTradeService().hasActiveSession(ALICE));
        }
    }

    @Test
    void cancelOrLeavingEndsTheSessionAndTheNextMenuStillReopens(@TempDir File root) throws Exception {
        try (TestServer s = new TestServer(root)) {
            s.run(OPEN_TRADE);
            // Alice cancels with slot 45, which ends the session for both. Bob then requests and
            // Alice's bare accept opens a new trade, and her menu returns after she closes it. Bob
            // quitting cancels that second trade.
            List<String> out = s.run("click Alice 45", "cmd Bob /ctitle trade Alice", "cmd Alice /ctitle trade accept",
                    "close Alice", "wait 1", "inv Alice", "quit Bob");
            assertHas(out, "[to Alice] §cВы отменили сделку.");
            assertHas(out, "[to Bob] §cСделка была отменена игроком §fAlice§c.");
            assertHas(out, "[inv Alice] §0Обмен с игроком Bob (54)");
            assertHas(out, "[to Alice] §cСделка отменена, игрок §fBob§c вышел с сервера.");
            assertFalse(s.plugin().getTradeService().hasActiveSession(ALICE));
        }
    }

    @Test
    void completionIsRefusedWhenOwnershipOrTheLimitNoLongerFits(@TempDir File root) throws Exception {
        TestServer.preset(root, "menus/trade.yml", "ready-countdown-seconds: 5", "ready-countdown-seconds: 1");
        TestServer.preset(root, "config.yml", "max-titles: 15", "max-titles: 2");
        try (TestServer s = new TestServer(root)) {
            s.store().addTitle(ALICE, "Hero");
            s.store().addTitle(BOB, "Mage");
            s.store().addTitle(BOB, "Rogue");
            s.run(OPEN_TRADE);
            // Alice offers Hero and both mark ready; removing Hero from her store behind the trade
            // makes the completion fail the ownership check.
            s.run("click Alice 10", "click Alice 10", "click Alice 47", "click Bob 47");
            s.store().removeTitle(ALICE, "Hero");
            assertHas(s.run("wait 45"), "[to Bob] §cСделка не завершена: §fAlice больше не владеет одним из титулов");

            // With Hero restored, both mark ready again, and the attempt reaches the limit check.
            // Bob holds Mage and Rogue with max-titles at 2, so receiving Hero would make three.
            // The refusal leaves the session open and Hero with Alice.
            s.store().addTitle(ALICE, "Hero");
            assertHas(s.run("click Alice 47", "click Bob 47", "wait 45"), "[to Alice] §cСделка не завершена: §fBob превысит лимит титулов");
            assertTrue(s.plugin().getTradeService().hasActiveSession(ALICE));
            assertEquals(List.of("Hero"), s.store().getTitles(ALICE));
        }
    }
}
