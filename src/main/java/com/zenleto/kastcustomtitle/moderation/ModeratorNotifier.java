/*
 * Periodically reminds online moderators how many title requests are waiting. start schedules one
 * repeating sync task and stop cancels it; start calls stop first, so restarting never leaves two
 * tasks running.
 */
package com.zenleto.kastcustomtitle.moderation;

import com.zenleto.kastcustomtitle.KastCustomTitlePlugin;
import com.zenleto.kastcustomtitle.util.YamlFile;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class ModeratorNotifier {

    private final KastCustomTitlePlugin plugin;
    private final ModerationService moderationService;
    private final YamlFile moderationCfg;
    private Integer taskId;

    public ModeratorNotifier(KastCustomTitlePlugin plugin, ModerationService moderationService, YamlFile moderationCfg) {
        this.plugin = plugin;
        this.moderationService = moderationService;
        this.moderationCfg = moderationCfg;
    }

    public void start() {
        stop();
        int seconds = moderationCfg.cfg().getInt("second-messages", 15);
        // Server ticks run at 20 per second, so 15 seconds gives 300 ticks, and zero or negative
        // values become 1 second.
        long period = Math.max(1, seconds) * 20L;
        long initialDelay = 20L;
        taskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, () -> {
            try {
                int total = moderationService.pendingCount();
                // Nothing is sent while the queue is empty.
                if (total <= 0) return;
                for (Player p : Bukkit.getOnlinePlayers()) {
                    if (!p.hasPermission(ModerationMenu.PERMISSION)) continue;
                    // The per-player catch keeps one failing message from skipping the others, and
                    // the outer catch keeps the task alive.
                    try {
                        moderationService.sendModerationMessage(p, "messages-moderation.title-moderations", null, total, null);
                    } catch (Exception ignored) {
                    }
                }
            } catch (Exception ignored) {
            }
        }, initialDelay, period);
    }

    public void stop() {
        if (taskId != null) {
            Bukkit.getScheduler().cancelTask(taskId);
            taskId = null;
        }
    }
}
