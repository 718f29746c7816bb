/*
 * Carries out moderator decisions on pending title requests and tracks which moderators owe a deny
 * reason. accept grants the requested title and deletes the request, while deny deletes it and
 * returns one creation credit. Both first check that the request still exists, so a request
 * already decided only earns the moderator a notice. startDenyReason records the moderator's
 * target in awaitingDenyReason, which isAwaitingDenyReason and consumeAwaitingDenyTarget read and
 * clear. Online players get configured messages built with shared placeholders.
 */
package com.zenleto.kastcustomtitle.moderation;

import com.zenleto.kastcustomtitle.data.PlayerStore;
import com.zenleto.kastcustomtitle.util.ConfigMessageUtil;
import com.zenleto.kastcustomtitle.util.YamlFile;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

public final class ModerationService {

    private final PlayerStore playerStore;
    private final PendingTitleStore pendingStore;
    private final YamlFile moderationCfg;
    /**
     * Maps a moderator's UUID to the pending id they are writing a deny reason for; a second right
     * click replaces the earlier target. It is a concurrent map, so it can be read and changed
     * from any thread.
     */
    private final Map<UUID, String> awaitingDenyReason = new ConcurrentHashMap<>();

    public ModerationService(PlayerStore playerStore, PendingTitleStore pendingStore, YamlFile moderationCfg) {
        this.playerStore = playerStore;
        this.pendingStore = pendingStore;
        this.moderationCfg = moderationCfg;
    }

    public int pendingCount() {
        return pendingStore.count();
    }

    public boolean isAwaitingDenyReason(UUID moderatorUuid) {
        return awaitingDenyReason.containsKey(moderatorUuid);
    }

    public String consumeAwaitingDenyTarget(UUID moderatorUuid) {
        // Removing the entry hands each target out once, and the result is null if the moderator
        // was not waiting.
        return awaitingDenyReason.remove(moderatorUuid);
    }

    public void startDenyReason(Player moderator, String pendingId) {
        PendingTitle pending = pendingStore.getById(pendingId);
        if (pending == null) {
            moderator.sendMessage(ChatColor.RED + "Этот титул уже рассмотрен.");
            return;
        }
        // The id is stored without reserving the request; if it is decided in the meantime, deny
        // later reports it as handled.
        awaitingDenyReason.put(moderator.getUniqueId(), pendingId);
        moderator.closeInventory();
        moderator.sendMessage(ChatColor.YELLOW + "Напишите причину отклонения в чат. Для отмены: cancel");
    }

    public void accept(Player moderator, String pendingId) {
        PendingTitle pending = pendingStore.getById(pendingId);
        if (pending == null) {
            moderator.sendMessage(ChatColor.RED + "Этот титул уже рассмотрен.");
            return;
        }

        UUID targetUuid = pending.getPlayerUuid();
        playerStore.addTitle(targetUuid, pending.getTitleCanonical());
        // When limits.one-time-create is on in the main plugin config, approval also marks the
        // player as having created their title.
        if (playerStore.getPlugin().getConfig().getBoolean("limits.one-time-create", false)) {
            playerStore.setCreated(targetUuid, true);
        }
        // The request is removed only after the grant, so a failure in addTitle leaves it in the
        // store.
        pendingStore.remove(pendingId);

        moderator.sendMessage(ChatColor.GREEN + "Одобрено: " + pending.getPlayerName());
        Player online = Bukkit.getPlayer(targetUuid);
        // Offline players get no notice of the decision.
        if (online != null && online.isOnline()) {
            sendModerationMessage(online, "messages-moderation.title-moderation-accept", "", null, null);
        }
    }

    public void deny(Player moderator, String pendingId, String reason) {
        PendingTitle pending = pendingStore.getById(pendingId);
        if (pending == null) {
            moderator.sendMessage(ChatColor.RED + "Этот титул уже рассмотрен.");
            return;
        }

        pendingStore.remove(pendingId);
        // A denied request gives the player's creation attempt back
        int available = playerStore.addCreationCredits(pending.getPlayerUuid(), 1);
        moderator.sendMessage(ChatColor.GREEN + "Отклонено: " + pending.getPlayerName());

        Player online = Bukkit.getPlayer(pending.getPlayerUuid());
        if (online != null && online.isOnline()) {
            // available is the count addCreationCredits returns after adding one, shown as
            // {available_creations}.
            sendModerationMessage(online, "messages-moderation.title-moderation-deny", reason, null, available);
            ConfigMessageUtil.sendMessages(online, moderationCfg.cfg(), "messages-moderation.denied-returned-credit",
                    "&eПопытка создания возвращена. Доступно: &f{available_creations}",
                    Map.of("{available_creations}", String.valueOf(available)));
        }
    }

    public void sendModerationMessage(Player player, String path, String reason, Integer total, Integer availableCreations) {
        // Sends the configured lines at path with an empty default and the shared placeholder map.
        ConfigMessageUtil.sendMessages(player, moderationCfg.cfg(), path, "",
                createPlaceholders(reason, total, availableCreations));
    }

    private Map<String, String> createPlaceholders(String reason, Integer total, Integer availableCreations) {
        // Null arguments become "" for the reason and "0" for counts, and the total fills both
        // {total_title} and %kast_total_title_moderation%.
        LinkedHashMap<String, String> placeholders = new LinkedHashMap<>();
        placeholders.put("{reason}", reason == null ? "" : reason);
        placeholders.put("{total_title}", total == null ? "0" : String.valueOf(total));
        placeholders.put("%kast_total_title_moderation%", total == null ? "0" : String.valueOf(total));
        placeholders.put("{available_creations}", availableCreations == null ? "0" : String.valueOf(availableCreations));
        return placeholders;
    }
}
