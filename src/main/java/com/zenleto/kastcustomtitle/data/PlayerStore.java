/*
 * Keeps per-player title data behind synchronized accessors, each of which loads a PlayerData
 * record from the primary backend, changes it and saves it back. reloadStorage chooses the backend
 * from storage.type. A YAML mirror receives every saved record and, when the primary is not YAML,
 * every loaded record too, so it stays a full copy. On reload with a non-YAML primary, every
 * mirrored record is copied into the new backend.
 */
package com.zenleto.kastcustomtitle.data;

import com.zenleto.kastcustomtitle.KastCustomTitlePlugin;
import com.zenleto.kastcustomtitle.storage.PlayerData;
import com.zenleto.kastcustomtitle.storage.StorageFactory;
import com.zenleto.kastcustomtitle.storage.TitleStorage;
import com.zenleto.kastcustomtitle.storage.YamlTitleStorage;
import com.zenleto.kastcustomtitle.util.ColorUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Хранение данных игроков в основном хранилище.
 * Настройка: {@code storage.type} в config.yml. Копия всегда обновляется в YAML.
 */
public final class PlayerStore {
    private final KastCustomTitlePlugin plugin;
    private final YamlTitleStorage yamlMirror;
    private TitleStorage primary;
    private StorageFactory.Type primaryType;

    public PlayerStore(KastCustomTitlePlugin plugin) {
        this.plugin = plugin;
        this.yamlMirror = new YamlTitleStorage(plugin);
        reloadStorage();
    }

    public KastCustomTitlePlugin getPlugin() {
        return plugin;
    }

    /** Пересоздаёт основное хранилище; если это не YAML, переносит в него данные из YAML-копии. */
    public synchronized void reloadStorage() {
        StorageFactory.Type type = StorageFactory.readType(plugin.getConfig());
        // The old backend is closed before it is replaced; a failing close is ignored so the
        // switch still happens.
        if (primary != null) {
            try {
                primary.close();
            } catch (Exception ignored) {
            }
        }
        primaryType = type;
        primary = StorageFactory.create(plugin, type);

        if (type != StorageFactory.Type.YAML) {
            migrateYamlToPrimary();
        }
    }

    private void migrateYamlToPrimary() {
        // Mirror records overwrite whatever the primary holds for the same UUID, so after a reload
        // the YAML copy wins for every player it lists.
        for (UUID uuid : yamlMirror.listAllUuids()) {
            PlayerData d = yamlMirror.load(uuid);
            primary.save(uuid, d);
        }
    }

    private PlayerData load(UUID uuid) {
        PlayerData d = primary.load(uuid);
        // With a YAML primary the mirror copy is skipped here, though save still writes to both.
        if (primaryType != StorageFactory.Type.YAML) {
            yamlMirror.save(uuid, d);
        }
        return d;
    }

    private void save(UUID uuid, PlayerData data) {
        primary.save(uuid, data);
        yamlMirror.save(uuid, data);
    }

    public synchronized boolean hasCreated(UUID uuid) {
        PlayerData d = load(uuid);
        return d.created;
    }

    public synchronized void setCreated(UUID uuid, boolean value) {
        PlayerData d = load(uuid);
        d.created = value;
        save(uuid, d);
    }

    public synchronized List<String> getTitles(UUID uuid) {
        PlayerData d = load(uuid);
        List<String> fixed = new ArrayList<>();
        for (String t : d.titles) {
            fixed.add(ColorUtil.toCanonicalHexTags(t));
        }
        // Titles are rewritten in canonical hex-tag form and saved only when normalization changed
        // something, so repeat reads cause no writes. The returned list is a fresh copy, so
        // callers can modify it without touching stored data.
        if (!fixed.equals(d.titles)) {
            d.titles = new ArrayList<>(fixed);
            save(uuid, d);
        }
        return new ArrayList<>(fixed);
    }

    public synchronized void addTitle(UUID uuid, String canonicalTitle) {
        PlayerData d = load(uuid);
        // The duplicate check compares exact strings, unlike removeTitle, so the caller must
        // already pass the canonical form. The record is saved even when nothing was added.
        if (!d.titles.contains(canonicalTitle)) {
            d.titles.add(canonicalTitle);
        }
        save(uuid, d);
    }

    public synchronized void setActive(UUID uuid, String canonicalTitle) {
        PlayerData d = load(uuid);
        d.active = canonicalTitle;
        save(uuid, d);
    }

    public synchronized String getActive(UUID uuid) {
        PlayerData d = load(uuid);
        return d.active;
    }

    public synchronized boolean isPending(UUID uuid) {
        PlayerData d = load(uuid);
        return d.pendingInput;
    }

    public synchronized void setPending(UUID uuid, boolean value) {
        PlayerData d = load(uuid);
        d.pendingInput = value;
        save(uuid, d);
    }

    public synchronized int getCreationCredits(UUID uuid) {
        PlayerData d = load(uuid);
        // Negative stored values read as 0 without being rewritten.
        return Math.max(0, d.creationCredits);
    }

    public synchronized void setCreationCredits(UUID uuid, int credits) {
        PlayerData d = load(uuid);
        d.creationCredits = Math.max(0, credits);
        save(uuid, d);
    }

    public synchronized int addCreationCredits(UUID uuid, int delta) {
        PlayerData d = load(uuid);
        // The total is clamped at zero: 2 credits plus a delta of -5 stores 0, not -3, and that
        // stored value is returned.
        d.creationCredits = Math.max(0, d.creationCredits + delta);
        save(uuid, d);
        return d.creationCredits;
    }

    public synchronized boolean tryConsumeCreationCredit(UUID uuid) {
        PlayerData d = load(uuid);
        // The check and the decrement happen under one lock, so two callers racing for the last
        // credit cannot both succeed.
        if (d.creationCredits <= 0) return false;
        d.creationCredits--;
        save(uuid, d);
        return true;
    }

    public synchronized void clearActive(UUID uuid) {
        PlayerData d = load(uuid);
        d.active = null;
        save(uuid, d);
    }

    public synchronized boolean removeTitle(UUID uuid, String canonicalTitle) {
        if (canonicalTitle == null) return false;
        String normalized = ColorUtil.toCanonicalHexTags(canonicalTitle);
        PlayerData d = load(uuid);
        // Both sides are normalized, so a title stored in another hex-tag spelling still matches.
        // Every matching entry is removed, and the active title is cleared if it is the removed
        // one.
        boolean removed = d.titles.removeIf(t -> normalized.equals(ColorUtil.toCanonicalHexTags(t)));
        if (!removed) return false;
        if (d.active != null && ColorUtil.toCanonicalHexTags(d.active).equals(normalized)) {
            d.active = null;
        }
        save(uuid, d);
        return true;
    }

    public synchronized void close() {
        if (primary != null) {
            try {
                primary.close();
            } catch (Exception ignored) {
            }
        }
    }
}
