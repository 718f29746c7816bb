/*
 * Immutable record of one title request: its store id, the requesting player's UUID and name, the
 * canonical title text and a creation timestamp, which PendingTitleStore sorts on, newest first.
 */
package com.zenleto.kastcustomtitle.moderation;

import java.util.UUID;

public final class PendingTitle {
    private final String id;
    private final UUID playerUuid;
    private final String playerName;
    private final String titleCanonical;
    private final long createdAt;

    public PendingTitle(String id, UUID playerUuid, String playerName, String titleCanonical, long createdAt) {
        this.id = id;
        this.playerUuid = playerUuid;
        this.playerName = playerName;
        this.titleCanonical = titleCanonical;
        this.createdAt = createdAt;
    }

    public String getId() {
        return id;
    }

    public UUID getPlayerUuid() {
        return playerUuid;
    }

    public String getPlayerName() {
        return playerName;
    }

    public String getTitleCanonical() {
        return titleCanonical;
    }

    public long getCreatedAt() {
        return createdAt;
    }
}
