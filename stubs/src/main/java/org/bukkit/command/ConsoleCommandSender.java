/* Stand-in for the Bukkit/Paper API (stubs/): only what KastCustomTitle calls. */
package org.bukkit.command;

import standin.StandInServer;

/** The server console: holds every permission, and its messages are printed as they are. */
public final class ConsoleCommandSender implements CommandSender {
    private final StandInServer server;

    public ConsoleCommandSender(StandInServer server) {
        this.server = server;
    }

    @Override
    public void sendMessage(String message) {
        server.print("[to CONSOLE] " + message);
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }
}
