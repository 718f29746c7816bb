package com.zenleto.kastcustomtitle.storage;

import java.util.List;
import java.util.UUID;

/**
 * Abstraction for player title data storage (YML or JDBC).
 */
public interface TitleStorage {
    /**
     * Implementations return a PlayerData even for an unknown player, not null.
     */
    PlayerData load(UUID uuid);
    void save(UUID uuid, PlayerData data);
    List<UUID> listAllUuids();
    void close();
}
