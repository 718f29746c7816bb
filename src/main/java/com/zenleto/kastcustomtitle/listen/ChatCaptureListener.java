/*
 * Captures the next chat line from players in one of two prompts: a moderator typing a reason for
 * denying a title, or a player typing a new custom title. A captured message is cancelled on the
 * async chat thread and then handled on the main thread, with the deny reason taking priority.
 * startAwaiting opens a title prompt by adding the player to awaitingCreation, setting the store's
 * pending flag and starting a repeating reminder. The title path closes the prompt, checks length
 * and limits, then queues the title in the pending store and notifies moderators. Cancelling the
 * prompt, hitting a limit, or quitting mid-prompt refunds one creation credit.
 */
package com.zenleto.kastcustomtitle.listen;

import com.zenleto.kastcustomtitle.KastCustomTitlePlugin;
import com.zenleto.kastcustomtitle.data.PlayerStore;
import com.zenleto.kastcustomtitle.moderation.ModerationMenu;
import com.zenleto.kastcustomtitle.moderation.ModerationService;
import com.zenleto.kastcustomtitle.moderation.PendingTitleStore;
import com.zenleto.kastcustomtitle.util.ColorUtil;
import com.zenleto.kastcustomtitle.util.ConfigMessageUtil;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public final class ChatCaptureListener implements Listener {

    private final KastCustomTitlePlugin plugin;
    private final PlayerStore store;
    private final PendingTitleStore pendingStore;
    private final ModerationService moderationService;

    /**
     * Players whose next chat line is read as a title; a concurrent set because onChat reads it
     * from the async chat thread while the main thread changes it.
     */
    private final Set<UUID> awaitingCreation = ConcurrentHashMap.newKeySet();
    /**
     * Maps a player UUID to the scheduler task id of that player's reminder; startReminder cancels
     * any old task first, so each player has at most one entry.
     */
    private final Map<UUID, Integer> reminders = new ConcurrentHashMap<>();

    public ChatCaptureListener(KastCustomTitlePlugin plugin, PlayerStore store, PendingTitleStore pendingStore,
                               ModerationService moderationService) {
        this.plugin = plugin;
        this.store = store;
        this.pendingStore = pendingStore;
        this.moderationService = moderationService;
        // Publishes this instance statically so other code can call startAwaiting; constructing
        // another listener replaces it.
        ListenerRegistry.setChatCapture(this);
    }

    /**
     * Also called after a title that is too long, which re-adds the player and restarts the
     * reminder without a refund.
     */
    public void startAwaiting(Player player) {
        UUID uuid = player.getUniqueId();
        awaitingCreation.add(uuid);
        store.setPending(uuid, true);
        startReminder(player);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        cancelReminder(uuid);
        // remove returns true only if the player was still awaiting, so an answered prompt is
        // never refunded a second time here.
        if (awaitingCreation.remove(uuid)) {
            // Safety fallback if user disconnects without answering.
            store.setPending(uuid, false);
            store.addCreationCredits(uuid, 1);
        }
    }

    /**
     * HIGHEST runs after lower-priority handlers, so this handler's cancellation is applied after
     * theirs.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        boolean awaitDenyReason = moderationService != null && moderationService.isAwaitingDenyReason(uuid);
        boolean awaitCreation = awaitingCreation.contains(uuid);
        if (!awaitDenyReason && !awaitCreation) {
            return;
        }

        // Cancelled so the prompt answer never shows in public chat.
        event.setCancelled(true);
        String message = event.getMessage() == null ? "" : event.getMessage().trim();
        // Bukkit calls are deferred to the main thread; the player may quit before the task runs,
        // which is checked in handleCapturedChat.
        Bukkit.getScheduler().runTask(plugin, () -> handleCapturedChat(uuid, message));
    }

    private void handleCapturedChat(UUID uuid, String message) {
        Player player = Bukkit.getPlayer(uuid);
        if (player == null || !player.isOnline()) {
            return;
        }
        // State is checked again on the main thread because it may have changed since onChat ran.
        if (moderationService != null && moderationService.isAwaitingDenyReason(uuid)) {
            handleDenyReasonInput(player, message);
            return;
        }
        if (awaitingCreation.contains(uuid)) {
            handleCreationInput(player, message);
        }
    }

    private void handleDenyReasonInput(Player moderator, String message) {
        // The target is consumed before the cancel check, so a cancel also ends the deny session.
        String pendingId = moderationService.consumeAwaitingDenyTarget(moderator.getUniqueId());
        if (isCancel(message)) {
            moderator.sendMessage(ChatColor.GRAY + "Отклонение отменено.");
            if (plugin.getModerationMenu() != null) {
                plugin.getModerationMenu().open(moderator);
            }
            return;
        }
        // A missing target means the session was already consumed, so nothing is denied.
        if (pendingId == null || pendingId.isEmpty()) {
            moderator.sendMessage(ChatColor.RED + "Сессия отклонения устарела.");
            return;
        }
        moderationService.deny(moderator, pendingId, message.isEmpty() ? "без причины" : message);
        if (plugin.getModerationMenu() != null) {
            plugin.getModerationMenu().open(moderator);
        }
    }

    private void handleCreationInput(Player player, String message) {
        UUID uuid = player.getUniqueId();
        // The prompt is closed before validation, so later chat is only captured again if
        // startAwaiting is called.
        awaitingCreation.remove(uuid);
        cancelReminder(uuid);

        if (isCancel(message)) {
            refundCreation(player, uuid, "messages.prompt-cancelled-refund");
            return;
        }

        // Strips hex, gradient, legacy & and § codes so only visible characters count; for example
        // "&#ff0000Hi&l!" becomes "Hi!", which has length 3.
        String plain = message
                .replaceAll("(?i)&#[0-9a-f]{6}", "")
                .replaceAll("(?i)<gradient:.*?>", "")
                .replaceAll("(?i)</gradient>", "")
                .replaceAll("(?i)&[0-9a-fk-or]", "")
                .replaceAll("§.", "");
        int maxLength = plugin.getConfig().getInt("limits.max-plain-length", 32);
        if (plain.length() > maxLength) {
            player.sendMessage(ChatColor.RED + "Слишком длинный титул. Максимум: " + maxLength + " символов.");
            // Reopen prompt so user can retry immediately.
            startAwaiting(player);
            return;
        }

        // With one-time-create on, a player who has created before is rejected and refunded; the
        // title-count cap below only applies when it is off.
        if (plugin.getConfig().getBoolean("limits.one-time-create", false) && store.hasCreated(uuid)) {
            store.setPending(uuid, false);
            ConfigMessageUtil.sendMessages(player, plugin.getConfig(), "messages.already-created", "&cВы уже создавали кастомный титул.", null);
            refundCreation(player, uuid, "messages.prompt-cancelled-refund");
            return;
        }

        int cap = plugin.getConfig().getInt("limits.max-titles", 15);
        List<String> current = store.getTitles(uuid);
        // With the default cap of 15, a player who already holds 15 titles is rejected and
        // refunded.
        if (!plugin.getConfig().getBoolean("limits.one-time-create", false) && current.size() >= cap) {
            store.setPending(uuid, false);
            ConfigMessageUtil.sendMessages(player, plugin.getConfig(), "messages.limit-reached", "&cВы достигли лимита титулов.", null);
            refundCreation(player, uuid, "messages.prompt-cancelled-refund");
            return;
        }

        // The raw message with its colour codes is queued in canonical form, not the stripped
        // text, stamped with the current epoch milliseconds.
        pendingStore.putNew(uuid, player.getName(), ColorUtil.toCanonicalHexTags(message), System.currentTimeMillis());
        store.setPending(uuid, false);
        ConfigMessageUtil.sendMessages(player, plugin.getConfig(), "messages.sent-to-moderation", "&eТитул отправлен на модерацию.", null);
        notifyModerators();
    }

    private void refundCreation(Player player, UUID uuid, String messagePath) {
        store.setPending(uuid, false);
        // addCreationCredits returns the new total, which fills the {available_creations}
        // placeholder.
        int available = store.addCreationCredits(uuid, 1);
        ConfigMessageUtil.sendMessages(player, plugin.getConfig(), messagePath, "&7Возвращено +1 создание. Доступно: &f{available_creations}", Map.of("{available_creations}", String.valueOf(available)));
    }

    private void notifyModerators() {
        // With no pending titles, no one is notified; messages are only sent when a moderation
        // service exists.
        int total = moderationService == null ? pendingStore.count() : moderationService.pendingCount();
        if (total <= 0) {
            return;
        }

        for (Player moderator : Bukkit.getOnlinePlayers()) {
            if (!moderator.hasPermission(ModerationMenu.PERMISSION)) {
                continue;
            }
            if (moderationService != null) {
                moderationService.sendModerationMessage(moderator, "messages-moderation.title-moderations", null, total, null);
            }
        }
    }

    private void startReminder(Player player) {
        // Cancels any earlier reminder first, so restarting a prompt never leaves two reminders
        // running.
        cancelReminder(player.getUniqueId());
        if (!plugin.getConfig().getBoolean("reminder.enabled", true)) {
            return;
        }

        // The interval is clamped to at least one second and converted to ticks, so the default 10
        // seconds gives 200 ticks; the first run happens at once.
        int seconds = Math.max(1, plugin.getConfig().getInt("reminder.interval-seconds", 10));
        int taskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, () -> {
            // The task cancels itself once the player is offline or no longer awaiting a title.
            if (!player.isOnline() || !awaitingCreation.contains(player.getUniqueId())) {
                cancelReminder(player.getUniqueId());
                return;
            }
            int available = store.getCreationCredits(player.getUniqueId());
            for (String line : plugin.getConfig().getStringList("reminder.lines")) {
                String out = ConfigMessageUtil.stripMessagePrefix(line)
                        .replace("{available_creations}", String.valueOf(available));
                player.sendMessage(ColorUtil.colorize(out));
            }
            if (plugin.getConfig().getBoolean("reminder.sound.enabled", true)) {
                // An unknown sound name makes valueOf throw; the exception is swallowed, so the
                // reminder lines are still sent.
                try {
                    Sound sound = Sound.valueOf(plugin.getConfig().getString("reminder.sound.name", "ENTITY_EXPERIENCE_ORB_PICKUP").toUpperCase(Locale.ROOT));
                    float volume = (float) plugin.getConfig().getDouble("reminder.sound.volume", 1.0D);
                    float pitch = (float) plugin.getConfig().getDouble("reminder.sound.pitch", 1.2D);
                    player.playSound(player.getLocation(), sound, volume, pitch);
                } catch (Exception ignored) {
                }
            }
        }, 0L, seconds * 20L);
        reminders.put(player.getUniqueId(), taskId);
    }

    private void cancelReminder(UUID uuid) {
        Integer taskId = reminders.remove(uuid);
        if (taskId != null) {
            Bukkit.getScheduler().cancelTask(taskId);
        }
    }

    private boolean isCancel(String message) {
        // The message is already trimmed, so only an exact case-insensitive match of one of the
        // two cancel words counts.
        return "cancel".equalsIgnoreCase(message) || "отмена".equalsIgnoreCase(message);
    }
}
