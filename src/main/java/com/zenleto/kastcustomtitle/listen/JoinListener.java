/*
 * Handles player joins in three steps. It refunds one creation credit when the store still marks
 * an unfinished title prompt, and tells players how many credits they have when the config allows
 * it. Two seconds later, it reminds players with the moderation permission about titles waiting
 * for review.
 */
package com.zenleto.kastcustomtitle.listen;

import com.zenleto.kastcustomtitle.KastCustomTitlePlugin;
import com.zenleto.kastcustomtitle.data.PlayerStore;
import com.zenleto.kastcustomtitle.moderation.ModerationMenu;
import com.zenleto.kastcustomtitle.util.ConfigMessageUtil;

import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public final class JoinListener implements Listener {

    private final KastCustomTitlePlugin plugin;
    private final PlayerStore store;

    public JoinListener(KastCustomTitlePlugin plugin, PlayerStore store) {
        this.plugin = plugin;
        this.store = store;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();

        // If a player left in the middle of entering a title, credit is returned automatically.
        if (store.isPending(player.getUniqueId())) {
            store.setPending(player.getUniqueId(), false);
            int available = store.addCreationCredits(player.getUniqueId(), 1);
            ConfigMessageUtil.sendMessages(player, plugin.getConfig(), "messages.prompt-aborted-refund", "&7Previous title input was interrupted. Returned +1 creation. Available: &f{available_creations}", Map.of("{available_creations}", String.valueOf(available)));
        }

        // This notice is on by default, and only a positive credit count is announced.
        boolean notify = plugin.getConfig().getBoolean("messages.notify-credits-on-join", true);
        if (notify) {
            int available = store.getCreationCredits(player.getUniqueId());
            if (available > 0) {
                ConfigMessageUtil.sendMessages(player, plugin.getConfig(), "messages.available-on-join", "&eYou have available custom title creations: &f{available_creations}", Map.of("{available_creations}", String.valueOf(available)));
            }
        }

        // The 40-tick delay is about two seconds at 20 ticks per second, so every condition is
        // rechecked inside the task: the player may have left, and the service may be absent.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!player.isOnline()) {
                return;
            }
            if (!player.hasPermission(ModerationMenu.PERMISSION)) {
                return;
            }
            if (plugin.getModerationService() == null) {
                return;
            }
            int total = plugin.getModerationService().pendingCount();
            if (total <= 0) {
                return;
            }
            plugin.getModerationService().sendModerationMessage(player, "messages-moderation.title-moderations", null, total, null);
        }, 40L);
    }
}
