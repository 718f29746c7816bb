/*
 * Holds one trade request as immutable values: the sender's and target's UUIDs and names, plus the
 * creation and expiry times that the creator supplies. Every field is final and has no setter, so
 * a request never changes after it is built. Only the expiry time is readable, since the creation
 * time has no getter.
 */
package com.zenleto.kastcustomtitle.trade;

import java.util.UUID;

/**
 * A trade request from one player to another, pending until it is accepted, denied or expires.
 */
public final class TradeRequest {
    private final UUID senderUuid;
    private final String senderName;
    private final UUID targetUuid;
    private final String targetName;
    private final long createdAt;
    private final long expiresAt;

    public TradeRequest(UUID senderUuid, String senderName, UUID targetUuid, String targetName, long createdAt, long expiresAt) {
        this.senderUuid = senderUuid;
        this.senderName = senderName;
        this.targetUuid = targetUuid;
        this.targetName = targetName;
        this.createdAt = createdAt;
        this.expiresAt = expiresAt;
    }

    public UUID getSenderUuid() {
        return senderUuid;
    }

    public String getSenderName() {
        return senderName;
    }

    public UUID getTargetUuid() {
        return targetUuid;
    }

    public String getTargetName() {
        return targetName;
    }

    public long getExpiresAt() {
        return expiresAt;
    }
}
