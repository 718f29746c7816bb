/*
 * Stand-in server (stubs/): no registry here serves a Minecraft server, so this small one loads the
 * plug-in and lets a person play its jobs from a console. It is no product: players, chests,
 * chat and the scheduler are only as deep as the plug-in's calls need.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Runs one plug-in on a loop that takes queued console lines and then sleeps out the rest of each
 * 50 ms tick, where a tick only advances the scheduler, unlike a real server tick, which also
 * updates worlds, entities and players.
 */
public final class StandInServer {
    private static final long TICK_MILLIS = 50L;

    private final File root;
    private final PrintStream echo;
    private final List<String> output = new ArrayList<>();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ConsoleCommandSender console = new ConsoleCommandSender(this);
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private JavaPlugin plugin;
    private boolean running = true;
    private long lastTick = System.currentTimeMillis();

    /** A server whose run folder is root; echo prints each output line as well, or is null. */
    public StandInServer(File root, PrintStream echo) {
        this.root = root;
        this.echo = echo;
        Bukkit.setServer(this);
        // PlaceholderAPI is present, so expansions can register and be used.
        pluginManager.addPlugin(() -> "PlaceholderAPI");
    }

    /** Start: java -jar server.jar path/to/plugin.jar, in the run folder; reads console lines. */
    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: java -jar server.jar <plugin.jar>");
            System.exit(2);
        }
        StandInServer server = new StandInServer(new File("."),
                new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        server.load(new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}, StandInServer.class.getClassLoader()));
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) lines.add(line);
            } catch (Exception ignored) {
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        while (server.running) {
            String line = lines.poll();
            if (line != null) server.execute(line);
            if (server.running) server.tick();
        }
        System.exit(0);
    }

    /** Loads the plug-in that plugin.yml of the class loader names, gives it plugins/NAME/ and enables it. */
    public JavaPlugin load(ClassLoader loader) throws Exception {
        PluginDescriptionFile description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalArgumentException("No plugin.yml");
            description = new PluginDescriptionFile(in);
        }
        plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(root, "plugins/" + description.getName()));
        for (Map.Entry<String, List<String>> entry : description.getCommands().entrySet()) {
            PluginCommand command = new PluginCommand(entry.getKey());
            commands.put(entry.getKey().toLowerCase(Locale.ROOT), command);
            for (String alias : entry.getValue()) commands.put(alias.toLowerCase(Locale.ROOT), command);
        }
        pluginManager.addPlugin(plugin);
        print("[Server] Enabling " + description.getName() + " v" + description.getVersion());
        plugin.onEnable();
        return plugin;
    }

    public void stop() {
        if (!running) return;
        running = false;
        if (plugin != null) {
            print("[Server] Disabling " + plugin.getName());
            plugin.onDisable();
            pluginManager.unregisterAll(plugin);
            scheduler.cancelTasks(plugin);
        }
    }

    public synchronized void print(String line) {
        output.add(line);
        if (echo != null) echo.println(line);
    }

    /** Every line printed so far. */
    public synchronized List<String> output() {
        return new ArrayList<>(output);
    }

    /** Waits for the rest of the 50 ms tick, then runs the scheduler's tick. */
    public void tick() {
        long sleep = lastTick + TICK_MILLIS - System.currentTimeMillis();
        if (sleep > 0) {
            try {
                Thread.sleep(sleep);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        lastTick = System.currentTimeMillis();
        scheduler.tick();
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public PluginCommand getCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    public Collection<Player> getOnlinePlayers() {
        return players.values().stream().filter(Player::isOnline).toList();
    }

    /** A player that has joined or been named on the console, by name in any case. */
    public Player getKnownPlayer(String name) {
        return players.get(name.toLowerCase(Locale.ROOT));
    }

    public Player getKnownPlayer(UUID uuid) {
        return players.values().stream().filter(p -> p.getUniqueId().equals(uuid)).findFirst().orElse(null);
    }

    /** The UUID an offline-mode server gives a name, so the same name keeps the same UUID. */
    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** Runs a command line; one that no plug-in owns is printed when the console sends it. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        String[] parts = line.split(" ");
        PluginCommand command = getCommand(parts[0]);
        // A console line that no plug-in owns is only printed back here, whereas a Spigot server
        // sends its unknown-command message to every sender, the console included, before it
        // returns false.
        if (command == null) {
            if (sender == console) print("[dispatch] " + line);
            else sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        return true;
    }

    /** One console line (see the README for the list). */
    public void execute(String line) {
        String[] words = line.stripLeading().split(" ", 3);
        String rest = words.length > 1 ? line.stripLeading().substring(words[0].length() + 1) : "";
        Player player = words.length > 1 ? players.computeIfAbsent(words[1].toLowerCase(Locale.ROOT),
                key -> new Player(this, words[1], offlineUuid(words[1]))) : null;
        String arg = words.length > 2 ? words[2] : "";
        try {
            switch (words[0]) {
                case "" -> { }
                case "join" -> join(player);
                case "quit" -> quit(player);
                case "op" -> player.setOp(true);
                case "perm" -> player.addPermission(arg);
                case "cmd" -> dispatchCommand(online(player), arg);
                case "console" -> dispatchCommand(console, rest);
                case "chat" -> {
                    AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(online(player), arg);
                    pluginManager.callEvent(event);
                    if (!event.isCancelled()) print("<" + player.getName() + "> " + arg);
                }
                case "click" -> {
                    String[] click = arg.split(" ");
                    pluginManager.callEvent(new InventoryClickEvent(openView(player), player, Integer.parseInt(click[0]),
                            click.length > 1 && click[1].equals("right")));
                }
                case "close" -> online(player).closeInventory();
                case "inv" -> printView(openView(player));
                case "tab" -> tab(online(player), arg);
                case "papi" -> print("[papi " + player.getName() + "] " + PlaceholderAPI.setPlaceholders(player, arg));
                case "wait" -> {
                    for (int i = Integer.parseInt(words[1]); i > 0; i--) tick();
                }
                case "stop" -> stop();
                default -> print("[Server] Unknown console line: " + line);
            }
        } catch (RuntimeException e) {
            print("[Server] " + line + ": " + e);
        }
    }

    private void join(Player player) {
        if (player.isOnline()) throw new IllegalStateException(player.getName() + " is online already");
        player.setOnline(true);
        print("[Server] " + player.getName() + " joined the game");
        pluginManager.callEvent(new PlayerJoinEvent(player));
    }

    /** Closes the open view first, then the quit event, as a real server does. */
    private void quit(Player player) {
        online(player).closeInventory();
        pluginManager.callEvent(new PlayerQuitEvent(player));
        player.setOnline(false);
        print("[Server] " + player.getName() + " left the game");
    }

    private Player online(Player player) {
        if (!player.isOnline()) throw new IllegalStateException(player.getName() + " is not online");
        return player;
    }

    private InventoryView openView(Player player) {
        InventoryView view = online(player).getOpenInventory();
        if (view == null) throw new IllegalStateException(player.getName() + " has no open view");
        return view;
    }

    private void printView(InventoryView view) {
        print("[inv " + view.getPlayer().getName() + "] " + view.getTitle() + " (" + view.getTopInventory().getSize() + ")");
        for (int slot = 0; slot < view.getTopInventory().getSize(); slot++) {
            ItemStack item = view.getTopInventory().getItem(slot);
            if (item == null) continue;
            ItemMeta meta = item.getItemMeta();
            StringBuilder text = new StringBuilder("  " + slot + " " + item.getType());
            if (meta != null && meta.getDisplayName() != null) text.append(' ').append(meta.getDisplayName());
            if (meta != null && meta.getLore() != null) {
                for (String lore : meta.getLore()) text.append(" | ").append(lore);
            }
            print(text.toString());
        }
    }

    /** Prints the completions for a partly typed command such as "/ctitle tr". */
    private void tab(Player player, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        String[] parts = line.split(" ", -1);
        PluginCommand command = getCommand(parts[0]);
        // With no space typed after the command, this gives an empty list, while a real server
        // completes the command names themselves.
        List<String> options = command == null || parts.length < 2 ? List.of()
                : command.tabComplete(player, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        print("[tab " + player.getName() + "] " + String.join(", ", options));
    }
}
