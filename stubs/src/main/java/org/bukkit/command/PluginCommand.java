/* Stand-in for the Bukkit/Paper API (stubs/): only what KastCustomTitle calls. */
package org.bukkit.command;

import java.util.List;

/** A command declared in plugin.yml; without an executor it does nothing. */
public final class PluginCommand extends Command {
    private CommandExecutor executor;
    private TabCompleter tabCompleter;

    public PluginCommand(String name) {
        super(name);
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter tabCompleter) {
        this.tabCompleter = tabCompleter;
    }

    public void execute(CommandSender sender, String label, String[] args) {
        // A false result is ignored here; Bukkit then sends the command's usage message, if it has
        // one.
        if (executor != null) executor.onCommand(sender, this, label, args);
    }

    public List<String> tabComplete(CommandSender sender, String label, String[] args) {
        return tabCompleter == null ? List.of() : tabCompleter.onTabComplete(sender, this, label, args);
    }
}
