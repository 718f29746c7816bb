/* Stand-in for the Bukkit/Paper API (stubs/): only what KastCustomTitle calls. */
package org.bukkit;

public enum ChatColor {
    GREEN('a'), RED('c'), YELLOW('e'), GRAY('7');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "§" + code;
    }
}
