/*
 * Starts and stops the custom-title plugin. onEnable loads config.yml and four menu YAML files,
 * then builds the player store, menus, moderation, trade and optional placeholder services in
 * dependency order, and finally wires the chat capture listener, join listener and the customtitle
 * command. The fields hold single instances that other code reaches through the getters. onDisable
 * stops the moderator notifier, unregisters placeholders and closes the store. reloadAll rereads
 * every file and the storage backend in place without rebuilding any service.
 */
package com.zenleto.kastcustomtitle;

import com.zenleto.kastcustomtitle.cmd.CustomTitleCommand;
import com.zenleto.kastcustomtitle.data.PlayerStore;
import com.zenleto.kastcustomtitle.gui.ProfileMenu;
import com.zenleto.kastcustomtitle.gui.TitleMenu;
import com.zenleto.kastcustomtitle.listen.ChatCaptureListener;
import com.zenleto.kastcustomtitle.listen.JoinListener;
import com.zenleto.kastcustomtitle.listen.ListenerRegistry;
import com.zenleto.kastcustomtitle.moderation.ModerationMenu;
import com.zenleto.kastcustomtitle.moderation.ModerationService;
import com.zenleto.kastcustomtitle.moderation.ModeratorNotifier;
import com.zenleto.kastcustomtitle.moderation.PendingTitleStore;
import com.zenleto.kastcustomtitle.placeholder.KastCustomTitlePlaceholders;
import com.zenleto.kastcustomtitle.trade.TitleTradeService;
import com.zenleto.kastcustomtitle.trade.TradeMenu;
import com.zenleto.kastcustomtitle.trade.TradePickerMenu;
import com.zenleto.kastcustomtitle.util.YamlFile;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

public final class KastCustomTitlePlugin extends JavaPlugin {
    private PlayerStore store;
    private TitleMenu menu;
    private ProfileMenu profileMenu;
    private YamlFile titleMenuCfg;
    private YamlFile profileCfg;
    private YamlFile moderationCfg;
    private YamlFile tradeCfg;
    private PendingTitleStore pendingTitleStore;
    private ModerationService moderationService;
    private ModerationMenu moderationMenu;
    private ModeratorNotifier moderatorNotifier;
    private TitleTradeService tradeService;
    private TradeMenu tradeMenu;
    private TradePickerMenu tradePickerMenu;
    private KastCustomTitlePlaceholders placeholders;
    private ChatCaptureListener chatListener;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        // Each menu file is loaded before any service, because the menus and services below take
        // these YamlFile objects in their constructors and keep them. That lets reloadAll refresh
        // them in place.
        titleMenuCfg = new YamlFile(this, "menus/title.yml");
        titleMenuCfg.loadDefaultFromJar();
        moderationCfg = new YamlFile(this, "menus/moderation.yml");
        moderationCfg.loadDefaultFromJar();
        profileCfg = new YamlFile(this, "menus/profile.yml");
        profileCfg.loadDefaultFromJar();
        tradeCfg = new YamlFile(this, "menus/trade.yml");
        tradeCfg.loadDefaultFromJar();

        // PlayerStore reads storage.type from config.yml in its constructor, so saveDefaultConfig
        // above must run first.
        store = new PlayerStore(this);
        menu = new TitleMenu(this, store, titleMenuCfg);
        profileMenu = new ProfileMenu(this, store, profileCfg);
        pendingTitleStore = new PendingTitleStore(this);
        moderationService = new ModerationService(store, pendingTitleStore, moderationCfg);
        moderationMenu = new ModerationMenu(this, pendingTitleStore, moderationCfg, moderationService);
        tradeService = new TitleTradeService(this, store, tradeCfg);
        tradeMenu = new TradeMenu(this, tradeService);
        tradePickerMenu = new TradePickerMenu(this, tradeService, store);
        // PlaceholderAPI is optional: without it placeholders stays null, and onDisable checks for
        // that before unregistering.
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
            placeholders = new KastCustomTitlePlaceholders(this);
            placeholders.register();
        }
        moderatorNotifier = new ModeratorNotifier(this, moderationService, moderationCfg);
        moderatorNotifier.start();
        chatListener = new ChatCaptureListener(this, store, pendingTitleStore, moderationService);
        // The same listener instance is handed to ListenerRegistry and registered for events
        // below, so both refer to one object.
        ListenerRegistry.setChatCapture(chatListener);
        CustomTitleCommand commandHandler = new CustomTitleCommand(this, store, menu, profileMenu, tradeService);
        PluginCommand command = getCommand("customtitle");
        // getCommand returns null when customtitle is missing from plugin.yml; the plugin then
        // logs the error and keeps running without the command.
        if (command != null) {
            command.setExecutor(commandHandler);
            command.setTabCompleter(commandHandler);
        } else {
            getLogger().severe("Команда customtitle не найдена в plugin.yml");
        }

        Bukkit.getPluginManager().registerEvents(chatListener, this);
        Bukkit.getPluginManager().registerEvents(new JoinListener(this, store), this);

        getLogger().info("KastCustomTitle enabled.");
    }

    @Override
    public void onDisable() {
        // The null checks cover a disable after onEnable failed partway, when later fields were
        // never assigned.
        if (moderatorNotifier != null) moderatorNotifier.stop();
        if (placeholders != null) placeholders.unregister();
        if (store != null) store.close();
    }

    public void reloadAll() {
        // reloadConfig must come first, because store.reloadStorage reads storage.type from the
        // freshly loaded config to choose and recreate the backend.
        reloadConfig();
        if (titleMenuCfg != null) titleMenuCfg.reload();
        if (profileCfg != null) profileCfg.reload();
        if (moderationCfg != null) moderationCfg.reload();
        if (tradeCfg != null) tradeCfg.reload();
        if (pendingTitleStore != null) pendingTitleStore.reload();
        if (store != null) store.reloadStorage();
        // start is called again after the moderation file it was given has been reloaded in place
        // above.
        if (moderatorNotifier != null) moderatorNotifier.start();
    }

    public PlayerStore getStore() {
        return store;
    }

    public TitleMenu getMenu() {
        return menu;
    }

    public ProfileMenu getProfileMenu() {
        return profileMenu;
    }

    public ModerationMenu getModerationMenu() {
        return moderationMenu;
    }

    public ModerationService getModerationService() {
        return moderationService;
    }

    public TitleTradeService getTradeService() {
        return tradeService;
    }

    public TradeMenu getTradeMenu() {
        return tradeMenu;
    }

    public TradePickerMenu getTradePickerMenu() {
        return tradePickerMenu;
    }
}
