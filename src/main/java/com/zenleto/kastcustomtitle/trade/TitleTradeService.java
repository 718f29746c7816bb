/*
 * Runs title trades between two players in three stages: a pending request held in two maps, a
 * session where each side builds a list of offered titles and marks itself ready, and a countdown
 * that checks both sides again and then swaps the offered titles through the PlayerStore. Public
 * entry points are synchronized on the service, and scheduler callbacks take the same lock with
 * synchronized(this), so all map changes happen under one monitor. Each stage can also be
 * cancelled by either player, by a disconnect, or by expiry. Messages and sounds are read from the
 * trade YAML, with built-in fallbacks. When the service closes a player's inventory itself, it
 * first sets a one-shot flag that the menu side can consume to tell that close apart from one the
 * player made.
 */
package com.zenleto.kastcustomtitle.trade;

import com.zenleto.kastcustomtitle.KastCustomTitlePlugin;
import com.zenleto.kastcustomtitle.data.PlayerStore;
import com.zenleto.kastcustomtitle.util.ColorUtil;
import com.zenleto.kastcustomtitle.util.ConfigMessageUtil;
import com.zenleto.kastcustomtitle.util.YamlFile;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.entity.Player;

public final class TitleTradeService {
    private final KastCustomTitlePlugin plugin;
    private final PlayerStore store;
    private final YamlFile tradeCfg;

    /**
     * Pending requests keyed by target. The same TradeRequest object is also stored in
     * outgoingBySender under its sender, so the two maps must be updated together.
     */
    private final Map<UUID, TradeRequest> incomingByTarget = new ConcurrentHashMap<>();
    private final Map<UUID, TradeRequest> outgoingBySender = new ConcurrentHashMap<>();
    /**
     * Both participants map to the same TradeSession instance, and tickCountdown depends on that
     * by comparing identity.
     */
    private final Map<UUID, TradeSession> activeByPlayer = new ConcurrentHashMap<>();
    /**
     * Sender UUID to a map of target UUID and the epoch millis when that sender may request that
     * target again. getCooldownLeftMillis prunes these entries lazily.
     */
    private final Map<UUID, Map<UUID, Long>> requestCooldowns = new ConcurrentHashMap<>();
    /**
     * One-shot flags, added by markInventoryTransition and removed by consumeInventoryTransition
     * or detachSession.
     */
    private final Set<UUID> suppressReopenOnce = ConcurrentHashMap.newKeySet();

    public TitleTradeService(KastCustomTitlePlugin plugin, PlayerStore store, YamlFile tradeCfg) {
        this.plugin = plugin;
        this.store = store;
        this.tradeCfg = tradeCfg;
    }

    public YamlFile getTradeCfg() {
        return tradeCfg;
    }

    public boolean isEnabled() {
        return tradeCfg.cfg().getBoolean("settings.enabled", true);
    }

    public boolean isCloseProtectionEnabled() {
        return tradeCfg.cfg().getBoolean("settings.prevent-close", true);
    }

    public synchronized TradeSession getSession(UUID uuid) {
        return activeByPlayer.get(uuid);
    }

    public synchronized boolean hasActiveSession(UUID uuid) {
        return activeByPlayer.containsKey(uuid);
    }

    /**
     * Called just before the service closes a player's inventory, so the next
     * consumeInventoryTransition for that player reports a programmatic close.
     */
    public synchronized void markInventoryTransition(UUID uuid) {
        suppressReopenOnce.add(uuid);
    }

    /**
     * Set.remove returns whether the flag was present, so after one mark this returns true once
     * and false on every later call.
     */
    public synchronized boolean consumeInventoryTransition(UUID uuid) {
        return suppressReopenOnce.remove(uuid);
    }

    /**
     * Checks run in this order: trading enabled, not self, sender free, target free, cooldown.
     * Because hasBlockingState counts requests in both directions, each player takes part in at
     * most one request or session at a time.
     */
    public synchronized void sendRequest(Player sender, Player target) {
        if (!isEnabled()) {
            sendConfiguredMessage(sender, "messages.trade-disabled", "&cОбмен титулами отключен.", null);
            return;
        }
        if (sender.getUniqueId().equals(target.getUniqueId())) {
            sendConfiguredMessage(sender, "messages.self-trade", "&cНельзя отправить обмен самому себе.", null);
            return;
        }
        if (hasBlockingState(sender.getUniqueId())) {
            sendConfiguredMessage(sender, "messages.already-busy", "&cУ вас уже есть активная сделка или запрос.", null);
            return;
        }
        if (hasBlockingState(target.getUniqueId())) {
            sendConfiguredMessage(sender, "messages.target-busy", "&cЭтот игрок уже занят другой сделкой или запросом.", mapOf("{player}", target.getName()));
            return;
        }

        long cooldownLeft = getCooldownLeftMillis(sender.getUniqueId(), target.getUniqueId());
        if (cooldownLeft > 0L) {
            sendConfiguredMessage(sender, "messages.request-cooldown",
                    "&cВы еще не можете отправлять запрос этому игроку: &f{time}",
                    mapOf("{player}", target.getName(), "{time}", formatDuration(cooldownLeft)));
            return;
        }

        long now = System.currentTimeMillis();
        // The timeout comes from config in seconds, with a floor of 5. The default of 60 gives
        // 60000 ms, and a configured 2 still gives 5000 ms.
        long timeoutMillis = Math.max(5L, tradeCfg.cfg().getLong("settings.request-timeout-seconds", 60L)) * 1000L;
        // The cooldown starts when the request is sent. A request that is denied or expires
        // therefore still blocks the same sender from asking the same target until the cooldown
        // runs out.
        applyCooldown(sender.getUniqueId(), target.getUniqueId());
        TradeRequest request = new TradeRequest(sender.getUniqueId(), sender.getName(), target.getUniqueId(), target.getName(), now, now + timeoutMillis);
        incomingByTarget.put(target.getUniqueId(), request);
        outgoingBySender.put(sender.getUniqueId(), request);

        sendConfiguredMessage(sender, "messages.request-sent", "&aВы отправили запрос на обмен игроку &f{player}&a.", mapOf("{player}", target.getName()));
        sendRequestMessage(target, request);
        playConfiguredSound(sender, "sounds.request-sent", Sound.UI_BUTTON_CLICK, 1.0f, 1.1f);
        playConfiguredSound(target, "sounds.request-received", Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1.0f, 1.15f);

        // Milliseconds become ticks at 50 ms per tick, with a minimum of 20. For example, 60000 ms
        // gives 1200 ticks. expireRequest checks identity, so if this timer fires after the
        // request is already gone it does nothing.
        Bukkit.getScheduler().runTaskLater(plugin, () -> expireRequest(request), Math.max(20L, timeoutMillis / 50L));
    }

    public synchronized void acceptRequest(Player target, String senderName) {
        if (!isEnabled()) {
            sendConfiguredMessage(target, "messages.trade-disabled", "&cОбмен титулами отключен.", null);
            return;
        }

        TradeRequest request = findRequest(target.getUniqueId(), senderName);
        if (request == null) {
            sendConfiguredMessage(target, "messages.no-request", "&cАктивный запрос не найден.", null);
            return;
        }
        // Expiry is also checked against the wall clock here. The scheduled expiry counts ticks,
        // which can run behind real time, so an expired request could still be found.
        if (request.getExpiresAt() <= System.currentTimeMillis()) {
            removeRequest(request);
            sendConfiguredMessage(target, "messages.request-expired-target", "&cЭтот запрос уже истек.", null);
            Player sender = Bukkit.getPlayer(request.getSenderUuid());
            if (sender != null && sender.isOnline()) {
                sendConfiguredMessage(sender, "messages.request-expired-sender", "&cИгрок &f{player}&c не успел принять ваш запрос.", mapOf("{player}", request.getTargetName()));
            }
            return;
        }
        // Rechecks both sides before opening a session. A request that can no longer start is
        // discarded instead of staying pending.
        if (hasActiveSession(request.getSenderUuid()) || hasActiveSession(target.getUniqueId())) {
            removeRequest(request);
            sendConfiguredMessage(target, "messages.target-busy", "&cСделку больше нельзя начать.", null);
            return;
        }

        Player sender = Bukkit.getPlayer(request.getSenderUuid());
        if (sender == null || !sender.isOnline()) {
            removeRequest(request);
            sendConfiguredMessage(target, "messages.request-sender-offline", "&cИгрок, отправивший запрос, уже вышел с сервера.", null);
            return;
        }

        // The request is removed before the session is registered. After this, only activeByPlayer
        // keeps both players blocked in hasBlockingState.
        removeRequest(request);
        TradeSession session = new TradeSession(sender.getUniqueId(), sender.getName(), target.getUniqueId(), target.getName());
        // Both UUIDs point to the same session object, and detachSession and tickCountdown rely on
        // that.
        activeByPlayer.put(sender.getUniqueId(), session);
        activeByPlayer.put(target.getUniqueId(), session);

        sendConfiguredMessage(sender, "messages.request-accepted-sender", "&aИгрок &f{player}&a принял ваш запрос на обмен.", mapOf("{player}", target.getName()));
        sendConfiguredMessage(target, "messages.request-accepted-target", "&aВы приняли запрос игрока &f{player}&a.", mapOf("{player}", sender.getName()));
        playConfiguredSound(sender, "sounds.request-accepted", Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.15f);
        playConfiguredSound(target, "sounds.request-accepted", Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.15f);
        // The menus open last, after the session is registered for both players.
        openTradeMenu(sender);
        openTradeMenu(target);
    }

    /**
     * Unlike acceptRequest, this does not check isEnabled, so a pending request can still be
     * declined while trading is disabled.
     */
    public synchronized void denyRequest(Player target, String senderName) {
        TradeRequest request = findRequest(target.getUniqueId(), senderName);
        if (request == null) {
            sendConfiguredMessage(target, "messages.no-request", "&cАктивный запрос не найден.", null);
            return;
        }
        removeRequest(request);
        sendConfiguredMessage(target, "messages.request-denied-target", "&cВы отклонили запрос от &f{player}&c.", mapOf("{player}", request.getSenderName()));
        Player sender = Bukkit.getPlayer(request.getSenderUuid());
        if (sender != null && sender.isOnline()) {
            sendConfiguredMessage(sender, "messages.request-denied-sender", "&cИгрок &f{player}&c отклонил ваш запрос на обмен.", mapOf("{player}", request.getTargetName()));
        }
        playConfiguredSound(target, "sounds.request-denied", Sound.UI_BUTTON_CLICK, 1.0f, 0.8f);
        if (sender != null && sender.isOnline()) {
            playConfiguredSound(sender, "sounds.request-denied", Sound.UI_BUTTON_CLICK, 1.0f, 0.8f);
        }
    }

    /**
     * The caller is passed as the actor, so they receive the self-cancel message and the partner
     * receives trade-cancelled with the caller's name.
     */
    public synchronized void cancelSessionByPlayer(Player player) {
        TradeSession session = activeByPlayer.get(player.getUniqueId());
        if (session == null) {
            sendConfiguredMessage(player, "messages.no-active-trade", "&cУ вас нет активной сделки.", null);
            return;
        }
        cancelSession(session, player.getUniqueId(), "messages.trade-cancelled", "&cСделка была отменена игроком &f{player}&c.", mapOf("{player}", player.getName()));
    }

    /**
     * Clears, in order, a request the player sent, a request the player received, and a session
     * the player is in. Only the quitting player's own keys are removed outright.
     */
    public synchronized void handleQuit(Player player) {
        TradeRequest outgoing = outgoingBySender.remove(player.getUniqueId());
        if (outgoing != null) {
            // The two-argument remove deletes the target's entry only while it still maps to this
            // same request.
            incomingByTarget.remove(outgoing.getTargetUuid(), outgoing);
            Player target = Bukkit.getPlayer(outgoing.getTargetUuid());
            if (target != null && target.isOnline()) {
                sendConfiguredMessage(target, "messages.request-cancelled", "&cЗапрос на обмен от &f{player}&c был отменен.", mapOf("{player}", outgoing.getSenderName()));
            }
        }

        TradeRequest incoming = incomingByTarget.remove(player.getUniqueId());
        if (incoming != null) {
            // The two-argument remove again leaves the sender's entry alone if it maps to a
            // different request.
            outgoingBySender.remove(incoming.getSenderUuid(), incoming);
            Player sender = Bukkit.getPlayer(incoming.getSenderUuid());
            if (sender != null && sender.isOnline()) {
                sendConfiguredMessage(sender, "messages.request-target-left", "&cИгрок &f{player}&c вышел с сервера, запрос отменен.", mapOf("{player}", incoming.getTargetName()));
            }
        }

        TradeSession session = activeByPlayer.get(player.getUniqueId());
        if (session != null) {
            // The quitting player is passed as the actor, so the partner receives
            // trade-player-left naming them.
            cancelSession(session, player.getUniqueId(), "messages.trade-player-left", "&cСделка отменена, игрок &f{player}&c вышел с сервера.", mapOf("{player}", player.getName()));
        }
    }

    /**
     * Checks run in order: an active session exists, the player owns the title, it is not already
     * offered, the offer limit is not reached, and the partner does not already own it. The first
     * check that fails sends its message and returns false.
     */
    public synchronized boolean addTitleToOffer(Player player, String title) {
        TradeSession session = activeByPlayer.get(player.getUniqueId());
        if (session == null) {
            sendConfiguredMessage(player, "messages.no-active-trade", "&cУ вас нет активной сделки.", null);
            return false;
        }

        // The title is put into canonical form once. That form is then used both for the store
        // lookups and for the entry added to the offer list, so both compare the same
        // representation.
        String normalized = ColorUtil.toCanonicalHexTags(title);
        List<String> ownTitles = store.getTitles(player.getUniqueId());
        if (!ownTitles.contains(normalized)) {
            sendConfiguredMessage(player, "messages.offer-title-missing", "&cЭтот титул больше вам не принадлежит.", null);
            return false;
        }

        List<String> ownOffers = session.getOffers(player.getUniqueId());
        if (ownOffers.contains(normalized)) {
            sendConfiguredMessage(player, "messages.offer-title-duplicate", "&cЭтот титул уже добавлен в обмен.", null);
            return false;
        }

        // The per-player limit equals the number of slots listed under menu.left-offer-slots, with
        // a minimum of 1. For example, six configured slots allow six offers, and an empty or
        // missing list still allows one.
        int max = Math.max(1, tradeCfg.cfg().getIntegerList("menu.left-offer-slots").size());
        if (ownOffers.size() >= max) {
            sendConfiguredMessage(player, "messages.offer-limit", "&cБольше нельзя добавить титулы в обмен.", mapOf("{limit}", String.valueOf(max)));
            return false;
        }

        UUID otherUuid = session.getOtherUuid(player.getUniqueId());
        if (store.getTitles(otherUuid).contains(normalized)) {
            sendConfiguredMessage(player, "messages.other-already-has-title", "&cУ второго игрока уже есть такой титул.", null);
            return false;
        }

        // getOffers returns the session's own list, so this adds to the live offer.
        ownOffers.add(normalized);
        // Changing an offer clears both ready flags and stops any countdown, so neither player
        // stays confirmed on terms that have changed.
        clearReadyState(session);
        refreshTradeMenus(session);
        sendConfiguredMessage(player, "messages.offer-added", "&aТитул добавлен в обмен.", mapOf("{title}", normalized));
        playConfiguredSound(player, "sounds.offer-add", Sound.ENTITY_ITEM_FRAME_ADD_ITEM, 1.0f, 1.1f);
        return true;
    }

    public synchronized boolean removeTitleFromOffer(Player player, String title) {
        TradeSession session = activeByPlayer.get(player.getUniqueId());
        if (session == null) {
            sendConfiguredMessage(player, "messages.no-active-trade", "&cУ вас нет активной сделки.", null);
            return false;
        }

        String normalized = ColorUtil.toCanonicalHexTags(title);
        // remove returns false when the canonical title is not in this player's offer, and that
        // case becomes the "missing" reply.
        boolean removed = session.getOffers(player.getUniqueId()).remove(normalized);
        if (!removed) {
            sendConfiguredMessage(player, "messages.offer-title-missing", "&cЭтот титул не найден в вашей части сделки.", null);
            return false;
        }

        // Removing an offer resets readiness just as adding one does.
        clearReadyState(session);
        refreshTradeMenus(session);
        sendConfiguredMessage(player, "messages.offer-removed", "&eТитул убран из обмена.", mapOf("{title}", normalized));
        playConfiguredSound(player, "sounds.offer-remove", Sound.ENTITY_ITEM_FRAME_REMOVE_ITEM, 1.0f, 1.0f);
        return true;
    }

    public synchronized void toggleReady(Player player) {
        TradeSession session = activeByPlayer.get(player.getUniqueId());
        if (session == null) {
            sendConfiguredMessage(player, "messages.no-active-trade", "&cУ вас нет активной сделки.", null);
            return;
        }

        boolean current = session.isReady(player.getUniqueId());
        // Turning readiness off clears only this player's flag. The countdown stops because it
        // needs both flags set.
        if (current) {
            session.setReady(player.getUniqueId(), false);
            stopCountdown(session);
            refreshTradeMenus(session);
            sendConfiguredMessage(player, "messages.ready-disabled", "&eВы убрали готовность.", null);
            playConfiguredSound(player, "sounds.ready-off", Sound.UI_BUTTON_CLICK, 1.0f, 0.9f);
            return;
        }

        int ownAmount = session.getOffers(player.getUniqueId()).size();
        int otherAmount = session.getOtherOffers(player.getUniqueId()).size();
        // A trade is rejected only when both sides are empty. For example, own 2 and other 0
        // passes here.
        if (ownAmount <= 0 && otherAmount <= 0) {
            sendConfiguredMessage(player, "messages.empty-trade", "&cСделка пустая, добавьте хотя бы один титул.", null);
            return;
        }
        // With allow-one-sided-transfer off, the case of own 2 and other 0 is rejected as well.
        // Both sides must then offer at least one title.
        if (!tradeCfg.cfg().getBoolean("settings.allow-one-sided-transfer", true) && (ownAmount <= 0 || otherAmount <= 0)) {
            sendConfiguredMessage(player, "messages.one-sided-disabled", "&cПередача без ответного титула отключена.", null);
            return;
        }

        session.setReady(player.getUniqueId(), true);
        refreshTradeMenus(session);
        sendConfiguredMessage(player, "messages.ready-enabled", "&aВы подтвердили сделку.", null);
        playConfiguredSound(player, "sounds.ready-on", Sound.UI_BUTTON_CLICK, 1.0f, 1.15f);

        // The countdown starts only on the toggle that makes the second player ready.
        if (session.areBothReady()) {
            startCountdown(session);
        }
    }

    public synchronized void openTradeMenu(Player player) {
        // Does nothing if the plugin has no trade menu registered.
        if (plugin.getTradeMenu() == null) return;
        plugin.getTradeMenu().open(player);
    }

    public synchronized void openTradePicker(Player player, int page) {
        // Does nothing if the plugin has no picker menu registered.
        if (plugin.getTradePickerMenu() == null) return;
        plugin.getTradePickerMenu().open(player, page);
    }

    /**
     * A player is busy if they have a session, an incoming request, or an outgoing request.
     */
    private boolean hasBlockingState(UUID uuid) {
        return activeByPlayer.containsKey(uuid) || incomingByTarget.containsKey(uuid) || outgoingBySender.containsKey(uuid);
    }

    /**
     * A null or blank name matches whatever request is pending for the target. Any other name must
     * equal the sender's name, ignoring case. For example, accepting with a different player's
     * name returns null.
     */
    private TradeRequest findRequest(UUID targetUuid, String senderName) {
        TradeRequest request = incomingByTarget.get(targetUuid);
        if (request == null) return null;
        if (senderName == null || senderName.isBlank()) return request;
        return request.getSenderName().equalsIgnoreCase(senderName) ? request : null;
    }

    private void expireRequest(TradeRequest request) {
        // The lock covers only the check and the removal. The notifications below are sent after
        // the lock is released.
        synchronized (this) {
            TradeRequest current = incomingByTarget.get(request.getTargetUuid());
            // If the request was already accepted, denied, cancelled, or replaced, the map no
            // longer holds this exact object, and the stale timer exits without sending messages.
            if (current != request) return;
            removeRequest(request);
        }

        Player sender = Bukkit.getPlayer(request.getSenderUuid());
        if (sender != null && sender.isOnline()) {
            sendConfiguredMessage(sender, "messages.request-expired-sender", "&cИгрок &f{player}&c не ответил на ваш запрос на обмен.", mapOf("{player}", request.getTargetName()));
        }
        Player target = Bukkit.getPlayer(request.getTargetUuid());
        if (target != null && target.isOnline()) {
            sendConfiguredMessage(target, "messages.request-expired-target", "&7Запрос на обмен от &f{player}&7 истек.", mapOf("{player}", request.getSenderName()));
        }
    }

    /**
     * Two-argument removes delete each entry only while it still maps to this request, so a newer
     * request under the same key is kept.
     */
    private void removeRequest(TradeRequest request) {
        incomingByTarget.remove(request.getTargetUuid(), request);
        outgoingBySender.remove(request.getSenderUuid(), request);
    }

    private void startCountdown(TradeSession session) {
        // Stopping first ensures that a repeated start never leaves two repeating tasks running
        // for one session.
        stopCountdown(session);
        // The countdown length has a floor of 1 second and defaults to 10. With the default, the
        // end time is now plus 10000 ms.
        int seconds = Math.max(1, tradeCfg.cfg().getInt("settings.ready-countdown-seconds", 10));
        session.setCountdownEndAt(System.currentTimeMillis() + (seconds * 1000L));
        refreshTradeMenus(session);
        broadcastConfiguredMessage(session, "messages.countdown-started", "&eОба игрока готовы. Сделка завершится через &f{seconds}&e сек.", mapOf("{seconds}", String.valueOf(seconds)));
        // Bukkit.getPlayer may return null here, and playConfiguredSound skips null or offline
        // players.
        playConfiguredSound(Bukkit.getPlayer(session.getFirstUuid()), "sounds.countdown-start", Sound.BLOCK_NOTE_BLOCK_PLING, 1.0f, 1.3f);
        playConfiguredSound(Bukkit.getPlayer(session.getSecondUuid()), "sounds.countdown-start", Sound.BLOCK_NOTE_BLOCK_PLING, 1.0f, 1.3f);

        // The task runs every 20 ticks, starting 20 ticks from now. Completion happens on the
        // first tick at or after the end time, so the real finish can trail the configured seconds
        // by up to one interval.
        int taskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, () -> tickCountdown(session), 20L, 20L);
        session.setCountdownTaskId(taskId);
    }

    /**
     * Each tick checks, in order, that the session is still registered for both players, that both
     * are still ready, that both are online, and then whether time is left.
     */
    private void tickCountdown(TradeSession session) {
        synchronized (this) {
            // A session that was detached or replaced for either player stops its own task. It
            // does not touch menus or messages.
            if (activeByPlayer.get(session.getFirstUuid()) != session || activeByPlayer.get(session.getSecondUuid()) != session) {
                stopCountdown(session);
                return;
            }
            if (!session.areBothReady()) {
                stopCountdown(session);
                refreshTradeMenus(session);
                return;
            }

            Player first = Bukkit.getPlayer(session.getFirstUuid());
            Player second = Bukkit.getPlayer(session.getSecondUuid());
            if (first == null || !first.isOnline() || second == null || !second.isOnline()) {
                // If the first player is offline they are named as the leaver; otherwise the
                // second is. When both are offline, the first is named.
                UUID leaver = (first == null || !first.isOnline()) ? session.getFirstUuid() : session.getSecondUuid();
                cancelSession(session, leaver, "messages.trade-player-left", "&cСделка отменена, игрок &f{player}&c вышел с сервера.", mapOf("{player}", session.getName(leaver)));
                return;
            }

            // Negative values are clamped to zero, and zero triggers completion.
            long remaining = Math.max(0L, session.getCountdownEndAt() - System.currentTimeMillis());
            if (remaining <= 0L) {
                completeSession(session);
                return;
            }

            refreshTradeMenus(session);
        }
    }

    private void completeSession(TradeSession session) {
        // Checks ownership and limits against the store as it is at completion time, instead of
        // relying on the checks made when titles were added. On failure, the session stays open
        // with both ready flags cleared.
        String validationError = validateCompletion(session);
        if (validationError != null) {
            stopCountdown(session);
            session.clearReady();
            refreshTradeMenus(session);
            broadcastConfiguredMessage(session, "messages.trade-complete-failed", "&cСделка не завершена: &f{reason}", mapOf("{reason}", validationError));
            return;
        }

        stopCountdown(session);
        // Copies are taken before the transfer, so the sent and received counts in the messages
        // reflect the offers as they stood at completion.
        List<String> firstOffers = new ArrayList<>(session.getOffers(session.getFirstUuid()));
        List<String> secondOffers = new ArrayList<>(session.getOffers(session.getSecondUuid()));

        // The first player's offers go to the second, then the second's go to the first.
        // Validation has already ensured that neither side receives a title it already owns.
        transferTitles(session.getFirstUuid(), session.getFirstName(), session.getSecondUuid(), session.getSecondName(), firstOffers);
        transferTitles(session.getSecondUuid(), session.getSecondName(), session.getFirstUuid(), session.getFirstName(), secondOffers);

        // The inventories close before the session is detached, so the close handlers use up the
        // one-shot reopen flags set by closeInventory and none is left for the next trade.
        closeTradeInventories(session);
        detachSession(session);

        Player first = Bukkit.getPlayer(session.getFirstUuid());
        Player second = Bukkit.getPlayer(session.getSecondUuid());
        if (first != null && first.isOnline()) {
            sendConfiguredMessage(first, "messages.trade-completed", "&aСделка с игроком &f{player}&a завершена.",
                    mapOf("{player}", session.getSecondName(), "{sent_amount}", String.valueOf(firstOffers.size()), "{received_amount}", String.valueOf(secondOffers.size())));
            playConfiguredSound(first, "sounds.trade-complete", Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.2f);
        }
        if (second != null && second.isOnline()) {
            sendConfiguredMessage(second, "messages.trade-completed", "&aСделка с игроком &f{player}&a завершена.",
                    mapOf("{player}", session.getFirstName(), "{sent_amount}", String.valueOf(secondOffers.size()), "{received_amount}", String.valueOf(firstOffers.size())));
            playConfiguredSound(second, "sounds.trade-complete", Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.2f);
        }
    }

    /**
     * Returns null when the trade may complete. Otherwise it returns a reason string that the
     * caller puts into the {reason} placeholder.
     */
    private String validateCompletion(TradeSession session) {
        List<String> firstTitles = store.getTitles(session.getFirstUuid());
        List<String> secondTitles = store.getTitles(session.getSecondUuid());
        List<String> firstOffers = session.getOffers(session.getFirstUuid());
        List<String> secondOffers = session.getOffers(session.getSecondUuid());

        if (firstOffers.isEmpty() && secondOffers.isEmpty()) {
            return "обмен пустой";
        }
        if (!tradeCfg.cfg().getBoolean("settings.allow-one-sided-transfer", true)
                && (firstOffers.isEmpty() || secondOffers.isEmpty())) {
            return "односторонняя передача отключена";
        }

        // Each offered title must still belong to its owner and must not already belong to the
        // receiver. The first failure found is returned.
        for (String offered : firstOffers) {
            if (!firstTitles.contains(offered)) return session.getFirstName() + " больше не владеет одним из титулов";
            if (secondTitles.contains(offered)) return session.getSecondName() + " уже имеет один из получаемых титулов";
        }
        for (String offered : secondOffers) {
            if (!secondTitles.contains(offered)) return session.getSecondName() + " больше не владеет одним из титулов";
            if (firstTitles.contains(offered)) return session.getFirstName() + " уже имеет один из получаемых титулов";
        }

        // The cap comes from the main plugin config, not the trade file, with a floor of 1. The
        // check is skipped entirely when limits.one-time-create is true.
        int cap = Math.max(1, plugin.getConfig().getInt("limits.max-titles", 15));
        if (!plugin.getConfig().getBoolean("limits.one-time-create", false)) {
            // The final count is owned minus given plus received. For example, with 14 owned, 1
            // given, and 3 received, the result is 16, which exceeds the default cap of 15, so the
            // check fails.
            int firstResult = firstTitles.size() - firstOffers.size() + secondOffers.size();
            int secondResult = secondTitles.size() - secondOffers.size() + firstOffers.size();
            if (firstResult > cap) return session.getFirstName() + " превысит лимит титулов";
            if (secondResult > cap) return session.getSecondName() + " превысит лимит титулов";
        }
        return null;
    }

    private void transferTitles(UUID fromUuid, String fromName, UUID toUuid, String toName, List<String> titles) {
        for (String title : titles) {
            String active = store.getActive(fromUuid);
            // Whether the title is the giver's active one is decided before removal, comparing
            // both values in canonical form.
            boolean wasActive = active != null && ColorUtil.toCanonicalHexTags(active).equals(ColorUtil.toCanonicalHexTags(title));
            // If removeTitle reports failure, this title is skipped entirely, with no suffix clear
            // and no add for the receiver.
            if (!store.removeTitle(fromUuid, title)) continue;
            // Giving away the active title also clears the giver's suffix meta.
            if (wasActive) clearLuckPermsMeta(fromName);
            store.addTitle(toUuid, title);
        }
    }

    /**
     * Runs the configured console command after replacing %player_name% with the given name. The
     * default is a LuckPerms lp command that clears suffix meta.
     */
    private void clearLuckPermsMeta(String playerName) {
        String clearCmd = plugin.getConfig().getString("luckperms.clear-command", "lp user %player_name% meta clear suffix");
        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), clearCmd.replace("%player_name%", playerName));
    }

    private void stopCountdown(TradeSession session) {
        // A task ID of -1 means no countdown task is scheduled.
        if (session.getCountdownTaskId() != -1) {
            Bukkit.getScheduler().cancelTask(session.getCountdownTaskId());
            session.setCountdownTaskId(-1);
        }
        // The end time is reset to 0 even when no task was running.
        session.setCountdownEndAt(0L);
    }

    /**
     * Stops the countdown and clears both players' ready flags.
     */
    private void clearReadyState(TradeSession session) {
        stopCountdown(session);
        session.clearReady();
    }

    /**
     * Stops the countdown, closes inventories, and detaches the session before sending any
     * messages. The actor, if online, gets the self-cancel message, and the other player gets the
     * given path with its placeholders. If the actor is offline, neither player gets the
     * self-cancel message.
     */
    private void cancelSession(TradeSession session, UUID actorUuid, String path, String fallback, Map<String, String> placeholders) {
        stopCountdown(session);
        closeTradeInventories(session);
        detachSession(session);

        Player first = Bukkit.getPlayer(session.getFirstUuid());
        Player second = Bukkit.getPlayer(session.getSecondUuid());
        if (first != null && first.isOnline() && first.getUniqueId().equals(actorUuid)) {
            sendConfiguredMessage(first, "messages.trade-cancelled-self", "&cВы отменили сделку.", null);
        } else if (first != null && first.isOnline()) {
            sendConfiguredMessage(first, path, fallback, placeholders);
        }
        if (second != null && second.isOnline() && second.getUniqueId().equals(actorUuid)) {
            sendConfiguredMessage(second, "messages.trade-cancelled-self", "&cВы отменили сделку.", null);
        } else if (second != null && second.isOnline()) {
            sendConfiguredMessage(second, path, fallback, placeholders);
        }
        playConfiguredSound(first, "sounds.trade-cancelled", Sound.ENTITY_VILLAGER_NO, 1.0f, 0.9f);
        playConfiguredSound(second, "sounds.trade-cancelled", Sound.ENTITY_VILLAGER_NO, 1.0f, 0.9f);
    }

    /**
     * Two-argument removes keep any different session a player may already be mapped to. Leftover
     * one-shot flags for both players are dropped as well.
     */
    private void detachSession(TradeSession session) {
        activeByPlayer.remove(session.getFirstUuid(), session);
        activeByPlayer.remove(session.getSecondUuid(), session);
        suppressReopenOnce.remove(session.getFirstUuid());
        suppressReopenOnce.remove(session.getSecondUuid());
    }

    private void closeTradeInventories(TradeSession session) {
        closeInventory(session.getFirstUuid());
        closeInventory(session.getSecondUuid());
    }

    private void closeInventory(UUID uuid) {
        Player player = Bukkit.getPlayer(uuid);
        if (player == null || !player.isOnline()) return;
        // The flag is set before closeInventory so that the close that follows is seen as a
        // service-initiated close.
        markInventoryTransition(uuid);
        player.closeInventory();
    }

    /**
     * Refreshes the menu only for participants who are online. Does nothing without a registered
     * trade menu.
     */
    private void refreshTradeMenus(TradeSession session) {
        if (plugin.getTradeMenu() == null) return;
        Player first = Bukkit.getPlayer(session.getFirstUuid());
        Player second = Bukkit.getPlayer(session.getSecondUuid());
        if (first != null && first.isOnline()) plugin.getTradeMenu().refresh(first);
        if (second != null && second.isOnline()) plugin.getTradeMenu().refresh(second);
    }

    /**
     * Sends the same message and placeholders to each online participant.
     */
    private void broadcastConfiguredMessage(TradeSession session, String path, String fallback, Map<String, String> placeholders) {
        Player first = Bukkit.getPlayer(session.getFirstUuid());
        Player second = Bukkit.getPlayer(session.getSecondUuid());
        if (first != null && first.isOnline()) sendConfiguredMessage(first, path, fallback, placeholders);
        if (second != null && second.isOnline()) sendConfiguredMessage(second, path, fallback, placeholders);
    }

    private void sendRequestMessage(Player target, TradeRequest request) {
        // The config value can be a list, in which case each string becomes its own line and
        // non-string entries are skipped. Otherwise it is read as a single string with a fallback.
        Object raw = tradeCfg.cfg().get("messages.request-received");
        if (raw instanceof List<?>) {
            for (Object lineRaw : (List<?>) raw) {
                if (!(lineRaw instanceof String)) continue;
                sendRequestLine(target, (String) lineRaw, request);
            }
            return;
        }

        String line = tradeCfg.cfg().getString("messages.request-received", "&eВам предлагает &f{player}&e обмен титулами. {accept_trade} {cancel_trade}");
        sendRequestLine(target, line, request);
    }

    /**
     * Replaces {player} with the sender's name and {target} with the target's name. A line with
     * neither button token is sent as plain colored text. Otherwise it is split into text pieces
     * and clickable buttons.
     */
    private void sendRequestLine(Player target, String line, TradeRequest request) {
        String stripped = stripMessagePrefix(line)
                .replace("{player}", request.getSenderName())
                .replace("{target}", request.getTargetName());
        if (!stripped.contains("{accept_trade}") && !stripped.contains("{cancel_trade}")) {
            target.sendMessage(ColorUtil.colorize(stripped));
            return;
        }

        // For example, "A {accept_trade} {cancel_trade}" becomes the text "A ", the accept button,
        // the text " ", and the cancel button.
        TextComponent root = new TextComponent("");
        int index = 0;
        while (index < stripped.length()) {
            int accept = stripped.indexOf("{accept_trade}", index);
            int cancel = stripped.indexOf("{cancel_trade}", index);
            int next = -1;
            String token = null;
            // Picks whichever button token appears first from the current index. When both are
            // missing, next stays -1.
            if (accept != -1 && (cancel == -1 || accept < cancel)) {
                next = accept;
                token = "{accept_trade}";
            } else if (cancel != -1) {
                next = cancel;
                token = "{cancel_trade}";
            }

            // Any text after the last token is appended, and the loop ends.
            if (next == -1) {
                root.addExtra(new TextComponent(ColorUtil.colorize(stripped.substring(index))));
                break;
            }
            if (next > index) {
                root.addExtra(new TextComponent(ColorUtil.colorize(stripped.substring(index, next))));
            }
            root.addExtra(buildRequestButton(token, request));
            // Moves past the token just replaced, so a token that appears more than once produces
            // a button each time.
            index = next + token.length();
        }
        target.spigot().sendMessage(root);
    }

    /**
     * The accept and deny buttons share this code. Text, hover, and command each come from their
     * config section or a fallback, and every {player} is replaced with the sender's name.
     * Clicking runs the command, so the default accept button issues the accept subcommand with
     * the sender's name, which findRequest then matches.
     */
    private TextComponent buildRequestButton(String token, TradeRequest request) {
        String section = "{accept_trade}".equals(token) ? "messages.buttons.accept" : "messages.buttons.cancel";
        String fallbackText = "{accept_trade}".equals(token) ? "&a&l[Принять]" : "&c&l[Отклонить]";
        String fallbackHover = "{accept_trade}".equals(token) ? "&7Нажмите, чтобы принять обмен." : "&7Нажмите, чтобы отклонить обмен.";
        String fallbackCommand = "{accept_trade}".equals(token) ? "/ctitle trade accept {player}" : "/ctitle trade deny {player}";

        String text = tradeCfg.cfg().getString(section + ".text", fallbackText).replace("{player}", request.getSenderName());
        String hover = tradeCfg.cfg().getString(section + ".hover", fallbackHover).replace("{player}", request.getSenderName());
        String command = tradeCfg.cfg().getString(section + ".command", fallbackCommand).replace("{player}", request.getSenderName());

        TextComponent button = new TextComponent(ColorUtil.colorize(text));
        button.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command));
        button.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new Text(ColorUtil.colorize(hover))));
        return button;
    }

    public void sendConfiguredMessage(Player player, String path, String fallback, Map<String, String> placeholders) {
        ConfigMessageUtil.sendMessages(player, tradeCfg.cfg(), path, fallback, placeholders);
    }

    public String applyPlaceholders(String input, Map<String, String> placeholders) {
        return ConfigMessageUtil.applyPlaceholders(input, placeholders);
    }

    private String stripMessagePrefix(String line) {
        return ConfigMessageUtil.stripMessagePrefix(line);
    }

    private void playConfiguredSound(Player player, String path, Sound fallback, float fallbackVolume, float fallbackPitch) {
        if (player == null || !player.isOnline()) return;
        String rawName = tradeCfg.cfg().getString(path + ".name", fallback.name());
        // A sound name of NONE, in any case, turns the sound off.
        if (rawName == null || rawName.equalsIgnoreCase("NONE")) return;
        try {
            // An unknown sound name makes valueOf throw IllegalArgumentException, which is caught,
            // so a bad config entry simply plays nothing.
            Sound sound = Sound.valueOf(rawName.toUpperCase(Locale.ROOT));
            float volume = (float) tradeCfg.cfg().getDouble(path + ".volume", fallbackVolume);
            float pitch = (float) tradeCfg.cfg().getDouble(path + ".pitch", fallbackPitch);
            player.playSound(player.getLocation(), sound, volume, pitch);
        } catch (IllegalArgumentException ignored) {
        }
    }

    private void applyCooldown(UUID senderUuid, UUID targetUuid) {
        // Negative values are clamped to zero, and zero turns the cooldown off. The default of 180
        // seconds stores an expiry 180000 ms ahead.
        long seconds = Math.max(0L, tradeCfg.cfg().getLong("settings.request-cooldown-seconds", 180L));
        if (seconds <= 0L) return;
        requestCooldowns.computeIfAbsent(senderUuid, key -> new ConcurrentHashMap<>())
                .put(targetUuid, System.currentTimeMillis() + (seconds * 1000L));
    }

    private long getCooldownLeftMillis(UUID senderUuid, UUID targetUuid) {
        Map<UUID, Long> map = requestCooldowns.get(senderUuid);
        if (map == null) return 0L;
        Long expiresAt = map.get(targetUuid);
        if (expiresAt == null) return 0L;
        long left = expiresAt - System.currentTimeMillis();
        // An expired entry is removed here, and so is the sender's inner map once it is empty, so
        // the cooldown table does not grow without limit.
        if (left <= 0L) {
            map.remove(targetUuid);
            if (map.isEmpty()) requestCooldowns.remove(senderUuid);
            return 0L;
        }
        return left;
    }

    /**
     * Whole seconds are truncated, with a minimum of 1. For example, 125400 ms becomes 125 s,
     * shown as 2 minutes and 5 seconds, and 400 ms shows as 1 second.
     */
    private String formatDuration(long millis) {
        long totalSeconds = Math.max(1L, millis / 1000L);
        long minutes = totalSeconds / 60L;
        long seconds = totalSeconds % 60L;
        if (minutes <= 0L) return seconds + " сек.";
        return minutes + " мин. " + seconds + " сек.";
    }

    /**
     * Reads the arguments as key and value pairs, keeping their order. An unpaired trailing
     * argument is ignored.
     */
    private Map<String, String> mapOf(String... values) {
        Map<String, String> out = new LinkedHashMap<>();
        for (int i = 0; i + 1 < values.length; i += 2) {
            out.put(values[i], values[i + 1]);
        }
        return out;
    }
}
