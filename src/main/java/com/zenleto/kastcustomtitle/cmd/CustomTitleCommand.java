/*
 * Routes /customtitle subcommands, chosen case-insensitively by the first argument: no argument
 * opens the title menu, and profile, moderation, trade, credits and reload each check whether the
 * sender is a player or holds a permission before calling a menu, the trade service, the store or
 * the plugin. The helpers requirePlayer, requirePermission and findPlayer tell the sender about a
 * failure themselves and return null or false, so callers only have to stop. The usage text and
 * tab completion offer only the subcommands the sender's permissions allow, using the same tests
 * as the handlers. onCommand always returns true, so the server never prints its own usage line.
 */
package com.zenleto.kastcustomtitle.cmd;

import com.zenleto.kastcustomtitle.KastCustomTitlePlugin;
import com.zenleto.kastcustomtitle.data.PlayerStore;
import com.zenleto.kastcustomtitle.gui.ProfileMenu;
import com.zenleto.kastcustomtitle.gui.TitleMenu;
import com.zenleto.kastcustomtitle.moderation.ModerationMenu;
import com.zenleto.kastcustomtitle.trade.TitleTradeService;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * /customtitle (alias /ctitle): the title menu, profile, moderation, trade, credits and reload.
 */
public final class CustomTitleCommand implements CommandExecutor, TabCompleter {
    /**
     * Admins may use credits and reload, and this permission also stands in for the profile
     * permission.
     */
    private static final String ADMIN = "kastcustomtitle.admin";

    private final KastCustomTitlePlugin plugin;
    private final PlayerStore store;
    private final TitleMenu menu;
    private final ProfileMenu profileMenu;
    private final TitleTradeService tradeService;

    public CustomTitleCommand(KastCustomTitlePlugin plugin, PlayerStore store, TitleMenu menu, ProfileMenu profileMenu,
                              TitleTradeService tradeService) {
        this.plugin = plugin;
        this.store = store;
        this.menu = menu;
        this.profileMenu = profileMenu;
        this.tradeService = tradeService;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // An empty string stands for "no arguments" so the bare command reaches the first case;
        // lower-casing makes "/ctitle TRADE Bob" route like "trade".
        String sub = args.length == 0 ? "" : args[0].toLowerCase();
        switch (sub) {
            case "" -> {
                Player player = requirePlayer(sender);
                if (player != null) menu.open(player);
            }
            case "profile" -> profile(sender, label, args);
            case "moderation" -> {
                Player player = requirePlayer(sender);
                // The && short-circuits, so a console sender gets only the players-only message
                // and never a permission message.
                if (player != null && requirePermission(player, ModerationMenu.PERMISSION)) {
                    plugin.getModerationMenu().open(player);
                }
            }
            case "trade" -> trade(sender, label, args);
            case "credits" -> credits(sender, label, args);
            case "reload" -> {
                if (requirePermission(sender, ADMIN)) {
                    // Files are reloaded before the confirmation is sent; the reload test opens
                    // the menu afterwards and sees the changed title.
                    plugin.reloadAll();
                    sender.sendMessage(ChatColor.GREEN + "Конфигурация перезагружена.");
                }
            }
            default -> sendUsage(sender, label);
        }
        // Returning true on every path, including usage errors, stops the server adding its own
        // usage output.
        return true;
    }

    private void profile(CommandSender sender, String label, String[] args) {
        Player viewer = requirePlayer(sender);
        if (viewer == null) return;
        // Holders of either the profile permission or the admin permission pass; sendUsage and
        // onTabComplete use the same two-permission test.
        if (!viewer.hasPermission(ProfileMenu.PERMISSION) && !viewer.hasPermission(ADMIN)) {
            viewer.sendMessage(ChatColor.RED + "Недостаточно прав.");
            return;
        }
        // Exactly "profile <player>"; a missing or extra word prints the usage.
        if (args.length != 2) {
            sendUsage(sender, label);
            return;
        }
        // A null target means findPlayer has already told the viewer.
        OfflinePlayer target = findPlayer(viewer, args[1]);
        if (target != null) profileMenu.open(viewer, target.getUniqueId(), target.getName());
    }

    private void trade(CommandSender sender, String label, String[] args) {
        Player player = requirePlayer(sender);
        if (player == null) return;
        // The trade form is either "trade <player>" or "trade accept|deny [player]", so it takes
        // two or three arguments.
        if (args.length < 2 || args.length > 3) {
            sendUsage(sender, label);
            return;
        }
        // The optional third word picks whose request to accept or deny, and null is passed when
        // it is absent.
        String senderName = args.length == 3 ? args[2] : null;
        if (args[1].equalsIgnoreCase("accept")) {
            tradeService.acceptRequest(player, senderName);
        } else if (args[1].equalsIgnoreCase("deny")) {
            tradeService.denyRequest(player, senderName);
        } else if (args.length == 3) {
            sendUsage(sender, label);
        } else {
            // Only an exact online name is accepted here, so unlike profile and credits, a player
            // who is offline cannot be sent a request.
            Player target = Bukkit.getPlayerExact(args[1]);
            if (target == null) {
                player.sendMessage(ChatColor.RED + "Игрок не в сети.");
                return;
            }
            tradeService.sendRequest(player, target);
        }
    }

    private void credits(CommandSender sender, String label, String[] args) {
        if (!requirePermission(sender, ADMIN)) return;
        // Needs exactly "credits give|set <player> <amount>".
        if (args.length != 4 || !(args[1].equalsIgnoreCase("give") || args[1].equalsIgnoreCase("set"))) {
            sendUsage(sender, label);
            return;
        }
        int amount;
        try {
            // The amount is parsed before the target is looked up, so "give Nobody x" reports the
            // amount and not the name. Negative numbers parse too.
            amount = Integer.parseInt(args[3]);
        } catch (NumberFormatException e) {
            sender.sendMessage(ChatColor.RED + "Неверное количество: " + args[3]);
            return;
        }
        OfflinePlayer target = findPlayer(sender, args[2]);
        if (target == null) return;
        int credits;
        if (args[1].equalsIgnoreCase("give")) {
            // For give, the store returns the new total, which is what gets reported.
            credits = store.addCreationCredits(target.getUniqueId(), amount);
        } else {
            store.setCreationCredits(target.getUniqueId(), amount);
            // For set, the stored value is read back rather than echoing the amount, because the
            // two can differ: the test sets -3 and the reply shows 0.
            credits = store.getCreationCredits(target.getUniqueId());
        }
        sender.sendMessage(ChatColor.GREEN + "Создания титула у " + target.getName() + ": " + credits);
    }

    /** An online player, or one the server has seen before; otherwise the sender is told. */
    private OfflinePlayer findPlayer(CommandSender sender, String name) {
        // An exact online match wins. Otherwise the offline lookup returns an object even for
        // unknown names, so hasPlayedBefore decides whether the name counts.
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) return online;
        OfflinePlayer offline = Bukkit.getOfflinePlayer(name);
        if (offline.hasPlayedBefore()) return offline;
        sender.sendMessage(ChatColor.RED + "Игрок не найден: " + name);
        return null;
    }

    private Player requirePlayer(CommandSender sender) {
        if (sender instanceof Player) return (Player) sender;
        sender.sendMessage(ChatColor.RED + "Эта команда доступна только игрокам.");
        return null;
    }

    private boolean requirePermission(CommandSender sender, String permission) {
        if (sender.hasPermission(permission)) return true;
        sender.sendMessage(ChatColor.RED + "Недостаточно прав.");
        return false;
    }

    private void sendUsage(CommandSender sender, String label) {
        sender.sendMessage(ChatColor.YELLOW + "Использование:");
        sender.sendMessage(ChatColor.GRAY + "/" + label + " — ваши титулы");
        sender.sendMessage(ChatColor.GRAY + "/" + label + " trade <игрок> | trade accept|deny [игрок]");
        // Each optional line uses the same permission test as the handler it advertises.
        if (sender.hasPermission(ProfileMenu.PERMISSION) || sender.hasPermission(ADMIN)) {
            sender.sendMessage(ChatColor.GRAY + "/" + label + " profile <игрок>");
        }
        if (sender.hasPermission(ModerationMenu.PERMISSION)) {
            sender.sendMessage(ChatColor.GRAY + "/" + label + " moderation");
        }
        if (sender.hasPermission(ADMIN)) {
            sender.sendMessage(ChatColor.GRAY + "/" + label + " credits give|set <игрок> <количество>");
            sender.sendMessage(ChatColor.GRAY + "/" + label + " reload");
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> options = new ArrayList<>();
        // This relies on args holding at least one element, the word being typed, which may be
        // empty.
        String sub = args[0].toLowerCase();
        if (args.length == 1) {
            options.add("trade");
            if (sender.hasPermission(ProfileMenu.PERMISSION) || sender.hasPermission(ADMIN)) options.add("profile");
            if (sender.hasPermission(ModerationMenu.PERMISSION)) options.add("moderation");
            if (sender.hasPermission(ADMIN)) {
                options.add("credits");
                options.add("reload");
            }
        } else if (args.length == 2 && sub.equals("trade")) {
            options.add("accept");
            options.add("deny");
            addPlayerNames(options);
        } else if (args.length == 2 && sub.equals("profile")
                && (sender.hasPermission(ProfileMenu.PERMISSION) || sender.hasPermission(ADMIN))) {
            addPlayerNames(options);
        } else if (args.length == 2 && sub.equals("credits") && sender.hasPermission(ADMIN)) {
            options.add("give");
            options.add("set");
        } else if (args.length == 3 && (sub.equals("trade") && (args[1].equalsIgnoreCase("accept") || args[1].equalsIgnoreCase("deny"))
                || sub.equals("credits") && sender.hasPermission(ADMIN))) {
            addPlayerNames(options);
        }
        // Only options that start with the last typed word, ignoring case, are kept. For example
        // "trade accept B" leaves Bob, and a non-admin typing "credits give " gets an empty list.
        String typed = args[args.length - 1].toLowerCase();
        options.removeIf(option -> !option.toLowerCase().startsWith(typed));
        return options;
    }

    private void addPlayerNames(List<String> options) {
        // Only online names are suggested, even where the command itself also accepts offline
        // players.
        for (Player player : Bukkit.getOnlinePlayers()) options.add(player.getName());
    }
}
