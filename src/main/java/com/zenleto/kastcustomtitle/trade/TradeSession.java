/*
 * Holds one two-player title trade: both participants' ids and names, each side's offered titles,
 * their ready flags and countdown bookkeeping. Per-player accessors choose a side by comparing
 * with the first id, so any other id, even one not in the trade, is treated as the second player.
 * The offer lists are returned as they are, so callers add and remove offers through them.
 */
package com.zenleto.kastcustomtitle.trade;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class TradeSession {
    private final UUID firstUuid;
    private final String firstName;
    private final UUID secondUuid;
    private final String secondName;

    private final List<String> firstOffers = new ArrayList<>();
    private final List<String> secondOffers = new ArrayList<>();

    private boolean firstReady;
    private boolean secondReady;

    private long countdownEndAt;
    /**
     * -1 stands for no scheduled countdown task until one is stored.
     */
    private int countdownTaskId = -1;

    public TradeSession(UUID firstUuid, String firstName, UUID secondUuid, String secondName) {
        this.firstUuid = firstUuid;
        this.firstName = firstName;
        this.secondUuid = secondUuid;
        this.secondName = secondName;
    }

    /**
     * Lets callers check membership first, since the per-player accessors below never reject an
     * outsider.
     */
    public boolean involves(UUID uuid) {
        return firstUuid.equals(uuid) || secondUuid.equals(uuid);
    }

    /**
     * For an id outside the trade this returns the first player's id.
     */
    public UUID getOtherUuid(UUID uuid) {
        return firstUuid.equals(uuid) ? secondUuid : firstUuid;
    }

    public String getName(UUID uuid) {
        return firstUuid.equals(uuid) ? firstName : secondName;
    }

    public String getOtherName(UUID uuid) {
        return firstUuid.equals(uuid) ? secondName : firstName;
    }

    /**
     * Returns the session's own list, so changes made through it change that side's offer
     * directly.
     */
    public List<String> getOffers(UUID uuid) {
        return firstUuid.equals(uuid) ? firstOffers : secondOffers;
    }

    public List<String> getOtherOffers(UUID uuid) {
        return firstUuid.equals(uuid) ? secondOffers : firstOffers;
    }

    public boolean isReady(UUID uuid) {
        return firstUuid.equals(uuid) ? firstReady : secondReady;
    }

    public boolean isOtherReady(UUID uuid) {
        return firstUuid.equals(uuid) ? secondReady : firstReady;
    }

    public void setReady(UUID uuid, boolean value) {
        if (firstUuid.equals(uuid)) {
            firstReady = value;
        } else {
            secondReady = value;
        }
    }

    /**
     * Resets both sides at once, leaving neither player ready.
     */
    public void clearReady() {
        firstReady = false;
        secondReady = false;
    }

    /**
     * True only when both flags are set.
     */
    public boolean areBothReady() {
        return firstReady && secondReady;
    }

    public UUID getFirstUuid() {
        return firstUuid;
    }

    public String getFirstName() {
        return firstName;
    }

    public UUID getSecondUuid() {
        return secondUuid;
    }

    public String getSecondName() {
        return secondName;
    }

    public long getCountdownEndAt() {
        return countdownEndAt;
    }

    public void setCountdownEndAt(long countdownEndAt) {
        this.countdownEndAt = countdownEndAt;
    }

    public int getCountdownTaskId() {
        return countdownTaskId;
    }

    public void setCountdownTaskId(int countdownTaskId) {
        this.countdownTaskId = countdownTaskId;
    }
}
